/*
 * Builds a textured mesh from two app resources: a raw binary model in 3DS chunk layout and a
 * bitmap. loadTexture reads the whole raw stream into memory. parse3dsChunks then walks its chunk
 * tree and stores vertex coordinates, face indices and texture coordinates into the CommerceApi
 * builder's meta, store and tag fields, and buildVesselMesh combines them with the bitmap into a
 * VesselModel. All reads go through bounds-checked little-endian helpers that throw IOException on
 * malformed input. sortIndicesByKey is a separate in-place quicksort of an index array by float
 * keys.
 */
package app.gauge;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Path;

import app.actions.Helpers;
import app.route.CommerceApi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.lordevio.navigation.MainActivity;

public final class Model3dLoader {

    public final Context appContext;
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint texturePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Path meshPath = new Path();

    public int faceCount;

    public volatile VesselModel[] textures;
    public Bitmap textureBitmap;

    public volatile boolean loaded;

    public int cachedWidth = -1, cachedLeft = Integer.MIN_VALUE;
    public int cachedTop = Integer.MIN_VALUE, cachedHeight = -1;

    public Model3dLoader(MainActivity activity) {
        appContext = activity.getApplicationContext();
        fillPaint.setStyle(Paint.Style.FILL);
    }

    public static VesselModel loadTexture(
            Model3dLoader loader,
            int rawResourceId,
            int bitmapResourceId,
            float frontZ) throws IOException {
        Resources resources = loader.appContext.getResources();
        byte[] modelBytes;
        // The stream is closed in the finally block even when reading fails; a read of 0 bytes
        // simply loops again.
        InputStream input = resources.openRawResource(rawResourceId);
        try {
            // Starts with 80 KB capacity and reads 16 KB at a time; the output grows if the model
            // is larger.
            ByteArrayOutputStream output = new ByteArrayOutputStream(80 * 1024);
            byte[] buffer = new byte[16 * 1024];
            for (;;) {
                int read = input.read(buffer);
                if (read < 0) break;
                if (read > 0) output.write(buffer, 0, read);
            }
            modelBytes = output.toByteArray();
        } finally {
            input.close();
        }

        Bitmap bitmap = BitmapFactory.decodeResource(resources, bitmapResourceId);
        if (bitmap == null) {
            throw new IOException(Helpers.appendInt(bitmapResourceId, "Vessel texture decode failed: "));
        }
        // The bitmap is recycled once buildVesselMesh returns or throws, so the returned model
        // must not draw from this Bitmap object.
        try {
            CommerceApi builder = new CommerceApi(9);
            parse3dsChunks(modelBytes, 0, modelBytes.length, builder);
            return builder.buildVesselMesh(bitmap, frontZ);
        } finally {
            bitmap.recycle();
        }
    }

    public static void parse3dsChunks(byte[] bytes, int start, int end, CommerceApi builder)
            throws IOException {
        int offset = start;
        // Each chunk starts with a 6-byte header: a 2-byte id and a 4-byte length that includes
        // the header. Fewer than 6 trailing bytes end the loop silently.
        while (offset + 6 <= end) {
            int chunkId = readUInt16(offset, bytes);
            long length = readUInt32(offset + 2, bytes);
            // A length under 6 would stop offset from advancing and loop forever; one over
            // Integer.MAX_VALUE would not fit the int arithmetic below.
            if (length < 6 || length > Integer.MAX_VALUE) {
                throw new IOException("Invalid 3DS chunk length");
            }

            int next = offset + (int) length;
            // next < offset catches int overflow of the addition, and every chunk must end inside
            // its parent's range.
            if (next < offset || next > end) throw new IOException("Truncated 3DS chunk");
            int payload = offset + 6;

            // These four ids are containers whose payload is parsed as nested chunks. 0x4000 first
            // carries a zero-terminated name, which is skipped.
            if (chunkId == 0x4d4d || chunkId == 0x3d3d || chunkId == 0x4000 || chunkId == 0x4100) {
                if (chunkId == 0x4000) {
                    while (payload < next && bytes[payload] != 0) payload++;
                    if (payload >= next) throw new IOException("Unterminated 3DS object name");
                    payload++;
                }
                parse3dsChunks(bytes, payload, next, builder);
            } else if (chunkId == 0x4110) {
                // Vertex list: a 16-bit count, then three 4-byte floats per vertex, so 3 vertices
                // need 36 bytes and fill 9 floats. Each such chunk replaces builder.meta, so only
                // the last one read survives.
                int vertexCount = readUInt16(payload, bytes);
                int p = payload + 2;
                if (p + vertexCount * 12 > next) throw new IOException("Truncated 3DS vertex list");
                builder.meta = new float[vertexCount * 3];
                for (int i = 0; i < ((float[]) builder.meta).length; i++) {
                    ((float[]) builder.meta)[i] = Float.intBitsToFloat((int) readUInt32(p, bytes));
                    p += 4;
                }
            } else if (chunkId == 0x4120) {
                // Face list: a 16-bit count, then 8 bytes per face. The first three 16-bit values
                // are indices and the last two bytes are not read. Bytes after the faces inside
                // this chunk are parsed as sub-chunks.
                int triangleCount = readUInt16(payload, bytes);
                int p = payload + 2;
                int afterFaces = p + triangleCount * 8;
                if (afterFaces > next) throw new IOException("Truncated 3DS face list");
                builder.store = new int[triangleCount * 3];
                for (int i = 0; i < triangleCount; i++) {
                    ((int[]) builder.store)[i * 3] = readUInt16(p, bytes);
                    ((int[]) builder.store)[i * 3 + 1] = readUInt16(p + 2, bytes);
                    ((int[]) builder.store)[i * 3 + 2] = readUInt16(p + 4, bytes);
                    p += 8;
                }
                parse3dsChunks(bytes, afterFaces, next, builder);
            } else if (chunkId == 0x4140) {
                // Texture coordinate list: two 4-byte floats, 8 bytes, per entry.
                int uvCount = readUInt16(payload, bytes);
                int p = payload + 2;
                if (p + uvCount * 8 > next) throw new IOException("Truncated 3DS texture coordinates");
                builder.tag = new float[uvCount * 2];
                for (int i = 0; i < ((float[]) builder.tag).length; i++) {
                    ((float[]) builder.tag)[i] = Float.intBitsToFloat((int) readUInt32(p, bytes));
                    p += 4;
                }
            }

            // Unknown ids, and the rest of handled ones, are skipped whole by jumping to next.
            offset = next;
        }
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234.
     */
    public static int readUInt16(int offset, byte[] bytes) throws IOException {
        if (offset < 0 || offset + 2 > bytes.length) throw new IOException("3DS read outside input");
        return (bytes[offset] & 0xff) | ((bytes[offset + 1] & 0xff) << 8);
    }

    /**
     * Returned as a long so values at or above 2^31 stay positive for the length check.
     */
    public static long readUInt32(int offset, byte[] bytes) throws IOException {
        if (offset < 0 || offset + 4 > bytes.length) throw new IOException("3DS read outside input");
        return (bytes[offset] & 0xffL)
                | ((bytes[offset + 1] & 0xffL) << 8)
                | ((bytes[offset + 2] & 0xffL) << 16)
                | ((bytes[offset + 3] & 0xffL) << 24);
    }

    /**
     * Sorts indices[left..right] in place so keys[indices[i]] ascend, using Hoare partitioning
     * around the middle element's key. left must not exceed right, and both must be valid
     * positions.
     */
    public static void sortIndicesByKey(int[] indices, float[] keys, int left, int right) {
        int l = left, r = right;
        float pivot = keys[indices[(left + right) >>> 1]];
        while (l <= r) {
            while (keys[indices[l]] < pivot) l++;
            while (keys[indices[r]] > pivot) r--;
            if (l <= r) {
                int swap = indices[l];
                indices[l] = indices[r];
                indices[r] = swap;
                l++;
                r--;
            }
        }
        if (left < r) sortIndicesByKey(indices, keys, left, r);
        if (l < right) sortIndicesByKey(indices, keys, l, right);
    }
}
