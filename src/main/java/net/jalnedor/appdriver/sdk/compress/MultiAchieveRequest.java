package net.jalnedor.appdriver.sdk.compress;

/**
 * Achieve report for the advertisement and click id stored from the launch URI.
 */
public final class MultiAchieveRequest extends ReportRequest
{
    public MultiAchieveRequest()
    {
        super(RequestType.APPDRIVER_MULTIACHIEVE_A, "a");
    }

    public MultiAchieveRequest(String advertisement, String clickId)
    {
        super(RequestType.APPDRIVER_MULTIACHIEVE_A, "a", "advertisement", advertisement, "click_id", clickId);
    }
}
