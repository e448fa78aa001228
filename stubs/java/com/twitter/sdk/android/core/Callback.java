/*
 * Stand-in for Twitter Kit (not served): the callback of a sign-in, as TwitterLoginButton reports
 * it.
 */
package com.twitter.sdk.android.core;

public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
