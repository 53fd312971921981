/*
 * Pairs a verified header with its payload bytes and derives a PayloadInfo summary from the header
 * fields.
 */
package license;

public final class PayloadBundle {

    public final PairResult header;
    public final PayloadInfo info;
    public final byte[] data;

    public PayloadBundle(final PairResult verifiedHeader, final byte[] payload) {
        header = verifiedHeader;
        data = payload;
        // The header's baseLevel becomes the info's version and its length becomes bodySize. The
        // logical size is the payload byte count plus the header length, widened to long first so
        // the sum cannot overflow int; for example, 1000 payload bytes and a length of 24 give
        // 1024.
        info = new PayloadInfo(
            verifiedHeader.type,
            verifiedHeader.layer,
            verifiedHeader.baseLevel,
            verifiedHeader.length,
            (long) payload.length + verifiedHeader.length,
            verifiedHeader.chunkCount
        );
    }

}
