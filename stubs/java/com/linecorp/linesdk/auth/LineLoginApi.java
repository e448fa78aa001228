/*
 * Stand-in for the LINE SDK's sign-in (not served). getLoginIntent opens the stand-in's sign-in
 * activity (LineAuthenticationActivity), which answers as the sign-in service would: RESULT_OK
 * with a new access token (32 hex), made for this sign-in. getAccessToken reads that answer.
 */
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

public final class LineLoginApi {
    static final String EXTRA_CHANNEL_ID = "channel_id";
    static final String EXTRA_ACCESS_TOKEN = "access_token";

    private LineLoginApi() {
    }

    public static Intent getLoginIntent(Context context, String channelId) {
        return new Intent(context, LineAuthenticationActivity.class).putExtra(EXTRA_CHANNEL_ID, channelId);
    }

    /** The access token of a sign-in's answer; fails for a cancelled or empty answer. */
    public static String getAccessToken(Intent data) {
        String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
        if (token == null || token.isEmpty()) {
            throw new IllegalStateException("LINE sign-in cancelled or failed");
        }
        return token;
    }
}
