package net.jalnedor.appdriver.sdk.compress;

/**
 * The purchase report for the Gyro side (mode bit 2).
 */
public final class GyroPayRequest extends PayRequest
{
    public GyroPayRequest()
    {
        super(RequestType.GYRO_PAY_T, null, null, 0f, 0, null);
    }

    public GyroPayRequest(String goodId, String orderId, float price, int count, String currency)
    {
        super(RequestType.GYRO_PAY_T, goodId, orderId, price, count, currency);
    }
}
