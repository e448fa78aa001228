package net.jalnedor.appdriver.sdk.compress;

/**
 * What became of a sent request (see AbstractRequest.parseResponse and handleResult).
 */
public enum ResponseStatus
{
    Success,
    /** Send again later, at the tail of the queue. */
    Retry,
    /** Stop: the queue is saved for the next run. */
    Failure,
    /** Sent; open the returned location once the queue is done. */
    Redirect,
    /** Not sent: already done or inside the refund window. */
    Canceled
}
