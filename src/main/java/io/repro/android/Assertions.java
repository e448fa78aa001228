package io.repro.android;

import android.os.Build;

public class Assertions {

    /**
     * Logs the specified error and throws an AssertionError when assertions are enabled.
     */
    static public void reportError(String err) {
        Logger.logAssertion(err);
        // When assertions are disabled, the error is only logged and execution continues.
        if (ReproConfig.endpoints.isShouldCrashOnSoftAssertionFailed()) {
            throw new AssertionError(err);
        }
    }

    /**
     * Logs the specified error with its cause and throws an AssertionError when assertions are enabled.
     */
    static public void reportErrorWithCause(String err, Throwable t) {
        Logger.logAssertionWithError(err, t);
        if (ReproConfig.endpoints.isShouldCrashOnSoftAssertionFailed()) {
            // AssertionError(String, Throwable) exists only from KITKAT onward, so older versions
            // fold the cause's message into the text instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                throw new AssertionError(err, t);

            } else {
                throw new AssertionError(err + ":\n" + t.getLocalizedMessage());
            }
        }
    }
}
