package net.jalnedor.appdriver.sdk.compress;

/**
 * Monthly subscription start on the Gyro side.
 */
public final class GyroMonthlyInRequest extends ReportRequest
{
    public GyroMonthlyInRequest()
    {
        super(RequestType.GYRO_MONTHLY_IN_T, "t");
    }

    public GyroMonthlyInRequest(String advertisement)
    {
        super(RequestType.GYRO_MONTHLY_IN_T, "t", "advertisement", advertisement);
    }
}
