/*
 * Holds a key, a version and a payload; the flags argument is not stored.
 */
package license;

public final class KeyBlob {
  public final byte[] key;
  public final int version;
  public final byte[] payload;

  public KeyBlob(byte[] key, int version, int flags, byte[] payload) {
    this.key = key;
    this.version = version;
    this.payload = payload;
  }
}
