package net.jalnedor.appdriver.sdk.compress;

/**
 * In-app purchase report: good, order, price, count and currency.
 */
public class PayRequest extends ReportRequest
{
    public PayRequest()
    {
        super(RequestType.APPDRIVER_PAY_T, "t");
    }

    public PayRequest(String goodId, String orderId, float price, int count, String currency)
    {
        this(RequestType.APPDRIVER_PAY_T, goodId, orderId, price, count, currency);
    }

    PayRequest(RequestType type, String goodId, String orderId, float price, int count, String currency)
    {
        super(type, "t", "advertisement", goodId, "requirement", orderId,
                "price", String.valueOf(price), "count", String.valueOf(count), "currency", currency);
    }
}
