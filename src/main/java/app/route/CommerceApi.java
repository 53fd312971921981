/*
 * Bundles several unrelated roles in one class, and the int kind records which constructor ran and
 * so how the Object fields store, meta and tag must be cast. As an HTTP client (kind 4), it sends
 * JSON to a fixed HTTPS base URL through requestJson, requestWithRetry and requestOnce, turns
 * error replies into ApiException, and parses account, session and order replies. As a
 * feature-definition table (kind 5), it keeps definitions in three insertion-ordered maps;
 * copyFrom re-keys them by a key map (kinds 0 and 6, an int array of global keys), and
 * describeTable summarises them. Kind 3 holds a pending order that fetch posts through its owner's
 * client, and buildVesselMesh turns vertex, triangle and texture arrays held in the fields into a
 * VesselModel.
 */
package app.route;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import app.actions.SourceHolder;

import app.chart.CellInfo;
import app.chart.ChartHeader3;
import app.chart.ChartStyleReport;
import app.chart.FeatureDefinitionEntry;
import app.chart.MapDescriptor;
import app.chart.PcRasterFormat;
import app.chart.RasterFeature;
import app.chart.cache.WeakLruCache;
import app.commerce.fetch.AccountInfo;
import app.commerce.fetch.ApiException;
import app.commerce.fetch.DeviceEnroller;
import app.commerce.fetch.DeviceInfo;
import app.commerce.fetch.Fetcher;
import app.commerce.fetch.PaymentOrder;
import app.gauge.VesselModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method casts store, meta and tag to the types its own kind placed there, so calling a
 * method on an instance built for another kind fails with a ClassCastException or a null
 * dereference.
 */
public final class CommerceApi implements Fetcher {
    /**
     * Set once by each constructor: 0, 1, 3, 4, 6, 7 or 8, or whatever value is passed to the
     * single-int constructor (5 and 9 have their own cases there).
     */
    public final int kind;
    /**
     * Global-key int array for key maps, definition map for tables, application context for the
     * client, idempotency key for orders, triangle indices for meshes.
     */
    public Object store;
    /**
     * Evidence text or list for key maps, local-index map for tables, client version header for
     * the client, owning enroller for orders, vertices for meshes.
     */
    public Object meta;
    /**
     * Source name for key maps, local-to-global map for tables, base URL for the client, offer id
     * for orders, texture coordinates for meshes.
     */
    public Object tag;

    /**
     * Kind-6 key map: the key array is cloned, so later changes to the caller's array do not reach
     * the map, and a null array fails on clone; a null source becomes "".
     */
    public CommerceApi(int[] globalKeys, String source, String evidence) {
        kind = 6;
        store = globalKeys.clone();
        tag = source == null ? "" : source;
        meta = evidence;
    }

    /**
     * Builds the exception for a non-2xx reply: first from the status line and Retry-After header,
     * then overridden by any JSON error body. Example: 503 with Retry-After "2" and body
     * {"retry_after_seconds":5} gives code "server.http_503", retryable true and retry-after 5.
     */
    public static ApiException errorFromResponse(HttpURLConnection connection, int statusCode, byte[] body) {
        String code = "server.http_" + statusCode;
        // User-facing fallback text shown when the body supplies no message.
        String message = "Сервер временно недоступен";
        // Server errors and 429 (too many requests) are retryable unless the body says otherwise.
        boolean retryable = statusCode >= 500 || statusCode == 429;
        String retryAfterHeader = connection.getHeaderField("Retry-After");
        int retryAfterSeconds;
        // Only one to eight digits are accepted, so the value stays below 100,000,000 and fits an
        // int; negative numbers and date forms of the header fall back to 0.
        if (retryAfterHeader != null && retryAfterHeader.matches("[0-9]{1,8}")) {
            try {
                retryAfterSeconds = Math.max(0, Integer.parseInt(retryAfterHeader));
            } catch (NumberFormatException e) {
                retryAfterSeconds = 0;
            }
        } else {
            retryAfterSeconds = 0;
        }
        try {
            JSONObject error = new JSONObject(new String(body, StandardCharsets.UTF_8));
            // optString keeps the status-derived code when the body has no "code" field.
            code = error.optString("code", code);
            message = error.optString("message", "Сервер временно недоступен");
            error.optString("request_id", "");
            retryable = error.optBoolean("retryable", retryable);
            // The longer of the header hint and the body hint wins.
            retryAfterSeconds = Math.max(retryAfterSeconds, error.optInt("retry_after_seconds", 0));
        } catch (Exception e) {
            // A body that is not JSON keeps the values derived from the status line.
        } finally {
            // The caller's array is zeroed in place on every path, so it must not be read after
            // this call.
            Arrays.fill(body, (byte) 0);
        }
        return new ApiException(statusCode, code, message, retryable, retryAfterSeconds);
    }

    /**
     * Kind-0 key map with no keys, an empty list and the given source.
     */
    public static CommerceApi emptyKeyMap(String source) {
        return new CommerceApi((int[]) null, (ArrayList) null, source);
    }

    /** Key map in which every local definition index is its own global key. */
    public static CommerceApi identityKeyMap(int count, String source) {
        // Negative counts are rejected before any array is allocated.
        if (count < 0) {
            throw new IllegalArgumentException("PC sourceObject+0x04 local definition count must be non-negative");
        }
        // Evidence text records the count and is later printed by describeTable.
        String evidence = "content-order-feature-key-map definitions=" + count + " externalFileNameTraceRanges=off";
        if (count < 0) {
            throw new IllegalArgumentException("PC sourceObject+0x04 local definition count must be non-negative");
        }
        if ((long) 0 + count > 2147483647L) {
            throw new IllegalArgumentException("PC sourceObject+0x04 global key range overflows 32-bit signed int");
        }
        // Example: count 3 gives keys [0, 1, 2], so local index i resolves to global key i.
        int[] globalKeys = new int[count];
        for (int localIndex = 0; localIndex < count; localIndex++) {
            globalKeys[localIndex] = localIndex;
        }
        // The kind-6 constructor clones this array, so the map owns its own copy.
        return new CommerceApi(globalKeys, source, evidence);
    }

    /**
     * Returns fixed diagnostic text; the integer arguments fill the %X and %08X slots in order,
     * and the string fills the single %s slot.
     */
    public static String describeContract() {
        return String.format(Locale.US,
                "PcRender2DChartFeatureDefinitionTable ports the confirmed current-IDB feature-definition table contract: 22A8240 is called from 22830D0/22833E0, reads the definition table stream, seeks each stored offset, and calls 227F380. 227F380 fills concrete feature wrappers whose body pointer lives at +0x%X. 228DFD0/276DFD0 copies shared definitions and preserves +0x%X/+0x%X body pointers through 227F1D0. B01CC0 looks up table this+0x4C with 0x%X-byte entries and returns null when the definition index is absent. B09A60 indexes sourceObject+0x04 with the raw feature id decoded by 2282D20, then uses the translated key for B01CC0 before materializing payload bytes through 2282490. Definition entries now preserve confirmed 499A60 visibility inputs from the shared 227F380 header: definition[2], definition[3], and byte +0x28. The source-cache record still stores the raw id. Line records are drawable only when the 227F380 line source-body profile is attached, and polygon records require the 227EEA0/2299E00 source-body profile before 2291520 ring data can be decoded. Raster type-6 definitions now carry the confirmed tRasterFeature metadata needed by the later FCD800/A7DAE0/B1B620 image bridge, without publishing pixels. For line flag 0x800, 228F710 uses the populated feature library index list saved by default-mode 229B460 at sourceBody+152; translated tables keep both B09A60 global lookup keys and raw local feature-library keys. Point records are decoded through the confirmed 227E590/2298210 source-body profile only for the 228F710 child type-1 replay; standalone B09A60 point objects are routed by the separate confirmed %s path. pcFunctions=0x%08X/0x%08X/0x%08X/0x%08X/0x%08X",
                72, 72, 76, 8, "B16430->B148F0->B175C0/B17810->B17160/B15010",
                36340288, 11541696, 36171824, 36233168, 36172672);
    }

    /**
     * id and status must be present strings, otherwise getString throws JSONException.
     */
    public static PaymentOrder parseOrder(JSONObject object) throws JSONException {
        String id = object.getString("id");
        String status = object.getString("status");
        // amount_kopecks must be present and readable as a long, or parsing fails, although the
        // value is not kept.
        object.getLong("amount_kopecks");
        // A missing or JSON-null confirmation_url both become a Java null.
        String confirmationUrl = object.has("confirmation_url") && !object.isNull("confirmation_url")
                ? object.getString("confirmation_url") : null;
        // When license_id is present and not null it must be readable as a string.
        if (object.has("license_id") && !object.isNull("license_id")) {
            object.getString("license_id");
        }
        return new PaymentOrder(id, status, confirmationUrl);
    }

    /**
     * Accepts only the exact UTC form with milliseconds and a trailing Z and returns epoch
     * milliseconds; every failure becomes the same IOException.
     */
    public static long parseServerTime(String value) throws IOException {
        // The regex fixes the shape only; a value such as month 13 passes it and is rejected by
        // the non-lenient parse below.
        if (value == null || !value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}Z")) {
            throw new IOException("Signed server time is invalid");
        }
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // Non-lenient parsing stops out-of-range fields from rolling over into the next unit.
        format.setLenient(false);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = format.parse(value);
            // Times at or before the epoch are rejected as well as unparsable ones.
            if (date == null || date.getTime() <= 0L) {
                throw new IOException("Signed server time is invalid");
            }
            return date.getTime();
        } catch (ParseException e) {
            throw new IOException("Signed server time is invalid", e);
        }
    }

    /** Reads the whole stream, failing once more than maxBytes would be buffered. */
    public static byte[] readBounded(InputStream stream, int maxBytes) throws IOException {
        // Limit check: with maxBytes 2097152 and 2,090,000 bytes buffered, a 16384-byte read fails
        // because 2,090,000 > 2,097,152 − 16,384; a total of exactly maxBytes is allowed.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        try {
            while (true) {
                int read = stream.read(buffer);
                if (read < 0) {
                    return out.toByteArray();
                }
                // A zero-length read buffers nothing and just reads again.
                if (read == 0) {
                    continue;
                }
                // Comparing against maxBytes − read avoids the int overflow that out.size() + read
                // could hit.
                if (out.size() > maxBytes - read) {
                    throw new IOException("Server response is too large");
                }
                out.write(buffer, 0, read);
            }
        } finally {
            // The scratch buffer is zeroed and the stream closed on success, on the size error and
            // on read failures alike.
            Arrays.fill(buffer, (byte) 0);
            stream.close();
        }
    }

    /**
     * Guards the public update path; lookups through getFeature return null for negatives instead.
     */
    public static void checkIndex(int index) {
        if (index < 0) {
            throw new IllegalArgumentException("PC feature definition index must be non-negative");
        }
    }

    /**
     * Requires a value that survives a UUID parse and print round trip when lower-cased, so short
     * or padded groups are rejected, while upper-case hex passes.
     */
    public static void requireUuid(String value, String label) {
        try {
            if (!UUID.fromString(value).toString().equals(value.toLowerCase())) {
                throw new IllegalArgumentException();
            }
        } catch (Exception e) {
            // Null values, parse failures and round-trip mismatches all end here with the label in
            // the message.
            throw new IllegalArgumentException(label.concat(" is invalid"));
        }
    }

    /**
     * A null value takes the fallback; the result must fit maxLength and contain no CR or LF, so
     * it cannot start another header line.
     */
    public static String sanitizeHeader(int maxLength, String value, String fallback) {
        if (value == null) {
            value = fallback;
        }
        if (value.length() > maxLength || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) {
            throw new IllegalArgumentException("Invalid HTTP header value");
        }
        return value;
    }

    /** Sleeps before a retry: exponential backoff or the server's hint (capped at 3 s), plus jitter. */
    public static void backoff(int attempt, int retryAfterSeconds) throws IOException {
        // Exponential part: attempt 0 gives 350 ms, 1 gives 700, 2 gives 1400, and 3 or more stay
        // at 2800.
        long exponential = (1L << Math.min(attempt, 3)) * 350L;
        // A server hint of 2 s gives 2000 ms, and any hint above 3 s is cut to 3000 ms.
        long hinted = Math.min(3000L, Math.max(0L, retryAfterSeconds) * 1000L);
        // Low eight bits of the nano clock add 0–255 ms of jitter.
        long jitter = System.nanoTime() & 0xffL;
        // Example: attempt 1 with a 2 s hint sleeps max(700, 2000) plus jitter, so 2000–2255 ms.
        long delay = Math.max(exponential, hinted) + jitter;
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the failure is reported as an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Commercial API retry was interrupted", e);
        }
    }

    /**
     * Both tokens must be 32–2048 characters long and the lifetime must be 60–3600 seconds, or the
     * whole reply is rejected.
     */
    public static ChartReader parseSession(JSONObject object) throws IOException, JSONException {
        String accessToken = object.getString("access_token");
        String refreshToken = object.getString("refresh_token");
        int expiresInSeconds = object.getInt("expires_in_seconds");
        if (accessToken.length() < 32 || accessToken.length() > 2048 || refreshToken.length() < 32
                || refreshToken.length() > 2048 || expiresInSeconds < 60 || expiresInSeconds > 3600) {
            throw new IOException("Session response is invalid");
        }
        return new ChartReader(expiresInSeconds, accessToken, refreshToken);
    }

    /** Re-keys this table's definitions by the global keys of the given key map. */
    public CommerceApi copyFrom(CommerceApi keyMap) {
        // The new instance is a kind-5 table with three empty maps.
        CommerceApi copy = new CommerceApi(5);
        for (int i = 0; i < ((int[]) keyMap.store).length; i++) {
            FeatureDefinitionEntry definition = getFeature(i);
            // Local indices with no definition here get no entry in any of the copy's maps.
            if (definition == null) {
                continue;
            }
            // Cannot go out of range here, because i is bounded by the same key array.
            int globalKey = keyMap.getGlobalKey(i);
            // Only the index is replaced by the global key; every other field is passed through
            // unchanged.
            FeatureDefinitionEntry copiedDefinition = new FeatureDefinitionEntry(
                    globalKey, definition.name,
                    definition.type, definition.bytes,
                    definition.label, definition.lineGeometry,
                    definition.pointGeometry,
                    definition.polygonGeometry, definition.rasterGeometry,
                    definition.upper, definition.lower,
                    definition.flag28,
                    definition.hasValues,
                    definition.header36);
            ((LinkedHashMap<Integer, FeatureDefinitionEntry>) copy.store).put(globalKey, copiedDefinition);
            ((LinkedHashMap<Integer, FeatureDefinitionEntry>) copy.meta).put(i, definition);
            ((LinkedHashMap<Integer, Integer>) copy.tag).put(i, globalKey);
        }
        return copy;
    }

    /**
     * GET /account, retried up to three times by requestWithRetry; this must be a kind-4 client,
     * because the URL comes from tag.
     */
    public AccountInfo fetchAccount(String sessionToken) throws IOException,
            JSONException {
        JSONObject response = requestJson("GET", "/account", sessionToken,
                null, null);
        ArrayList<DeviceInfo> devices = new java.util.ArrayList<>();
        JSONArray items = response.optJSONArray("devices");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // A device is labelled by manufacturer and model joined by a space and trimmed;
                // when both are missing, the generic Russian word for "device" is used.
                String model = (item.optString("manufacturer", "") + " "
                        + item.optString("model", "")).trim();
                // id and status are required for each device; current defaults to false.
                devices.add(new DeviceInfo(item.getString("id"),
                        model.isEmpty() ? "Устройство" : model,
                        item.getString("status"),
                        item.optBoolean("current", false)));
            }
        }
        String id = response.getString("id");
        String email = response.getString("email");
        // email_verified must be a boolean, or the call fails, although the value is not kept.
        response.getBoolean("email_verified");
        boolean deviceBound = response.getBoolean("device_bound");
        return new AccountInfo(id, email, deviceBound, devices);
    }

    @Override
    public Object fetch(String sessionToken) throws IOException, JSONException {
        CommerceApi owner = ((DeviceEnroller) this.meta).store;
        // Forces a NullPointerException here when the enroller has no client, before any request
        // work.
        owner.getClass();
        String offerId = (String) this.tag;
        requireUuid(offerId, "offer id");
        String idempotencyKey = (String) this.store;
        requireUuid(idempotencyKey, "idempotency key");
        JSONObject order = new JSONObject();
        order.put("offer_id", offerId);
        order.put("return_uri", "vendorapp://payment/complete");
        // POST is attempted once; the idempotency key is sent as a header so that a resent order
        // can be recognised by the server.
        return parseOrder(owner.requestJson("POST", "/orders", sessionToken, idempotencyKey, order));
    }

    /** Replaces the 499A60 visibility header of an existing definition. */
    public void updateFeature(int index, double upperRaw, double lowerRaw, int flag28, int mode) {
        checkIndex(index);
        FeatureDefinitionEntry definition = getFeature(index);
        if (definition == null) {
            return;
        }
        int effectiveMode = mode < 0 ? definition.header36 : mode;
        putFeature(index, new FeatureDefinitionEntry(definition.index, definition.name, definition.type,
                definition.bytes, definition.label, definition.lineGeometry, definition.pointGeometry,
                definition.polygonGeometry, definition.rasterGeometry, upperRaw, lowerRaw, flag28, true, effectiveMode));
    }

    /**
     * Reads xyz vertices from meta, index triples from store and optional uv pairs from tag. It
     * re-centres Y and Z in place, computes one unit normal and one colour per face, and scales so
     * the X extent maps to 63 units.
     */
    public VesselModel buildVesselMesh(Bitmap diffuseTexture, float yawDegrees)
            throws IOException {
        final float[] vertices = (float[]) this.meta;
        // At least three vertices (nine floats) and one triangle are required.
        if (vertices == null || vertices.length < 9)
            throw new IOException("3DS vessel mesh is incomplete");
        final int[] triangles = (int[]) this.store;
        if (triangles == null || triangles.length < 3)
            throw new IOException("3DS vessel mesh is incomplete");
        // Integer division ignores trailing floats that do not complete a vertex.
        final int vertexCount = vertices.length / 3;
        // Every index, including those of an incomplete final triple, must name an existing
        // vertex.
        for (int index : triangles) {
            if (index < 0 || index >= vertexCount)
                throw new IOException("3DS face references an invalid vertex");
        }

        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        for (int index = 0; index < vertexCount; index++) {
            final int offset = index * 3;
            final float x = vertices[offset];
            final float y = vertices[offset + 1];
            final float z = vertices[offset + 2];
            minX = Math.min(minX, x); maxX = Math.max(maxX, x);
            minY = Math.min(minY, y); maxY = Math.max(maxY, y);
            minZ = Math.min(minZ, z); maxZ = Math.max(maxZ, z);
        }
        // X extent is the model length; a flat extent would make the scale below divide by zero.
        final float modelLength = Math.abs(maxX - minX);
        if (modelLength <= 0.000001f)
            throw new IOException("3DS vessel X extent is zero");

        // Midpoint of the Y and Z ranges; X is deliberately left unshifted.
        final float centerY = minY + Math.abs(maxY - minY) * 0.5f;
        final float centerZ = minZ + Math.abs(maxZ - minZ) * 0.5f;
        // The shift writes into the array held in meta, so the caller's array and the model share
        // these values.
        for (int index = 0; index < vertexCount; index++) {
            final int offset = index * 3;
            vertices[offset + 1] -= centerY;
            vertices[offset + 2] -= centerZ;
        }

        // Trailing indices beyond a multiple of three form no triangle, and their normal slots
        // stay zero.
        final int triangleCount = triangles.length / 3;
        final float[] normals = new float[triangles.length];
        final int[] colors = new int[triangleCount];
        for (int triangle = 0; triangle < triangleCount; triangle++) {
            final int base = triangle * 3;
            final int first = triangles[base] * 3;
            final int second = triangles[base + 1] * 3;
            final int third = triangles[base + 2] * 3;
            final float ux = vertices[second] - vertices[first];
            final float uy = vertices[second + 1] - vertices[first + 1];
            final float uz = vertices[second + 2] - vertices[first + 2];
            final float vx = vertices[third] - vertices[first];
            final float vy = vertices[third + 1] - vertices[first + 1];
            final float vz = vertices[third + 2] - vertices[first + 2];
            // Cross product u × v, so the normal direction follows the vertex winding order.
            float nx = uy * vz - uz * vy;
            float ny = uz * vx - ux * vz;
            float nz = ux * vy - uy * vx;
            final float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // Degenerate triangles keep their zero vector instead of dividing by a near-zero
            // length.
            if (length > 0.000001f) {
                nx /= length;
                ny /= length;
                nz /= length;
            }
            normals[base] = nx;
            normals[base + 1] = ny;
            normals[base + 2] = nz;

            // Face colour is sampled at the centroid of its texture coordinates.
            int color = Color.rgb(210, 215, 218);
            final float[] textureCoordinates = (float[]) this.tag;
            if (textureCoordinates != null) {
                // Needed count is the highest referenced index plus one; it is recomputed for each
                // triangle with the same result.
                int textureVertexCount = 0;
                for (int index : triangles)
                    textureVertexCount = Math.max(textureVertexCount, index);
                textureVertexCount++;
                // When the coordinate array is too short to cover every referenced vertex, every
                // face keeps the grey default.
                if (textureCoordinates.length >= textureVertexCount * 2) {
                    float u = 0f;
                    float v = 0f;
                    for (int corner = 0; corner < 3; corner++) {
                        final int textureOffset = triangles[base + corner] * 2;
                        u += textureCoordinates[textureOffset];
                        v += textureCoordinates[textureOffset + 1];
                    }
                    u /= 3f;
                    v /= 3f;
                    // Keeps only the fractional part, so tiled coordinates wrap: u = 2.3 becomes
                    // 0.3, and −0.25 becomes 0.75.
                    u -= (float) Math.floor(u);
                    v -= (float) Math.floor(v);
                    // Maps u across the pixel columns and clamps to the bitmap edges.
                    final int sampleX = Math.max(0, Math.min(
                            diffuseTexture.getWidth() - 1,
                            Math.round(u * (diffuseTexture.getWidth() - 1))));
                    // V is flipped because bitmap rows count down from the top: with a height of
                    // 256, v = 0.25 samples row round(0.75 × 255) = 191.
                    final int sampleY = Math.max(0, Math.min(
                            diffuseTexture.getHeight() - 1,
                            Math.round((1f - v) * (diffuseTexture.getHeight() - 1))));
                    color = diffuseTexture.getPixel(sampleX, sampleY);
                }
            }
            colors[triangle] = color;
        }
        // Scale example: an X extent of 9 gives 63 / 9 = 7.0 per model unit.
        return new VesselModel(
                (float[]) this.meta, (int[]) this.store, normals, colors,
                63f / modelLength, yawDegrees);
    }

    /**
     * Kind 5 summarises the definition table; any other kind is treated as a key map whose store
     * is an int array and whose tag and meta are strings, as the kind-6 constructor sets them.
     */
    public String describeTable() {
        switch (this.kind) {
            case 5: {
                int recordCount = 0;
                int rasterCount = 0;
                int rasterMetadataCount = 0;
                int rasterHeaderStringCount = 0;
                String firstRasterType = "";
                String firstPcFeatureDefinition = "";
                int pcFeatureDefinitionFlag2 = 0;
                int pcFeatureDefinitionFlag1 = 0;
                int pcFeatureDefinitionHeaderCount = 0;
                int lineCount = 0;
                int polygonCount = 0;
                int pointCount = 0;
                int linePartialCount = 0;
                int lineWithStyleCount = 0;
                int lineStyleRecordCount = 0;
                int lineVariantMaskNonZeroCount = 0;
                int lineChildListCount = 0;
                int lineChildIndexCount = 0;
                int lineChildLineCount = 0;
                int lineChildPolygonCount = 0;
                int lineChildPointCount = 0;
                int lineChildPointWithStyleCount = 0;
                int lineChildMissingCount = 0;
                int pointWithStyleCount = 0;
                int pointStyleRecordCount = 0;
                int polygonWithStyleCount = 0;
                int polygonStyleRecordCount = 0;
                String firstLineStyles = "";
                String firstLineNoStyles = "";
                String firstLineChildList = "";
                String firstPoint = "";
                String firstPolygon = "";
                // Map iteration follows insertion order, so each "first" sample is the earliest
                // inserted definition of its sort.
                for (FeatureDefinitionEntry definition : ((LinkedHashMap<Integer, FeatureDefinitionEntry>) this.store).values()) {
                    recordCount++;
                    // Only entries whose visibility header was set are counted; bits 2 and 1 of
                    // flag28 are tallied separately.
                    if (definition.hasValues) {
                        pcFeatureDefinitionHeaderCount++;
                        int pcFeatureDefinitionFlag28 = definition.flag28;
                        if ((pcFeatureDefinitionFlag28 & 2) != 0) {
                            pcFeatureDefinitionFlag2++;
                        }
                        if ((pcFeatureDefinitionFlag28 & 1) != 0) {
                            pcFeatureDefinitionFlag1++;
                        }
                        if (firstPcFeatureDefinition.length() == 0) {
                            firstPcFeatureDefinition = String.format(Locale.US,
                                    "idx=%d type=%d upperRaw=%.6f lowerRaw=%.6f flag28=0x%02X",
                                    definition.index, definition.type,
                                    definition.upper,
                                    definition.lower,
                                    pcFeatureDefinitionFlag28);
                        }
                    }
                    // Branch order decides the class: line, then point, then polygon, then raster,
                    // so an entry holding several geometries is counted once, under the first that
                    // matches.
                    if (definition.lineGeometry != null) {
                        lineCount++;
                        ChartHeader3 line = definition.lineGeometry;
                        // The header's data and entries are never null: they hold the child
                        // indices and the styles; its flags are default flags, variants (flagsB)
                        // and instance flags (mask), and a header not enabled is partial.
                        int[] childStreamEntries = line.data;
                        if (!line.enabled) {
                            linePartialCount++;
                        }
                        List<ChartStyleReport> styles = line.entries;
                        if (styles.size() != 0) {
                            lineWithStyleCount++;
                            lineStyleRecordCount += styles.size();
                            if (firstLineStyles.length() == 0) {
                                firstLineStyles = String.format(Locale.US,
                                        "idx=%d defaultFlags=0x%X instanceFlags=0x%X styles=%d variants=%d first=%s",
                                        definition.index, line.flagsA, line.mask,
                                        styles.size(), line.flagsB, styles.get(0).describe());
                            }
                        } else if (firstLineNoStyles.length() == 0) {
                            firstLineNoStyles = String.format(Locale.US,
                                    "idx=%d defaultFlags=0x%X instanceFlags=0x%X variants=%d partial=%s children=%d",
                                    definition.index, line.flagsA, line.mask, line.flagsB,
                                    Boolean.toString(!line.enabled), childStreamEntries.length);
                        }
                        if (line.flagsB != 0) {
                            lineVariantMaskNonZeroCount++;
                        }
                        // Each child index is resolved by findFeature, local map first and then
                        // the global one; absent children are counted as missing, not skipped.
                        if (childStreamEntries.length != 0) {
                            lineChildListCount++;
                            lineChildIndexCount += childStreamEntries.length;
                            // Only the first line that has children builds a sample; later lines
                            // get a null builder and skip the string work.
                            StringBuilder childStreamSummary = firstLineChildList.length() == 0
                                    ? new StringBuilder() : null;
                            for (int i = 0; i < childStreamEntries.length; i++) {
                                int childIndex = childStreamEntries[i];
                                FeatureDefinitionEntry childDefinition = findFeature(
                                        childIndex);
                                String childKind;
                                int childStyleCount;
                                if (childDefinition == null) {
                                    lineChildMissingCount++;
                                    childKind = "missing";
                                    childStyleCount = 0;
                                } else if (childDefinition.hasPoint()) {
                                    lineChildPointCount++;
                                    childKind = "point";
                                    childStyleCount = childDefinition.pointGeometry.entryCount;
                                    if (childStyleCount != 0) {
                                        lineChildPointWithStyleCount++;
                                    }
                                } else if (childDefinition.lineGeometry != null) {
                                    lineChildLineCount++;
                                    childKind = "line";
                                    childStyleCount = 0;
                                } else if (childDefinition.polygonGeometry != null) {
                                    lineChildPolygonCount++;
                                    childKind = "polygon";
                                    childStyleCount = 0;
                                } else {
                                    childKind = "type" + childDefinition.type;
                                    childStyleCount = 0;
                                }
                                // The sample shows at most the first six children as
                                // index:kind/styles=count.
                                if (childStreamSummary != null && i < 6) {
                                    if (childStreamSummary.length() != 0) {
                                        childStreamSummary.append(',');
                                    }
                                    childStreamSummary.append(childIndex).append(':')
                                            .append(childKind).append("/styles=")
                                            .append(childStyleCount);
                                }
                            }
                            if (childStreamSummary != null) {
                                firstLineChildList = String.format(Locale.US,
                                        "idx=%d children=%d sample=%s", definition.index,
                                        childStreamEntries.length,
                                        childStreamSummary.length() == 0 ? "-"
                                                : childStreamSummary.toString());
                            }
                        }
                    } else if (definition.hasPoint()) {
                        pointCount++;
                        MapDescriptor point = definition.pointGeometry;
                        int styleCount = point.entryCount;
                        pointStyleRecordCount += styleCount;
                        if (styleCount != 0) {
                            pointWithStyleCount++;
                        }
                        if (firstPoint.length() == 0) {
                            firstPoint = String.format(Locale.US,
                                    "idx=%d instanceFlags=0x%X defaultFlags=0x%X primaryPoint=0x%X secondaryPoint=0x%X styles=%d variants=%d first=%s",
                                    definition.index, point.maskWord, point.styleWord,
                                    point.fillLayer == null ? 0 : point.fillLayer.effectiveValue(),
                                    point.strokeLayer == null ? 0 : point.strokeLayer.effectiveValue(),
                                    styleCount, point.styleByte, point.entries.isEmpty() ? "-"
                                            : point.entries.get(0).describe());
                        }
                    } else if (definition.polygonGeometry != null) {
                        polygonCount++;
                        // A decoded polygon definition keeps its feature header as loadState.
                        ChartHeader3 polygon = (ChartHeader3) definition.polygonGeometry.loadState;
                        int styleCount = polygon.entries.size();
                        if (styleCount != 0) {
                            polygonWithStyleCount++;
                            polygonStyleRecordCount += styleCount;
                        }
                        if (firstPolygon.length() == 0) {
                            firstPolygon = String.format(Locale.US,
                                    "idx=%d instanceFlags=0x%X defaultFlags=0x%X styles=%d variants=%d first=%s",
                                    definition.index, polygon.mask, polygon.flagsA,
                                    styleCount, polygon.flagsB,
                                    polygon.entries.isEmpty() ? "-" : ((CellInfo) polygon.entries.get(0))
                                            .describe());
                        }
                    } else if (definition.rasterGeometry != null) {
                        rasterCount++;
                        RasterFeature raster = definition.rasterGeometry;
                        // Metadata counts only when kind, level and dimensions are all present.
                        if (raster.hasMetaKind && raster.hasMetaLevel && raster.hasDims) {
                            rasterMetadataCount++;
                        }
                        if (raster.header0.length() != 0 || raster.header1.length() != 0) {
                            rasterHeaderStringCount++;
                        }
                        if (firstRasterType.length() == 0) {
                            // Width is the high 16 bits of dims and height the low 16: dims
                            // 0x01000080 prints width 256 and height 128.
                            firstRasterType = "idx=" + definition.index + " " + String.format(
                                    Locale.US,
                                    "rasterType6 flags=default:0x%X instance:0x%X metaKind=%s metaLevel=%s field20=%s dims=%s width=%d height=%d bytes58=%d bytes5C=%d bytes60=%d variants=%d header36=0x%04X header0=%s header1=%s bytes=%d source=%s",
                                    raster.defaultFlags, raster.instanceFlags,
                                    raster.hasMetaKind ? Integer.toString(raster.metaKind) : "-",
                                    raster.hasMetaLevel ? Integer.toString(raster.metaLevel) : "-",
                                    raster.hasField20 ? Integer.toString(raster.field20) : "-",
                                    raster.hasDims
                                            ? String.format(Locale.US, "0x%08X",
                                                    raster.dims)
                                            : "-",
                                    (raster.dims >>> 16) & 0xFFFF, raster.dims & 0xFFFF,
                                    raster.bytes58, raster.bytes5C, raster.bytes60, raster.variantCount,
                                    raster.header36, PcRasterFormat.sanitizeField(raster.header0),
                                    PcRasterFormat.sanitizeField(raster.header1), raster.byteCount,
                                    raster.source.length() == 0 ? "-" : raster.source);
                        }
                    }
                }
                // featureLibrary is the size of the local-index map; nonLine is the number of
                // entries that matched none of the four geometry branches.
                return String.format(Locale.US,
                        "pcFeatureDefinitionTable entries=%d featureLibrary=%d line=%d linePartial=%d lineWithStyles=%d lineStyleRecords=%d lineVariantNonZero=%d lineChildLists=%d lineChildIndices=%d lineChildPoint=%d lineChildPointWithStyles=%d lineChildLine=%d lineChildPolygon=%d lineChildMissing=%d point=%d pointWithStyles=%d pointStyleRecords=%d polygon=%d polygonWithStyles=%d polygonStyleRecords=%d raster=%d rasterWithB1B620Metadata=%d rasterWithHeaderStrings=%d nonLine=%d pc499A60Header=%d pc499A60Mode1Flag2=%d pc499A60Mode2Flag1=%d firstPc499A60Header=%s firstLineStyle=%s firstLineNoStyle=%s firstLineChild=%s firstPoint=%s firstPolygon=%s firstRaster=%s pcPath=22A8240->227F380->B01CC0",
                        recordCount, ((LinkedHashMap<Integer, FeatureDefinitionEntry>) this.meta).size(),
                        lineCount, linePartialCount, lineWithStyleCount,
                        lineStyleRecordCount, lineVariantMaskNonZeroCount,
                        lineChildListCount, lineChildIndexCount, lineChildPointCount,
                        lineChildPointWithStyleCount, lineChildLineCount,
                        lineChildPolygonCount, lineChildMissingCount, pointCount,
                        pointWithStyleCount, pointStyleRecordCount, polygonCount,
                        polygonWithStyleCount, polygonStyleRecordCount,
                        rasterCount, rasterMetadataCount, rasterHeaderStringCount,
                        recordCount - lineCount - pointCount
                                - rasterCount - polygonCount,
                        pcFeatureDefinitionHeaderCount, pcFeatureDefinitionFlag2,
                        pcFeatureDefinitionFlag1,
                        firstPcFeatureDefinition.length() == 0 ? "-"
                                : firstPcFeatureDefinition,
                        firstLineStyles.length() == 0 ? "-"
                                : firstLineStyles,
                        firstLineNoStyles.length() == 0 ? "-"
                                : firstLineNoStyles,
                        firstLineChildList.length() == 0 ? "-"
                                : firstLineChildList,
                        firstPoint.length() == 0 ? "-"
                                : firstPoint,
                        firstPolygon.length() == 0 ? "-"
                                : firstPolygon,
                        firstRasterType.length() == 0 ? "-"
                                : firstRasterType);
            }
            default: {
                String samples;
                // An empty key array prints "-" as its sample.
                if (((int[]) this.store).length == 0) {
                    samples = "-";
                } else {
                    StringBuilder sample = new StringBuilder();
                    // Shows the first eight pairs, then the last: ten identity keys give
                    // "0:0|1:1|…|7:7|...9:9".
                    int visibleCount = Math.min(8, ((int[]) this.store).length);
                    for (int sampleIndex = 0; sampleIndex < visibleCount; sampleIndex++) {
                        if (sample.length() != 0) {
                            sample.append('|');
                        }
                        sample.append(sampleIndex).append(':')
                                .append(((int[]) this.store)[sampleIndex]);
                    }
                    if (((int[]) this.store).length > visibleCount) {
                        sample.append("|...").append(((int[]) this.store).length - 1)
                                .append(':')
                                .append(((int[]) this.store)[((int[]) this.store).length - 1]);
                    }
                    samples = sample.toString();
                }
                // Global keys start at zero.
                return String.format(Locale.US,
                        "pcSourceObjectFeatureKeyMap source=%s size=%d firstGlobalKey=%d samples=%s evidence=%s pcPath=sourceRecord+0x%X->sourceObject+0x%X->B09A60->B01CC0",
                        ((String) this.tag).length() == 0 ? "-" : (String) this.tag,
                        ((int[]) this.store).length,
                        0,
                        samples,
                        ((String) this.meta).length() == 0 ? "-"
                                : (String) this.meta,
                        20,
                        4);
            }
        }
    }

    /**
     * Responses are capped at 2 MiB; an empty body is an error, and the raw bytes are zeroed after
     * parsing whether or not parsing succeeds.
     */
    public JSONObject requestJson(String method, String path, String sessionToken, String idempotencyKey,
            JSONObject body) throws IOException, JSONException {
        byte[] response = (byte[]) requestWithRetry(method, path, sessionToken, idempotencyKey, body, 2097152).holder;
        if (response.length == 0) {
            throw new IOException("Server returned an empty JSON response");
        }
        try {
            return new JSONObject(new String(response, StandardCharsets.UTF_8));
        } finally {
            Arrays.fill(response, (byte) 0);
        }
    }

    /**
     * Looks up the main map, which a copied table keys by global key; negative ids give null
     * without touching the map.
     */
    public FeatureDefinitionEntry getFeature(int entryId) {
        if (entryId < 0) {
            return null;
        }
        return ((LinkedHashMap<Integer, FeatureDefinitionEntry>) this.store).get(entryId);
    }

    public int getGlobalKey(int localIndex) {
        // Out-of-range local indices throw, with the size and source in the message for diagnosis.
        if (localIndex < 0 || localIndex >= ((int[]) this.store).length) {
            throw new IllegalStateException("missing-B09A60-sourceObject+0x04-raw-"
                    + localIndex
                    + " size=" + ((int[]) this.store).length
                    + " source=" + (((String) this.tag).length() == 0 ? "-"
                            : (String) this.tag));
        }
        return ((int[]) this.store)[localIndex];
    }

    /** Definition by local feature-library index, falling back to the global table. */
    public FeatureDefinitionEntry findFeature(int entryId) {
        // Local entries written by copyFrom or putFeature take priority over the main map.
        if (entryId < 0)
            return null;
        FeatureDefinitionEntry selected = ((LinkedHashMap<Integer, FeatureDefinitionEntry>) this.meta)
                .get(entryId);
        return selected != null ? selected : getFeature(entryId);
    }

    /**
     * Local index to global key through tag; failing that, an id that is itself a key in the main
     * map resolves to itself, and anything else gives −1. Example: after copying with keys [5, 9],
     * resolveKey(1) returns 9.
     */
    public int resolveKey(int i) {
        if (i < 0) return -1;
        Integer k = ((LinkedHashMap<Integer, Integer>) this.tag).get(i);
        if (k != null) return k;
        return getFeature(i) != null ? i : -1;
    }

    /**
     * Writes both maps so that getFeature and findFeature see the entry; tag is not updated, so
     * resolveKey reaches it only through its fallback.
     */
    public void putFeature(int entryId, FeatureDefinitionEntry definition) {
        ((LinkedHashMap<Integer, FeatureDefinitionEntry>) this.store).put(entryId, definition);
        ((LinkedHashMap<Integer, FeatureDefinitionEntry>) this.meta).put(entryId, definition);
    }

    /**
     * Sent without an Authorization header; the refresh token travels in the body, and POST is
     * tried only once.
     */
    public ChartReader refreshSession(String refreshToken)
            throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("refresh_token", refreshToken);
        return parseSession(requestJson("POST", "/auth/refresh", null, null, body));
    }

    /** GET requests are tried up to three times; other methods once. */
    public SourceHolder requestWithRetry(String method, String path, String sessionToken, String idempotencyKey,
            JSONObject body, int maxResponseBytes) throws IOException {
        // A POST with no body still sends "{}", so a Content-Type and a fixed length are always
        // set for it.
        JSONObject requestBody = body == null && "POST".equals(method) ? new JSONObject() : body;
        int attempts = "GET".equals(method) ? 3 : 1;
        for (int attempt = 0; attempt < attempts; attempt++) {
            try {
                return requestOnce(method, path, sessionToken, idempotencyKey, requestBody, maxResponseBytes);
            } catch (ApiException e) {
                // Non-retryable API errors and the last attempt rethrow at once; other failures
                // sleep and try again.
                if (!e.retryable || attempt + 1 >= attempts) {
                    throw e;
                }
                // Backoff uses the zero-based attempt, so a GET waits about 350 ms and then about
                // 700 ms, or longer when the server gave a hint.
                backoff(attempt, e.retryAfter);
            } catch (IOException e) {
                if (attempt + 1 >= attempts) {
                    throw e;
                }
                backoff(attempt, 0);
            }
        }
        throw new IOException("Commercial API retry state is invalid");
    }

    public SourceHolder requestOnce(String method, String path, String sessionToken, String idempotencyKey,
            JSONObject body, int maxResponseBytes) throws IOException {
        // URL is the client's base URL plus path, so only a kind-4 instance can send requests.
        HttpURLConnection connection = (HttpURLConnection) new URL((String) this.tag + path).openConnection();
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(25000);
        // Redirects are not followed, and a 3xx reply is rejected below instead of being chased to
        // another host.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json, application/octet-stream");
        connection.setRequestProperty("X-App-Version", (String) this.meta);
        connection.setRequestProperty("X-Lordevio-Client-Protocol", String.valueOf(1));
        if (sessionToken != null && sessionToken.length() > 0) {
            // Empty tokens send no Authorization; others must be at most 2048 characters and free
            // of line breaks.
            connection.setRequestProperty("Authorization", "Bearer ".concat(sanitizeHeader(2048, sessionToken, "")));
        }
        if (idempotencyKey != null) {
            requireUuid(idempotencyKey, "idempotency key");
            connection.setRequestProperty("Idempotency-Key", idempotencyKey);
        }
        byte[] requestBytes = null;
        try {
            if (body != null) {
                requestBytes = body.toString().getBytes(StandardCharsets.UTF_8);
                // Request bodies are capped at 64 KiB, checked before the connection is opened for
                // output.
                if (requestBytes.length > 65536) {
                    throw new IOException("Request is too large");
                }
                connection.setDoOutput(true);
                // Fixed-length streaming sends the exact byte count rather than buffering the
                // whole body inside the connection.
                connection.setFixedLengthStreamingMode(requestBytes.length);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream outputStream = connection.getOutputStream();
                try {
                    outputStream.write(requestBytes);
                } finally {
                    outputStream.close();
                }
            }
            // Reading the status is what sends the request and waits for the reply.
            int responseCode = connection.getResponseCode();
            if (responseCode >= 300 && responseCode < 400) {
                throw new IOException("Unexpected API redirect");
            }
            InputStream inputStream;
            if (responseCode >= 200 && responseCode < 300) {
                inputStream = connection.getInputStream();
            } else {
                // Non-2xx bodies come from the error stream, which may be null; the body then
                // stays empty and errorFromResponse keeps its status-based defaults.
                inputStream = connection.getErrorStream();
            }
            byte[] responseBytes;
            if (inputStream == null) {
                responseBytes = new byte[0];
            } else {
                // Error bodies are read under the same size cap as successful ones.
                responseBytes = readBounded(inputStream, maxResponseBytes);
            }
            if (responseCode < 200 || responseCode >= 300) {
                throw errorFromResponse(connection, responseCode, responseBytes);
            }
            return new SourceHolder(responseBytes, 4);
        } finally {
            // The serialized request is zeroed and the connection released on success and on every
            // failure.
            if (requestBytes != null) {
                Arrays.fill(requestBytes, (byte) 0);
            }
            connection.disconnect();
        }
    }

    /** Client for the commercial API; validates the fixed HTTPS base URL. */
    public CommerceApi(Context context, String clientVersion) {
        kind = 4;
        if (context == null) { throw new NullPointerException("context"); }
        URI given = URI.create("https://api.vendor.example/v1");
        String path = given.getScheme(), host = given.getHost();
        if (!given.isAbsolute() || given.getHost() == null || given.getUserInfo() != null ||
                given.getQuery() != null || given.getFragment() != null ||
                (given.getPort() != -1 && given.getPort() != 443) ||
                !"https".equalsIgnoreCase(path)) throw new IllegalArgumentException("Commercial API must use an absolute HTTPS URL");
        path = given.getRawPath();
        if (!"/v1".equals(path) && !"/v1/".equals(path)) throw new IllegalArgumentException("Commercial API URL must contain the exact /v1 path");
        // Trailing slashes are stripped so that paths such as "/account" append without doubling
        // the slash.
        path = given.toASCIIString(); while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        // The application context is kept instead of the caller's; a null version becomes "0", and
        // versions over 40 characters or with line breaks are rejected.
        store = context.getApplicationContext(); tag = path; meta = sanitizeHeader(40, clientVersion, "0");
    }

    /** Pending order request: owner's API client, offer id and idempotency key. */
    public CommerceApi(DeviceEnroller owner, String offerId, String idempotencyKey) {
        // The owner's store must hold the client that fetch will call.
        kind = 3;
        meta = owner; tag = offerId; store = idempotencyKey;
    }

    public CommerceApi(byte[] zeroableToken, byte[] backupCodes,
            ArrayList enrolledDevices) {
        // Kind 7 only stores its three arguments as given.
        kind = 7; store = zeroableToken; tag = backupCodes; meta = enrolledDevices;
    }

    /**
     * Kind 5 gets three empty insertion-ordered maps, kind 9 leaves every field null, and any
     * other kind gets three weak LRU caches of sizes 4096, 8192 and 16384.
     */
    public CommerceApi(int kind) {
        this.kind = kind;
        switch (kind) {
            case 5:
                this.store = new LinkedHashMap<Integer, FeatureDefinitionEntry>();
                this.meta = new LinkedHashMap<Integer, FeatureDefinitionEntry>();
                this.tag = new LinkedHashMap<Integer, Integer>();
                return;
            case 9:
                return;
            default:
                this.store = new WeakLruCache(4096);
                this.meta = new WeakLruCache(8192);
                this.tag = new WeakLruCache(16384);
                return;
        }
    }

    public CommerceApi(byte[] storeBytes, byte[] metaBytes, byte[] tagBytes) {
        // Kind 8 keeps the three byte arrays as given.
        kind = 8;
        store = storeBytes;
        meta = metaBytes;
        tag = tagBytes;
    }

    public CommerceApi(HazardType type, String description, BuoyShape shape) {
        // Kind 1 stores type and shape as given; a null description becomes "".
        kind = 1;
        store = type;
        tag = description == null ? "" : description;
        meta = shape;
    }

    /**
     * Kind-0 key map: null keys become an empty array, a null list an empty list, and a null
     * source "".
     */
    public CommerceApi(int[] globalKeys, ArrayList list, String source) {
        kind = 0;
        store = globalKeys == null ? new int[0] : globalKeys;
        meta = list == null ? new ArrayList<>() : list;
        tag = source == null ? "" : source;
    }
}
