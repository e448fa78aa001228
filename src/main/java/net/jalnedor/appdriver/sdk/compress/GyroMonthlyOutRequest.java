package net.jalnedor.appdriver.sdk.compress;

/**
 * Monthly subscription end on the Gyro side.
 */
public final class GyroMonthlyOutRequest extends ReportRequest
{
    public GyroMonthlyOutRequest()
    {
        super(RequestType.GYRO_MONTHLY_OUT_Z, "z");
    }

    public GyroMonthlyOutRequest(String advertisement)
    {
        super(RequestType.GYRO_MONTHLY_OUT_Z, "z", "advertisement", advertisement);
    }
}
