package app.userdata;

/**
 * Every array argument is cloned on entry, so later changes to the caller's arrays do not show
 * here. A null array argument throws NullPointerException.
 */
public final class ContainerHeader {
    public final int version;
    public final long createdAt;
    public final byte[] data;
    public final int width;
    public final int height;
    public final byte[] mask;
    public final byte[] hash;
    public final byte[] salt;
    public final int count;
    public final byte[] keyA;
    public final byte[] keyB;
    public final byte[] iv;
    public final long expiresAt;
    public final byte[] checksum;

    public ContainerHeader(int version, long createdAt, byte[] data, int width, int height, byte[] mask, byte[] hash, byte[] salt, int count, byte[] keyA, byte[] keyB, byte[] iv, long expiresAt, byte[] checksum) {
        this.version = version;
        this.createdAt = createdAt;
        this.data = data.clone();
        this.width = width;
        this.height = height;
        this.mask = mask.clone();
        this.hash = hash.clone();
        this.salt = salt.clone();
        this.count = count;
        this.keyA = keyA.clone();
        this.keyB = keyB.clone();
        this.iv = iv.clone();
        this.expiresAt = expiresAt;
        this.checksum = checksum.clone();
    }
}
