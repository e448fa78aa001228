/*
 * Stand-in for the LINE SDK's sign-in screen (not served): signs in at once, answering RESULT_OK
 * with a new access token for the channel it was opened for (none: RESULT_CANCELED).
 */
package com.linecorp.linesdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class LineAuthenticationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String channel = getIntent().getStringExtra(LineLoginApi.EXTRA_CHANNEL_ID);
        if (channel == null || channel.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(LineLoginApi.EXTRA_ACCESS_TOKEN,
                    UUID.randomUUID().toString().replace("-", "")));
        }
        finish();
    }
}
