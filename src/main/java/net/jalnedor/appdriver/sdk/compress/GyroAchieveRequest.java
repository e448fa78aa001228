package net.jalnedor.appdriver.sdk.compress;

/**
 * The install report for the Gyro side (mode bit 2), queued by SetupTask.
 */
public final class GyroAchieveRequest extends ReportRequest
{
    public GyroAchieveRequest()
    {
        super(RequestType.GYRO_ACHIEVE_T, "t", "advertisement", "install");
    }
}
