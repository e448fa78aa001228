/*
 * Checked error for SDK setup and request building; the no-argument form has no message.
 */
package net.jalnedor.appdriver.sdk.compress;

public final class SdkException extends Exception
{
    public SdkException(String message)
    {
        super(message);
    }

    public SdkException()
    {
    }
}
