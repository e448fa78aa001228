/*
 * Stand-in for Twitter Kit's sign-in button (not served). A tap signs in as the sign-in service
 * would answer: a session with a new token and secret, made for this sign-in, reported to the
 * callback on the main thread. A tap before a callback is set does nothing.
 */
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;

import java.security.SecureRandom;
import java.util.UUID;

public class TwitterLoginButton extends Button {
    private static final SecureRandom RANDOM = new SecureRandom();
    private Callback<TwitterSession> callback;

    public TwitterLoginButton(Context context) {
        super(context);
        setOnClickListener(v -> signIn());
    }

    public Callback<TwitterSession> getCallback() {
        return callback;
    }

    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    private void signIn() {
        Callback<TwitterSession> target = callback;
        if (target == null) {
            return;
        }
        long userId = RANDOM.nextLong() & Long.MAX_VALUE;
        TwitterSession session = new TwitterSession(new TwitterAuthToken(userId + "-" + token(), token()));
        new Handler(Looper.getMainLooper()).post(() -> target.success(new Result<>(session)));
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
