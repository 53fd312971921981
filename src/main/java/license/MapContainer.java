/*
 * Opens a signed, encrypted map container and serves decrypted byte ranges from it. open reads the
 * 192-byte fixed header and checks it, then verifies an ECDSA signature over the header, the two
 * blocks that follow it and the chunk table, using the issuer key pinned in the registry. It then
 * derives keys from the 32-byte DEK, decrypts and parses the manifest with AES-GCM, and checks
 * that the chunk table tiles every segment and the file exactly. After that, readAt and
 * readMetadata map logical offsets onto 256 KiB chunks, which readChunk decrypts on demand into a
 * small LRU cache that it wipes as it evicts. Reads are serialized on the container monitor, and
 * any integrity failure sets the rejected flag, which blocks every later read.
 */
package license;

import app.actions.Helpers;
import app.actions.IssuerRegistry;
import app.actions.SourceHolder;

import app.route.CommerceApi;
import app.route.PayloadSource;
import app.route.TextUtils2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.track.TailInfo;

public final class MapContainer implements Closeable {
  /**
   * Eight-byte file signature that must start the fixed header; parseFixedHeader compares it byte
   * for byte, including the trailing zero.
   */
  public static final byte[] MAGIC = new byte[] { 'M', 'F', 'D', 'M', 'A', 'P', '1', 0 };
  /**
   * HKDF info labels; deriveKeys expands one 32-byte key per label from the same pseudorandom key,
   * so each label yields an independent key.
   */
  public static final byte[] MANIFEST_LABEL = "mfd-map-v2-manifest".getBytes(StandardCharsets.US_ASCII);
  public static final byte[] CONTENT_LABEL = "mfd-map-v2-content".getBytes(StandardCharsets.US_ASCII);
  public static final byte[] NONCE_LABEL = "mfd-map-v2-nonce".getBytes(StandardCharsets.US_ASCII);
  /**
   * Prefixes for the GCM associated data of the manifest and of each chunk, so a manifest tag can
   * never authenticate a chunk and the reverse.
   */
  public static final byte[] MANIFEST_AAD = "MFD-MANIFEST-AAD-2".getBytes(StandardCharsets.US_ASCII);
  public static final byte[] CHUNK_AAD = "MFD-CHUNK-AAD-2".getBytes(StandardCharsets.US_ASCII);
  /**
   * Prefix fed to the signature verifier before any header bytes, so the signature only validates
   * for this container format.
   */
  public static final byte[] SIGN_LABEL = "MFD-MAP-SIGN-2".getBytes(StandardCharsets.US_ASCII);

  public final RandomAccessFile file;
  public final RouteSegment header;
  public final String copyright;
  public final String displayName;
  public final SourceHolder navigationIndex;
  public final ArrayList<PayloadBundle> levels;
  public final ArrayList<RouteLeg> chunks;
  /**
   * Key material owned by this container from construction on; close overwrites all three arrays,
   * so callers must not share them elsewhere.
   */
  public final byte[] chunkKey, macKey, digestKey;
  /**
   * Access-ordered map (third constructor argument true): every get moves the entry to the end, so
   * iteration starts at the least recently used chunk. Because get mutates order, all access must
   * hold the container monitor.
   */
  public final LinkedHashMap cache = new LinkedHashMap<Integer, byte[]>(16, 0.75f, true);
  /**
   * Maximum number of decrypted chunks kept, clamped by open to the range 1 to 64.
   */
  public final int cacheLimit;
  /**
   * closed is set once by close; rejected is set on any integrity failure and nothing here clears
   * it, so checkOpen fails every later call.
   */
  public boolean closed, rejected;

  /**
   * Stores the arrays and the open file as given without copying them; the container then owns the
   * file and the key arrays.
   */
  public MapContainer(RandomAccessFile file, RouteSegment header, String copyright, String displayName,
      ArrayList<PayloadBundle> levels, SourceHolder holder, ArrayList<RouteLeg> chunks, byte[] chunkKey,
      byte[] macKey, byte[] digestKey, int cacheLimit) {
    this.file = file;
    this.header = header;
    this.copyright = copyright;
    this.displayName = displayName;
    this.levels = levels;
    this.navigationIndex = holder;
    this.chunks = chunks;
    this.chunkKey = chunkKey;
    this.macKey = macKey;
    this.digestKey = digestKey;
    this.cacheLimit = cacheLimit;
  }

  /**
   * Order matters: the signature is checked before any key is derived or anything is decrypted,
   * and the layout is checked before the container is built. On any failure the file is closed and
   * derived keys are wiped; on success the file and the chunk keys pass to the container.
   */
  public static MapContainer open(File source, IssuerRegistry pins, byte[] dek, int cacheChunks)
      throws IOException, GeneralSecurityException {
    if (source == null) {
      throw new NullPointerException("source");
    }
    if (pins == null) {
      throw new NullPointerException("trustedIssuers");
    }
    // A null dek fails here with NullPointerException when its length is read.
    if (dek.length != 32) {
      throw new IllegalArgumentException("DEK must contain exactly 32 bytes");
    }
    // Examples: 0 or a negative count gives 1, 100 gives 64, and 8 stays 8.
    int cacheLimit = Math.max(1, Math.min(64, cacheChunks));
    RandomAccessFile file = new RandomAccessFile(source, "r");
    CommerceApi keys = null;
    byte[] manifest = null;
    boolean close = true;
    try {
      // The fixed header is always 192 bytes; parseFixedHeader also checks it against the real
      // file length so that offsets can be trusted.
      byte[] fixed = new byte[192];
      file.readFully(fixed);
      // Reads follow the offset chain that parseFixedHeader checked: the block of header.reserved
      // bytes, then the block of header.manifestLength bytes, then the chunk table, all back to
      // back after the header.
      RouteSegment header = parseFixedHeader(fixed, file.length());
      final int manifestSize = header.mapCount;
      // Looks up the public key pinned for the issuer digest in the header; failure of this lookup
      // stops the open before any signature work.
      PublicKey issuerKey = pins.requireKey("Map container", header.issuerDigest);

      byte[] manifestCiphertext = new byte[header.reserved];
      file.readFully(manifestCiphertext);
      byte[] containerTag = new byte[header.manifestLength];
      file.readFully(containerTag);
      // Bounds the table allocation to at most 32768 * 24 = 786432 bytes.
      if (header.chunkCount < 1 || header.chunkCount > 32768) {
        throw new IOException("Invalid chunk count");
      }
      byte[] chunkTable = new byte[header.chunkCount * 24];
      file.readFully(chunkTable);
      // The signature covers the fixed header with its signature field zeroed.
      byte[] signedHeader = fixed.clone();
      Arrays.fill(signedHeader, 124, 188, (byte) 0);
      // The header bytes, both following blocks and the whole chunk table go into the signature,
      // so a change to any of them fails here.
      if (!verifySignature(issuerKey, header.signature, signedHeader, manifestCiphertext, containerTag, chunkTable)) {
        throw new GeneralSecurityException("Container signature verification failed");
      }
      // The container id acts as the HKDF salt, so the same DEK gives different keys for each
      // container.
      keys = deriveKeys(dek, header.containerId);
      final byte[] storeKey = (byte[]) keys.store;
      try {
        // The AAD binds the container id, the chunk size, the segment count and the first block to
        // the manifest. The block read into containerTag is the one decrypted and authenticated.
        ByteArrayOutputStream aad = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(aad);
        output.write(MANIFEST_AAD);
        output.write(header.containerId);
        output.writeInt(262144);
        output.writeShort(manifestSize);
        output.writeShort(header.reserved);
        output.write(manifestCiphertext);
        output.flush();
        manifest = aesGcmDecrypt(storeKey, header.manifestNonce, aad.toByteArray(), containerTag);
      } finally {
        // The manifest key is needed only once, so it is wiped right after decryption, even when
        // decryption fails.
        Arrays.fill(storeKey, (byte) 0);
      }
      PayloadSource decoded = parseManifest(manifest);
      TailInfo metadata = (TailInfo) decoded.label;
      String copyright = (String) decoded.rawBytes;
      ArrayList<PairResult> segments = (ArrayList<PairResult>) decoded.owner;
      // The segment count in the signed header and the count in the authenticated manifest must
      // agree.
      if (segments.size() != manifestSize) {
        throw new IOException("Manifest/header segment count mismatch");
      }
      ArrayList<RouteLeg> legs = parseChunkTable(header.chunkCount, chunkTable);
      // Called before any level is built, so a container whose chunk table does not tile its
      // segments is never returned.
      validateLayout(header, segments, metadata, legs);
      ArrayList<PayloadBundle> levels = new ArrayList<PayloadBundle>();
      for (int index = 0; index < segments.size(); index++) {
        final PairResult segment = segments.get(index);
        byte[] source2 = buildSyntheticSource(copyright, segment);
        levels.add(new PayloadBundle(segment, source2));
      }
      SourceHolder holder = metadata == null ? null : new SourceHolder(metadata, 9);
      // A SHA-256 of the authenticated manifest block; readChunk writes it into every chunk's AAD,
      // which ties each chunk to this exact manifest.
      byte[] digestKey = MessageDigest.getInstance("SHA-256").digest(containerTag);
      // Passes keys.meta as chunkKey (the AES key for chunks) and keys.tag as macKey (the key for
      // chunk nonces).
      MapContainer container = new MapContainer(file, header, copyright, (String) decoded.cacheInput, levels,
          holder, legs, (byte[]) keys.meta, (byte[]) keys.tag, digestKey, cacheLimit);
      // Clearing close hands ownership of the file and keys to the container, so the finally block
      // does not wipe them.
      close = false;
      return container;
    } catch (IOException | GeneralSecurityException | RuntimeException rejected) {
      try {
        file.close();
      } catch (IOException ignored) {
      }
      throw rejected;
    } finally {
      // The decrypted manifest plaintext is wiped on both success and failure; the parsed objects
      // no longer need it.
      if (manifest != null) {
        Arrays.fill(manifest, (byte) 0);
      }
      if (close && keys != null) {
        Arrays.fill((byte[]) keys.store, (byte) 0);
        Arrays.fill((byte[]) keys.meta, (byte) 0);
        Arrays.fill((byte[]) keys.tag, (byte) 0);
      }
    }
  }

  /**
   * Lowercases with Locale.US so the label does not depend on the default locale's case rules.
   */
  public static String levelLabel(ChartType type, int form) {
    return TextUtils2.layerName(form).toLowerCase(Locale.US) + "-" + type.chartFile;
  }

  /**
   * HKDF-Extract: HMAC-SHA256 keyed with the salt over the DEK gives the pseudorandom key. Three
   * Expand calls then produce the keys in label order: manifest, content, nonce. The pseudorandom
   * key is wiped even if an expansion throws.
   */
  public static CommerceApi deriveKeys(byte[] dek, byte[] salt)
      throws IOException, InvalidKeyException, NoSuchAlgorithmException {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(salt, "HmacSHA256"));
    byte[] prk = mac.doFinal(dek);
    try {
      return new CommerceApi(
          hkdfExpand(prk, MANIFEST_LABEL),
          hkdfExpand(prk, CONTENT_LABEL),
          hkdfExpand(prk, NONCE_LABEL));
    } finally {
      Arrays.fill(prk, (byte) 0);
    }
  }

  // HKDF-Expand step producing a single 32-byte key.
  public static byte[] hkdfExpand(byte[] prk, byte[] info)
      throws IOException, InvalidKeyException, NoSuchAlgorithmException {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(prk, "HmacSHA256"));
    ByteArrayOutputStream out = new ByteArrayOutputStream(32);
    byte[] previous = new byte[0];
    try {
      // Each round computes T(n) = HMAC(prk, T(n-1) || info || n). HMAC-SHA256 yields 32 bytes, so
      // the loop runs once with counter 1 and an empty T(0), and copyOf returns exactly that
      // block.
      for (int counter = 1; out.size() < 32; counter++) {
        mac.reset();
        mac.update(previous);
        mac.update(info);
        mac.update((byte) counter);
        previous = mac.doFinal();
        out.write(previous);
      }
      return Arrays.copyOf(out.toByteArray(), 32);
    } finally {
      Arrays.fill(previous, (byte) 0);
    }
  }

  /**
   * Byte layout (big-endian): magic 0-7, version 8-9, header size 10-11, reserved 12-15, container
   * id 16-31, chunk size 32-35, map count 36-37, reserved 38-39, manifest length 40-43, chunk
   * count 44-47, four 64-bit offsets and the total 48-79, nonce 80-91, issuer digest 92-123,
   * signature 124-187, reserved 188-191.
   */
  public static RouteSegment parseFixedHeader(byte[] data, long fileLength) throws IOException {
    if (data.length != 192) {
      throw new IOException("Fixed header length mismatch");
    }
    ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
    byte[] magic = new byte[MAGIC.length];
    buffer.get(magic);
    if (!Arrays.equals(magic, MAGIC)) {
      throw new IOException("Container magic mismatch");
    }
    // Unsigned reads: masking with 0xffff turns a short such as 0xFFFF into 65535, not -1.
    int version = buffer.getShort() & 0xffff;
    int headerSize = buffer.getShort() & 0xffff;
    int reservedBits = buffer.getInt();
    if (version != 2 || headerSize != 192 || reservedBits != 0) {
      throw new IOException("Unsupported container header");
    }
    byte[] containerId = new byte[16];
    buffer.get(containerId);
    int chunkSize = buffer.getInt();
    int mapCount = buffer.getShort() & 0xffff;
    int reserved = buffer.getShort() & 0xffff;
    int manifestLength = buffer.getInt();
    int chunkCount = buffer.getInt();
    long manifestOffset = buffer.getLong();
    long chunkTableOffset = buffer.getLong();
    long chunkOffset = buffer.getLong();
    long totalLength = buffer.getLong();
    byte[] manifestNonce = new byte[12];
    buffer.get(manifestNonce);
    byte[] issuerDigest = new byte[32];
    buffer.get(issuerDigest);
    // The signature is copied straight from the array because the buffer reads stop at the issuer
    // digest; the position is then moved past the 64 signature bytes to the last reserved word.
    byte[] signature = Arrays.copyOfRange(data, 124, 188);
    ((Buffer) buffer).position(188);
    int integrityReserved = buffer.getInt();
    // totalLength must equal the real file length, so a truncated or padded file fails here. It
    // also makes totalLength a valid upper bound for the offset checks below.
    if (chunkSize != 262144 || mapCount < 1 || mapCount > 3
        || reserved != 0 || manifestLength < 16 || manifestLength > 4 * 1024 * 1024
        || chunkCount < 1 || chunkCount > 32768 || totalLength != fileLength
        || integrityReserved != 0) {
      throw new IOException("Invalid container header bounds");
    }
    // Example: reserved 0, manifest length 1000 and 10 chunks give 192, then 1192, then 1192 + 240
    // = 1432 for the chunk data. Any other stored offsets are rejected.
    long expectedManifest = 192 + (long) reserved;
    long expectedChunkTable = addOffset(expectedManifest, manifestLength, "manifest/table offset");
    long expectedChunks = addOffset(expectedChunkTable, (long) chunkCount * 24, "table/data offset");
    if (manifestOffset != expectedManifest || chunkTableOffset != expectedChunkTable
        || chunkOffset != expectedChunks || chunkOffset > totalLength) {
      throw new IOException("Container offset chain mismatch");
    }
    return new RouteSegment(containerId, mapCount, reserved, manifestLength, chunkCount,
        chunkOffset, totalLength, manifestNonce, issuerDigest, signature);
  }

  public static PayloadSource parseManifest(byte[] data) throws IOException {
    DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
    if (input.readInt() != 0x4d464d31) {
      throw new IOException("Manifest magic mismatch");
    }
    int version = input.readUnsignedShort();
    int segmentCount = input.readUnsignedShort();
    int chunkSize = input.readInt();
    int manifestReserved = input.readInt();
    if (version < 3 || version > 5 || segmentCount < 1 || segmentCount > 3
        || chunkSize != 262144 || manifestReserved != 0) {
      throw new IOException("Unsupported encrypted manifest");
    }
    int displayNameBytes = input.readUnsignedShort();
    int displayNameReserved = input.readUnsignedShort();
    if (displayNameReserved != 0 || displayNameBytes < 1 || displayNameBytes > 4096) {
      throw new IOException("Invalid encrypted display name length");
    }
    byte[] encodedDisplayName = new byte[displayNameBytes];
    input.readFully(encodedDisplayName);
    final String displayName = new String(encodedDisplayName, StandardCharsets.UTF_8);
    // Decoding replaces malformed sequences, so re-encoding differs from the input exactly when
    // the bytes were not valid UTF-8.
    if (!Arrays.equals(encodedDisplayName, displayName.getBytes(StandardCharsets.UTF_8))) {
      throw new IOException("Container display name is not valid UTF-8");
    }
    // trim removes characters up to U+0020; the name must contain something else and must not have
    // such characters at either end.
    if (displayName.trim().length() == 0) {
      throw new IOException("Container display name is empty");
    }
    String normalizedDisplayName = displayName.trim();
    if (!normalizedDisplayName.equals(displayName)) {
      throw new IOException("Container display name is not canonical");
    }
    // Rejects names that look like a letter followed by '=', or that contain '|' or NUL, such as
    // "k=1".
    if (normalizedDisplayName.length() >= 2
        && Character.isLetter(normalizedDisplayName.charAt(0))
        && normalizedDisplayName.charAt(1) == '=') {
      throw new IOException("Container display name contains metadata syntax");
    }
    if (normalizedDisplayName.indexOf('|') >= 0 || normalizedDisplayName.indexOf(0) >= 0) {
      throw new IOException("Container display name contains metadata syntax");
    }
    ArrayList<PairResult> segments = new ArrayList<PairResult>(segmentCount);
    HashSet<ChartType> seenTypes = new HashSet<ChartType>();
    for (int index = 0; index < segmentCount; index++) {
      final int typeCode = input.readUnsignedByte();
      ChartType type = null;
      // Maps the type byte to the ChartType whose code matches; an unknown code is an IOException,
      // not a null type.
      for (ChartType candidate : ChartType.values()) {
        if (candidate.code == typeCode) {
          type = candidate;
          break;
        }
      }
      if (type == null) {
        throw new IOException("Unknown map level id " + typeCode);
      }
      final int formCode = input.readUnsignedByte();
      int[] layerClasses = new int[2];
      // Only the first two entries of Helpers.SEQUENCE are accepted as layer classes. An entry
      // other than 1 or 2 throws NullPointerException, and a form byte matching neither entry is
      // rejected below.
      System.arraycopy(Helpers.SEQUENCE, 0, layerClasses, 0, 2);
      int layer = -1;
      for (int candidate : layerClasses) {
        int classId;
        if (candidate == 1) {
          classId = 1;
        } else if (candidate == 2) {
          classId = 2;
        } else {
          throw new NullPointerException();
        }
        if (classId == formCode) {
          layer = candidate;
          break;
        }
      }
      if (layer < 0) {
        throw new IOException("Unknown map layer class id " + formCode);
      }
      // Each chart type may appear only once, which openChart relies on when it returns the first
      // match.
      if (!seenTypes.add(type)) {
        throw new IOException("Duplicate map level " + type);
      }
      // Each segment record is 66 fixed bytes (the six single bytes, two shorts, tileCount,
      // length, blockSize, emittedBlocks, the entry count and a 32-byte id) followed by four bytes
      // per meta entry.
      int minLevel = input.readUnsignedByte();
      int maxLevel = input.readUnsignedByte();
      int baseLevel = input.readUnsignedByte();
      int flags = input.readUnsignedByte();
      if (flags != 0) {
        throw new IOException("Unsupported segment flags");
      }
      int checksum = input.readUnsignedShort();
      int segmentReserved = input.readUnsignedShort();
      int tileCount = input.readInt();
      long length = input.readLong();
      int blockSize = input.readInt();
      int emittedBlocks = input.readInt();
      int metaEntryCount = input.readInt();
      if (baseLevel < 4 || baseLevel > 14 || segmentReserved != 0) {
        throw new IOException("Invalid manifest segment " + type);
      }
      // The entry count depends on the base level. Examples: level 4 or 5 gives 28, level 6 gives
      // 33, levels 7 to 13 give 35, and level 14 gives 41.
      int expectedEntries = 28 + (baseLevel >= 6 ? 5 : 0) + (baseLevel >= 7 ? 2 : 0)
          + (baseLevel >= 14 ? 6 : 0);
      // The block count must match the length. For example, a length of 600000 needs (600000 +
      // 262143) / 262144 = 3 chunks.
      if (metaEntryCount != expectedEntries || length <= 0
          || emittedBlocks != chunksFor(length)) {
        throw new IOException("Invalid manifest segment " + type);
      }
      // The 32 id bytes are read to advance the stream but are not kept.
      byte[] topTileId = new byte[32];
      input.readFully(topTileId);
      int[] metaEntries = new int[metaEntryCount];
      for (int entryIndex = 0; entryIndex < metaEntryCount; entryIndex++) {
        metaEntries[entryIndex] = input.readInt();
      }
      segments.add(new PairResult(type, layer, minLevel, maxLevel, checksum,
          baseLevel, segmentReserved, tileCount, length, blockSize,
          emittedBlocks, metaEntries));
    }
    String attribution = "";
    if (version >= 4) {
      int attributionBytes = input.readUnsignedShort();
      int attributionReserved = input.readUnsignedShort();
      if (attributionReserved != 0 || attributionBytes > 16384) {
        throw new IOException("Invalid encrypted copyright length");
      }
      byte[] encodedAttribution = new byte[attributionBytes];
      input.readFully(encodedAttribution);
      attribution = new String(encodedAttribution, StandardCharsets.UTF_8);
      if (!Arrays.equals(encodedAttribution, attribution.getBytes(StandardCharsets.UTF_8))) {
        throw new IOException("Container copyright is not valid UTF-8");
      }
      if (!attribution.equals(attribution.trim())) {
        throw new IOException("Container copyright is not canonical");
      }
      for (int position = 0; position < attribution.length(); position++) {
        final char character = attribution.charAt(position);
        if (character == 0 || (Character.isISOControl(character)
            && character != '\n' && character != '\t')) {
          throw new IOException("Container copyright contains control characters");
        }
      }
    }
    TailInfo metadata = null;
    // Only version 5 carries a navigation index; for earlier versions metadata stays null and no
    // index chunks may exist.
    if (version >= 5) {
      long labelOffset = input.readLong();
      int labelLength = input.readInt();
      int labelChunkCount = input.readInt();
      byte[] checksum = new byte[32];
      input.readFully(checksum);
      // The first value is a plaintext byte length: the third value must equal its chunk count, so
      // 300000 bytes require 2 chunks.
      if (labelOffset <= 0 || labelLength < 0 || labelChunkCount != chunksFor(labelOffset)) {
        throw new IOException("Invalid navigation index descriptor");
      }
      metadata = new TailInfo(labelOffset, labelLength, labelChunkCount);
    }
    // ByteArrayInputStream reports exactly the bytes that remain, so any extra bytes after the
    // last field are caught here.
    if (input.available() != 0) {
      throw new IOException("Unexpected bytes after encrypted manifest");
    }
    return new PayloadSource(normalizedDisplayName, attribution, segments, metadata);
  }

  /**
   * Each 24-byte entry holds a u16 level id, a u16 reserved, an int chunk index within the level,
   * a long offset, and the plaintext and ciphertext lengths. Only format checks happen here;
   * validateLayout checks ordering.
   */
  public static ArrayList<RouteLeg> parseChunkTable(int count, byte[] data) throws IOException {
    if (count < 1 || count > 32768) {
      throw new IOException("Invalid chunk count");
    }
    if (data.length != count * 24) {
      throw new IOException("Chunk table length mismatch");
    }
    DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
    ArrayList<RouteLeg> result = new ArrayList<RouteLeg>(count);
    for (int index = 0; index < count; index++) {
      final int levelId = input.readUnsignedShort();
      int reserved = input.readUnsignedShort();
      int chunkInLevel = input.readInt();
      long plaintextOffset = input.readLong();
      int plaintextLength = input.readInt();
      int ciphertextLength = input.readInt();
      // Level ids 0 to 2 are map segments and 0xFFFF marks navigation index chunks. The ciphertext
      // must be exactly 16 bytes longer than the plaintext, the size of the GCM tag.
      if (reserved != 0 || (levelId >= 3 && levelId != 0xffff) || chunkInLevel < 0
          || plaintextOffset < 0 || plaintextLength <= 0
          || plaintextLength > 262144
          || ciphertextLength != plaintextLength + 16) {
        throw new IOException("Invalid chunk table entry " + index);
      }
      result.add(new RouteLeg(levelId, chunkInLevel, index, plaintextOffset,
          plaintextLength, ciphertextLength));
    }
    return result;
  }

  /**
   * Checks that segments, then the optional navigation index, take consecutive global chunk
   * indices with no gap. Every chunk except the last of a range must be full, stored offsets must
   * be the running ciphertext total, and the data must end exactly at the end of the file.
   */
  public static void validateLayout(RouteSegment header, ArrayList<PairResult> segments,
      TailInfo metadata, ArrayList<RouteLeg> chunks) throws IOException {
    int globalChunk = 0;
    long ciphertextOffset = 0;
    for (int level = 0; level < segments.size(); level++) {
      PairResult segment = segments.get(level);
      // Each segment must start at the chunk where the previous one ended; the first starts at 0.
      if (segment.firstChunk != globalChunk) {
        throw new IOException("Non-contiguous segment chunk range");
      }
      long plaintextOffset = 0;
      for (int chunkInLevel = 0; chunkInLevel < segment.chunkCount; chunkInLevel++, globalChunk++) {
        if (globalChunk >= chunks.size()) {
          throw new IOException("Truncated chunk table");
        }
        RouteLeg chunk = chunks.get(globalChunk);
        if (chunk.level != level || chunk.chunkInLevel != chunkInLevel || chunk.index != globalChunk
            || chunk.offset != ciphertextOffset) {
          throw new IOException("Chunk layout mismatch at " + globalChunk);
        }
        // Example: a segment of 600000 bytes needs plaintext lengths 262144, 262144 and 75712.
        // Their ciphertext offsets are 0, 262160 and 524320, and the next range starts at 600048.
        int expectedPlaintextLength = (int) Math.min(262144L,
            segment.length - plaintextOffset);
        if (chunk.plaintextLength != expectedPlaintextLength) {
          throw new IOException("Invalid segment chunk length at " + globalChunk);
        }
        plaintextOffset = addOffset(plaintextOffset, chunk.plaintextLength, "segment plaintext length");
        ciphertextOffset = addOffset(ciphertextOffset, chunk.ciphertextLength, "container ciphertext length");
      }
      // Catches segments whose chunks cover more or fewer bytes than the declared length.
      if (plaintextOffset != segment.length) {
        throw new IOException("Segment plaintext range mismatch");
      }
    }
    if (metadata != null) {
      // For the index, length is the first global chunk, checksum is the chunk count and offset is
      // the plaintext byte length; it must follow the last segment directly.
      if (metadata.length != globalChunk) {
        throw new IOException("Non-contiguous navigation index chunk range");
      }
      long plaintextOffset = 0;
      for (int chunkInLevel = 0; chunkInLevel < metadata.checksum; chunkInLevel++, globalChunk++) {
        if (globalChunk >= chunks.size()) {
          throw new IOException("Truncated navigation index chunk table");
        }
        RouteLeg chunk = chunks.get(globalChunk);
        int expectedPlaintextLength = (int) Math.min(262144L,
            metadata.offset - plaintextOffset);
        if (chunk.level != 0xffff || chunk.chunkInLevel != chunkInLevel
            || chunk.index != globalChunk || chunk.offset != ciphertextOffset
            || chunk.plaintextLength != expectedPlaintextLength) {
          throw new IOException("Navigation index chunk layout mismatch at " + globalChunk);
        }
        plaintextOffset = addOffset(plaintextOffset, chunk.plaintextLength,
            "navigation index plaintext length");
        ciphertextOffset = addOffset(ciphertextOffset, chunk.ciphertextLength,
            "container ciphertext length");
      }
      if (plaintextOffset != metadata.offset) {
        throw new IOException("Navigation index plaintext range mismatch");
      }
    }
    // Every table entry must be consumed, and the chunk data start plus all ciphertext must equal
    // the file length, so no stray bytes remain.
    if (globalChunk != chunks.size()
        || addOffset(header.chunkOffset, ciphertextOffset, "container data end") != header.totalLength) {
      throw new IOException("Container data range mismatch");
    }
  }

  public static int chunksFor(long length) throws IOException {
    if (length <= 0) {
      throw new IOException("CHART body is empty");
    }
    // Ceiling division: 262144 gives 1 chunk and 262145 gives 2. The cap matches the chunk table
    // limit.
    long chunks = (length + 262143L) / 262144L;
    if (chunks > 32768) {
      throw new IOException("CHART body has too many chunks");
    }
    return (int) chunks;
  }

  public static long addOffset(long base, long length, String name) throws IOException {
    // The check is written as a subtraction so that it never overflows; both parts must also be
    // non-negative, so a negative value read from the file cannot move an offset backwards.
    if (base < 0 || length < 0 || Long.MAX_VALUE - base < length) {
      throw new IOException("Offset overflow: " + name);
    }
    return base + length;
  }

  /**
   * The data order must match the signer's: label, zeroed header, first block, second block, chunk
   * table.
   */
  public static boolean verifySignature(PublicKey key, byte[] rawSignature,
      byte[] fixedHeaderWithoutSignature, byte[] manifestCiphertext,
      byte[] manifestTag, byte[] chunkTable)
      throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException {
    Signature verifier = Signature.getInstance("SHA256withECDSA");
    verifier.initVerify(key);
    verifier.update(SIGN_LABEL);
    verifier.update(fixedHeaderWithoutSignature);
    verifier.update(manifestCiphertext);
    verifier.update(manifestTag);
    verifier.update(chunkTable);
    // The length is checked only after all data has been fed, but before the DER encoding, which
    // assumes two 32-byte halves.
    if (rawSignature.length != 64) {
      throw new IOException("Raw ECDSA signature must contain 64 bytes");
    }
    // Re-encode the raw r||s pair as a DER SEQUENCE for the JCA verifier.
    byte[] r = encodeDerInteger(0, rawSignature);
    byte[] s = encodeDerInteger(32, rawSignature);
    // The longest integers are 35 bytes each, so the sequence length is at most 70 and always fits
    // the one-byte short form.
    byte[] der = new byte[2 + r.length + s.length];
    der[0] = 0x30;
    der[1] = (byte) (r.length + s.length);
    System.arraycopy(r, 0, der, 2, r.length);
    System.arraycopy(s, 0, der, 2 + r.length, s.length);
    return verifier.verify(der);
  }

  /**
   * Encodes one 32-byte unsigned big-endian half as a minimal DER INTEGER. Leading zero bytes are
   * dropped but at least one byte is kept, and a 0x00 is added when the high bit is set so the
   * value stays positive.
   */
  public static byte[] encodeDerInteger(int offset, byte[] signature) {
    int start = offset;
    int limit = offset + 32;
    while (start < limit - 1 && signature[start] == 0) {
      start++;
    }
    // Example: a half that starts 00 00 9A gives start at byte 2 and 30 value bytes. The high bit
    // is set, so the result is 02 1F 00 9A and so on.
    boolean padded = (signature[start] & 0x80) != 0;
    int length = limit - start + (padded ? 1 : 0);
    byte[] result = new byte[2 + length];
    result[0] = 0x02;
    result[1] = (byte) length;
    int destination = 2;
    if (padded) {
      result[destination++] = 0;
    }
    System.arraycopy(signature, start, result, destination, limit - start);
    return result;
  }

  /**
   * The nonce is HMAC(macKey, containerId || big-endian chunk index) cut to 12 bytes. It is fixed
   * for each chunk, so every chunk index in a container gets its own nonce and nothing extra is
   * stored on disk.
   */
  public static byte[] chunkNonce(int globalChunk, byte[] macKey, byte[] containerId)
      throws InvalidKeyException, NoSuchAlgorithmException {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(macKey, "HmacSHA256"));
    mac.update(containerId);
    mac.update(ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN)
        .putInt(globalChunk).array());
    return Arrays.copyOf(mac.doFinal(), 12);
  }

  /**
   * Binds each chunk to its container, to the manifest digest, and to its level, position and
   * plaintext length. Moving a chunk to another slot therefore fails authentication.
   */
  public static byte[] buildChunkAad(byte[] containerId, byte[] nonceKey, int level,
      int chunkInLevel, int globalChunk, int expectedLength) throws IOException {
    ByteArrayOutputStream aad = new ByteArrayOutputStream();
    DataOutputStream output = new DataOutputStream(aad);
    output.write(CHUNK_AAD);
    output.write(containerId);
    output.write(nonceKey);
    output.writeShort(level);
    // A zero short fills the place of the reserved field of the table entry.
    output.writeShort(0);
    output.writeInt(chunkInLevel);
    output.writeInt(globalChunk);
    output.writeInt(expectedLength);
    output.flush();
    return aad.toByteArray();
  }

  /**
   * Uses a 128-bit tag, matching the 16-byte overhead that parseChunkTable requires. On a bad tag
   * doFinal throws and returns no plaintext.
   */
  public static byte[] aesGcmDecrypt(byte[] key, byte[] nonce, byte[] aad,
      byte[] ciphertext) throws InvalidAlgorithmParameterException, InvalidKeyException,
      NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
      NoSuchPaddingException {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
        new GCMParameterSpec(128, nonce));
    cipher.updateAAD(aad);
    return cipher.doFinal(ciphertext);
  }

  // Builds a 44-byte fixed header followed by three length-prefixed strings and the metadata words.
  public static byte[] buildSyntheticSource(String attribution, PairResult segment)
      throws IOException {
    // Strings are encoded as ISO-8859-1, so characters outside that set become '?' bytes.
    byte[] sourceName = levelLabel(segment.type, segment.layer).getBytes(StandardCharsets.ISO_8859_1);
    byte[] gnssTime = new byte[0];
    byte[] copyright = attribution.getBytes(StandardCharsets.ISO_8859_1);
    if (sourceName.length > 0xffff || copyright.length > 0xffff) {
      throw new IOException("Synthetic source string is too long");
    }
    int headerSize = 44 + sourceName.length + (sourceName.length < 255 ? 1 : 3)
        + gnssTime.length + (gnssTime.length < 255 ? 1 : 3)
        + copyright.length + (copyright.length < 255 ? 1 : 3)
        + segment.metaEntries.length * 4;
    // total covers the header plus the segment plaintext. It must fit an int, and total - 44 must
    // fit an unsigned 32-bit field.
    long total = (long) headerSize + segment.length;
    if (total > Integer.MAX_VALUE || total - 44 > 0xffff_ffffL) {
      throw new IOException("Synthetic source exceeds decoder limits");
    }
    byte[] result = new byte[headerSize];
    // Fields are little-endian: levels at 0-1, checksum at 2, base level at 4, reserved at 6, tile
    // count at 8, remaining size at 12, its complement at 16, and the header extension size at 20.
    // Bytes 24-25 get the header checksum and 26-43 stay zero.
    result[0] = (byte) segment.minLevel;
    result[1] = (byte) segment.maxLevel;
    putShort(result, 2, segment.checksum);
    putShort(result, 4, segment.baseLevel);
    putShort(result, 6, segment.reserved);
    putUnsignedInt(result, 8, segment.tileCount & 0xffff_ffffL);
    putUnsignedInt(result, 12, total - 44);
    putUnsignedInt(result, 16, (~total) & 0xffff_ffffL);
    putUnsignedInt(result, 20, headerSize - 44);
    int position = 44;
    position = appendLengthPrefixed(position, result, sourceName);
    position = appendLengthPrefixed(position, result, gnssTime);
    position = appendLengthPrefixed(position, result, copyright);
    // Meta entries follow the strings as little-endian 32-bit words; masking keeps negative ints
    // as their unsigned bit pattern.
    for (int metadata : segment.metaEntries) {
      putUnsignedInt(result, position, metadata & 0xffff_ffffL);
      position += 4;
    }
    // Header checksum over the first 44 bytes, excluding the checksum field itself.
    int checksum = 0;
    // The checksum bytes are still zero here and are skipped anyway. Example: a byte sum of 0x1234
    // stores 0xEDCB.
    for (int index = 0; index < 44; index++) {
      if (index != 24 && index != 25) {
        checksum = (checksum + (result[index] & 0xff)) & 0xffff;
      }
    }
    putShort(result, 24, (~checksum) & 0xffff);
    return result;
  }

  /**
   * Returns the next free position. Example: a 300-byte value writes FF 2C 01 and then the bytes,
   * advancing by 303.
   */
  public static int appendLengthPrefixed(int position, byte[] target, byte[] value) {
    if (value.length < 255) {
      target[position++] = (byte) value.length;
    } else {
      target[position++] = (byte) 255;
      putShort(target, position, value.length);
      position += 2;
    }
    System.arraycopy(value, 0, target, position, value.length);
    return position + value.length;
  }

  /**
   * Little-endian; bits above the low 16 are dropped.
   */
  public static void putShort(byte[] target, int offset, int value) {
    target[offset] = (byte) value;
    target[offset + 1] = (byte) (value >>> 8);
  }

  /**
   * Little-endian low 32 bits; higher bits of the long are dropped.
   */
  public static void putUnsignedInt(byte[] target, int offset, long value) {
    target[offset] = (byte) value;
    target[offset + 1] = (byte) (value >>> 8);
    target[offset + 2] = (byte) (value >>> 16);
    target[offset + 3] = (byte) (value >>> 24);
  }

  /**
   * Returns the first level of the type; parseManifest rejects duplicate types, so at most one can
   * match.
   */
  public final synchronized SegmentSource openChart(ChartType type) throws IOException {
    checkOpen();
    for (PayloadBundle level : levels) {
      if (level.header.type == type) {
        return new SegmentSource(this, level, 1);
      }
    }
    throw new IOException("Container does not contain level " + type);
  }

  /**
   * Builds a new read-only list with one info per level, in manifest order.
   */
  public final List infos() {
    ArrayList<PayloadInfo> result = new ArrayList<PayloadInfo>(levels.size());
    for (PayloadBundle level : levels) {
      result.add(level.info);
    }
    return Collections.unmodifiableList(result);
  }

  /**
   * A level reads as level.data followed by the segment plaintext from its chunks. It returns -1
   * at or past logicalSize, 0 for a zero length, and otherwise the count copied, which is shorter
   * than length only at the end. The lock covers the shared file pointer and the access-ordered
   * cache.
   */
  public static int readAt(MapContainer container, PayloadBundle level, long offset, byte[] buffer, int start,
      int length) throws IOException {
    synchronized (container) {
      container.checkOpen();
      FileByteSource.checkRange(offset, buffer, start, length);
      if (length == 0) {
        return 0;
      }
      if (offset >= level.info.logicalSize) {
        return -1;
      }
      int limit = (int) Math.min(length, level.info.logicalSize - offset);
      int copied = 0;
      // Offsets below level.data.length are served from memory; the rest continues from the start
      // of the first chunk.
      if (offset < level.data.length) {
        int local = (int) Math.min(limit, level.data.length - offset);
        System.arraycopy(level.data, (int) offset, buffer, start, local);
        copied += local;
        offset += local;
        start += local;
      }
      while (copied < limit) {
        long tileOffset = offset - level.data.length;
        // Example: with data of 189 bytes and offset 189 + 300000, the read uses relative chunk 1
        // at position 37856.
        int relativeChunk = (int) (tileOffset / 262144L);
        int position = (int) (tileOffset % 262144L);
        int globalChunk = level.header.firstChunk + relativeChunk;
        byte[] plaintext = container.readChunk(globalChunk);
        int available = Math.min(limit - copied, plaintext.length - position);
        // A chunk shorter than the needed position means the layout and the decrypted data
        // disagree, so the container is rejected rather than looping.
        if (available <= 0) {
          container.rejected = true;
          throw new MapIntegrityException("Invalid decrypted chunk range " + globalChunk, null);
        }
        // Bytes are copied out at once because the cached array may be wiped later when it is
        // evicted.
        System.arraycopy(plaintext, position, buffer, start, available);
        copied += available;
        offset += available;
        start += available;
      }
      return limit;
    }
  }

  /**
   * Same scheme as readAt but with no in-memory prefix. The holder's offset is the plaintext
   * length and its length is the first global chunk of the index.
   */
  public static int readMetadata(MapContainer container, SourceHolder source, long offset, byte[] buffer,
      int start, int length) throws IOException {
    synchronized (container) {
      container.checkOpen();
      FileByteSource.checkRange(offset, buffer, start, length);
      if (length == 0) {
        return 0;
      }
      long totalLength = ((TailInfo) source.holder).offset;
      if (offset >= totalLength) {
        return -1;
      }
      int limit = (int) Math.min(length, totalLength - offset);
      int copied = 0;
      while (copied < limit) {
        int relativeChunk = (int) (offset / 262144L);
        int position = (int) (offset % 262144L);
        int globalChunk = ((TailInfo) source.holder).length + relativeChunk;
        byte[] plaintext = container.readChunk(globalChunk);
        int available = Math.min(limit - copied, plaintext.length - position);
        if (available <= 0) {
          container.rejected = true;
          throw new MapIntegrityException("Invalid navigation index chunk range " + globalChunk, null);
        }
        System.arraycopy(plaintext, position, buffer, start, available);
        copied += available;
        offset += available;
        start += available;
      }
      return limit;
    }
  }

  /**
   * Callers must hold the container monitor, because cache.get reorders the access-ordered map and
   * seek and read share the file pointer. The returned array is the cached one; it must not be
   * changed and is wiped on eviction or close.
   */
  public final byte[] readChunk(int index) throws IOException {
    RandomAccessFile file = this.file;
    RouteSegment header = this.header;
    LinkedHashMap cache = this.cache;
    byte[] cached = (byte[]) cache.get(index);
    if (cached != null) {
      return cached;
    }
    // Any out-of-range index, including a negative one, marks the whole container rejected.
    if (index < 0 || index >= chunks.size()) {
      rejected = true;
      throw new MapIntegrityException("Chunk index is out of range: " + index, null);
    }
    RouteLeg chunk = chunks.get(index);
    byte[] ciphertext = new byte[chunk.ciphertextLength];
    byte[] plaintext;
    try {
      // Chunk offsets are relative to the data area; validateLayout ensured that
      // header.chunkOffset plus the offset stays inside the file.
      file.seek(header.chunkOffset + chunk.offset);
      file.readFully(ciphertext);
      plaintext = aesGcmDecrypt(chunkKey, chunkNonce(index, macKey, header.containerId),
          buildChunkAad(header.containerId, digestKey, chunk.level, chunk.chunkInLevel, index,
              chunk.plaintextLength), ciphertext);
    } catch (GeneralSecurityException failure) {
      // A failed tag, or any other crypto failure, rejects the container for good and keeps the
      // cause.
      rejected = true;
      throw new MapIntegrityException("Encrypted map block authentication failed: " + index, failure);
    } finally {
      // The ciphertext buffer is wiped on every path, including a failed read.
      Arrays.fill(ciphertext, (byte) 0);
    }
    // Authentication already covers the length through the AAD; this guards the cache against a
    // plaintext of the wrong size.
    if (plaintext.length != chunk.plaintextLength) {
      Arrays.fill(plaintext, (byte) 0);
      rejected = true;
      throw new MapIntegrityException("Decrypted map block length mismatch: " + index, null);
    }
    cache.put(index, plaintext);
    // Evict least recently used chunks, wiping them first.
    while (cache.size() > cacheLimit) {
      Iterator iterator = cache.entrySet().iterator();
      if (!iterator.hasNext()) {
        break;
      }
      // Iteration starts at the least recently used entry. The chunk just added is the most
      // recent, and cacheLimit is at least 1, so it is never the one removed.
      byte[] evicted = (byte[]) ((Map.Entry) iterator.next()).getValue();
      Arrays.fill(evicted, (byte) 0);
      iterator.remove();
    }
    return plaintext;
  }

  /**
   * Wipes every cached chunk before clearing, so arrays returned earlier read as zeros afterwards.
   */
  public final synchronized void evictAll() throws IOException {
    checkOpen();
    for (Object value : cache.values()) {
      Arrays.fill((byte[]) value, (byte) 0);
    }
    cache.clear();
  }

  /**
   * Closed is reported before rejected. Either state stops every read and evictAll; readChunk
   * itself does not check, so its callers call this first.
   */
  public final void checkOpen() throws IOException {
    if (closed) {
      throw new IOException("Map container is closed");
    }
    if (rejected) {
      throw new MapIntegrityException("Map container was rejected after an integrity failure", null);
    }
  }

  /**
   * Idempotent: a second call returns at once. It wipes cached plaintext and all three keys before
   * closing the file, so even a failed file close leaves no key material.
   */
  @Override
  public final synchronized void close() throws IOException {
    if (closed) {
      return;
    }
    closed = true;
    for (Object value : cache.values()) {
      Arrays.fill((byte[]) value, (byte) 0);
    }
    cache.clear();
    Arrays.fill(chunkKey, (byte) 0);
    Arrays.fill(macKey, (byte) 0);
    Arrays.fill(digestKey, (byte) 0);
    file.close();
  }
}
