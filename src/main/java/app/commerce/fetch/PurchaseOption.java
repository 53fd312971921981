package app.commerce.fetch;

/** One offer of the store catalog; rank is the subscription length in months. */
public final class PurchaseOption {
    public final String id;
    public final String productCode;
    public final String title;
    public final String productType;
    public final int rank;
    public final long priceKopecks;

    public PurchaseOption(String id, String productCode, String title, String productType, int rank,
            long priceKopecks) {
        this.id = id;
        this.productCode = productCode;
        this.title = title;
        this.productType = productType;
        this.rank = rank;
        this.priceKopecks = priceKopecks;
    }
}
