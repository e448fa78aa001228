package jp.lorlevik.fluctsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LorlevikRewardedVideoTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> events = new ArrayList<>();

    private LorlevikRewardedVideo video(String unitId, LorlevikRewardedVideoSettings settings) {
        return listened("group", unitId, activity, settings, events);
    }

    /** A video of the core whose listener writes each callback's name into events. */
    public static LorlevikRewardedVideo listened(String groupId, String unitId, Activity activity,
            LorlevikRewardedVideoSettings settings, final List<String> events) {
        LorlevikRewardedVideo video = LorlevikRewardedVideo.getInstance(groupId, unitId, activity, settings);
        video.setListener(new LorlevikRewardedVideo.Listener() {
            public void onLoaded(String g, String u) { events.add("loaded"); }
            public void onFailedToLoad(String g, String u, LorlevikErrorCode code) { events.add("failedToLoad " + code); }
            public void onFailedToPlay(String g, String u, LorlevikErrorCode code) { events.add("failedToPlay " + code); }
            public void onOpened(String g, String u) { events.add("opened"); }
            public void onStarted(String g, String u) { events.add("started"); }
            public void onShouldReward(String g, String u) { events.add("reward"); }
            public void onClosed(String g, String u) { events.add("closed"); }
        });
        return video;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As the app sets it up: all four networks on; the first adapter to load is shown. */
    @Test
    public void relaysLoadShowRewardAndClose() {
        LorlevikRewardedVideo video = video("101", new LorlevikRewardedVideoSettings.Builder()
                .appLovinActiveStatus(true).unityAdsActiveStatus(true)
                .maioActiveStatus(true).nendActiveStatus(true).build());
        video.loadAd();
        idle();
        assertEquals(Arrays.asList("loaded"), events);
        assertTrue(video.isAdLoaded());

        video.show();
        idle();
        assertEquals(Arrays.asList("loaded", "opened", "started", "reward", "closed"), events);
        assertFalse(video.isAdLoaded());
    }

    @Test
    public void reportsFailures() {
        LorlevikRewardedVideoSettings.Builder allOff = new LorlevikRewardedVideoSettings.Builder()
                .appLovinActiveStatus(false).unityAdsActiveStatus(false)
                .maioActiveStatus(false).nendActiveStatus(false);
        LorlevikRewardedVideo none = video("201", allOff.build());
        none.show();
        none.loadAd();
        // nend needs a numeric spot id: its adapter cannot be made for this unit
        video("nend-unit", allOff.nendActiveStatus(true).build()).loadAd();
        idle();
        assertEquals(Arrays.asList("failedToPlay VIDEO_PLAY_FAILED", "failedToLoad NO_ADS",
                "failedToLoad LOAD_FAILED"), events);
    }
}
