package app.commerce.fetch;

/** An order as the server reports it; paymentUrl is null until a payment page exists. */
public final class PaymentOrder {
    public final String orderId;
    public final String status;
    public final String paymentUrl;

    public PaymentOrder(String orderId, String status, String paymentUrl) {
        this.orderId = orderId;
        this.status = status;
        this.paymentUrl = paymentUrl;
    }
}
