/*
 * A plain value holder for a container header: fourteen final fields, all set once by the
 * constructor, which copies each byte array it receives.
 */
package app.userdata;

public final class ContainerHeader {
    public final int payloadEncoding;
    public final long createdAtMillis;
    public final byte[] headerNonce;
    public final int kdfId;
    public final int iterations;
    public final byte[] passwordSalt;
    public final byte[] wrapNonce;
    public final byte[] wrappedKey;
    public final int recoveryKdfId;
    public final byte[] recoveryKeyId;
    public final byte[] recoveryWrappedKey;
    public final byte[] payloadNonce;
    public final long payloadLength;
    public final byte[] payloadSha256;

    /**
     * Each array argument is cloned, so later changes to the caller's arrays don't reach this
     * header. A null array argument throws NullPointerException at its clone call. The public
     * array fields themselves are handed to readers as they are.
     */
    public ContainerHeader(int payloadEncoding, long createdAtMillis, byte[] headerNonce, int kdfId, int iterations, byte[] passwordSalt, byte[] wrapNonce, byte[] wrappedKey, int recoveryKdfId, byte[] recoveryKeyId, byte[] recoveryWrappedKey, byte[] payloadNonce, long payloadLength, byte[] payloadSha256) {
        this.payloadEncoding = payloadEncoding;
        this.createdAtMillis = createdAtMillis;
        this.headerNonce = headerNonce.clone();
        this.kdfId = kdfId;
        this.iterations = iterations;
        this.passwordSalt = passwordSalt.clone();
        this.wrapNonce = wrapNonce.clone();
        this.wrappedKey = wrappedKey.clone();
        this.recoveryKdfId = recoveryKdfId;
        this.recoveryKeyId = recoveryKeyId.clone();
        this.recoveryWrappedKey = recoveryWrappedKey.clone();
        this.payloadNonce = payloadNonce.clone();
        this.payloadLength = payloadLength;
        this.payloadSha256 = payloadSha256.clone();
    }
}
