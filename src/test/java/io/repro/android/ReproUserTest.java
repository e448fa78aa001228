package io.repro.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import io.repro.android.server.ReproConfigServer;
import io.repro.android.user.UserProfileGender;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The user as the app sets it, in the session file; what was set before the user id carries
 * over to the user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "io.repro.android")
public class ReproUserTest {

    @Test
    public void userIdProfileAndPushIdAreArchivedWithTheSession() throws Exception {
        try (ReproConfigServer server = new ReproConfigServer(0)) {
            ReproRun run = new ReproRun(server);
            ActivityController<Activity> activity = run.foreground();

            Repro.setStringUserProfile("ストアレビュー状態", "レビュー完了");
            Repro.setUserID("user-42");
            Repro.setUserGender(UserProfileGender.FEMALE);
            Repro.setUserEmailAddress("reader@example.com");
            Repro.setStringUserProfile("plan", "monthly");
            Repro.setPushRegistrationID("push-token-1");
            assertEquals("user-42", Repro.getUserID());

            JSONObject session = run.background(activity);
            JSONObject clip = session.getJSONObject("clip");
            assertEquals("user-42", clip.getString("user_annotation"));
            assertEquals("push-token-1", clip.getString("push_token"));
            JSONObject user = session.getJSONObject("user");
            assertEquals("レビュー完了", user.getJSONObject("ストアレビュー状態").getString("value"));
            assertEquals("monthly", user.getJSONObject("plan").getString("value"));
            assertEquals("female", user.getJSONObject("___repro___gender").getString("value"));
            assertEquals("reader@example.com", user.getJSONObject("___repro___email_address").getString("value"));
        }
    }
}
