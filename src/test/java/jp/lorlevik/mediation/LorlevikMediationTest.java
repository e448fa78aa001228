package jp.lorlevik.mediation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.unity3d.ads.UnityAds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.lorlevik.fluctsdk.LorlevikRewardedVideo;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoTest;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;
import jp.maio.sdk.android.FailNotificationReason;
import jp.maio.sdk.android.MaioAds;
import jp.maio.sdk.android.MaioAdsListenerInterface;
import jp.maio.sdk.android.TestMaio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The maio and Unity Ads adapters under the rewarded-video core: first load, reward rules, errors. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LorlevikMediationTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> events = new ArrayList<>();
    private final LorlevikRewardedVideoSettings.Builder none = new LorlevikRewardedVideoSettings.Builder()
            .appLovinActiveStatus(false).unityAdsActiveStatus(false)
            .maioActiveStatus(false).nendActiveStatus(false);

    @Before
    public void freshSdks() {
        // each test starts with the SDKs not yet initialised and nothing shown
        ReflectionHelpers.setStaticField(UnityAds.class, "sGameId", null);
        ReflectionHelpers.setField(LorlevikRewardedVideoUnityAdsManager.getInstance(), "mCurrentPlacementId", null);
        ReflectionHelpers.setField(LorlevikRewardedVideoMaioManager.getInstance(), "mIsInitialized", false);
    }

    @After
    public void reset() {
        TestMaio.setSkip(false);
        System.clearProperty("jp.maio.sdk.android.zones");
        System.clearProperty("com.unity3d.ads.placements");
    }

    private LorlevikRewardedVideo video(String groupId, String unitId, LorlevikRewardedVideoSettings settings) {
        return LorlevikRewardedVideoTest.listened(groupId, unitId, activity, settings, events);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first load only initialises the SDK; the unit loads when the SDK announces it ready. */
    @Test
    public void firstLoadIsAnsweredByTheReadyAnnouncement() {
        System.setProperty("jp.maio.sdk.android.zones", "zone-1");
        System.setProperty("com.unity3d.ads.placements", "placement-1");
        video("3000", "zone-1", none.maioActiveStatus(true).build()).loadAd();
        idle();
        video("3000", "placement-1", none.maioActiveStatus(false).unityAdsActiveStatus(true).build()).loadAd();
        idle();
        assertEquals(Arrays.asList("loaded", "loaded"), events);
    }

    /** A skipped video is opened and closed without a reward. */
    @Test
    public void skippedVideoEarnsNoReward() {
        System.setProperty("jp.maio.sdk.android.zones", "zone-2");
        LorlevikRewardedVideo video = video("3000", "zone-2", none.maioActiveStatus(true).build());
        video.loadAd();
        idle();
        TestMaio.setSkip(true);
        video.show();
        idle();
        assertEquals(Arrays.asList("loaded", "opened", "started", "closed"), events);
    }

    /** The app sets its own maio listener for its shows; a mediated show still gets its events. */
    @Test
    public void mediatedMaioShowGetsItsEventsAfterTheAppSwappedTheListener() {
        System.setProperty("jp.maio.sdk.android.zones", "zone-3");
        LorlevikRewardedVideo video = video("3000", "zone-3", none.maioActiveStatus(true).build());
        video.loadAd();
        idle();
        List<String> app = new ArrayList<>();
        MaioAds.setMaioAdsListener(new MaioAdsListenerInterface() {
            public void onInitialized() {}
            public void onChangedCanShow(String zoneId, boolean canShow) {}
            public void onOpenAd(String zoneId) {}
            public void onStartedAd(String zoneId) {}
            public void onFinishedAd(int playtime, boolean skipped, int duration, String zoneId) { app.add(zoneId); }
            public void onClickedAd(String zoneId) {}
            public void onClosedAd(String zoneId) {}
            public void onFailed(FailNotificationReason reason, String zoneId) {}
        });
        video.show();
        idle();
        assertEquals(Arrays.asList("loaded", "opened", "started", "reward", "closed"), events);
        assertEquals(0, app.size());
    }

    /** A Unity error before any show (here an invalid game id at init) fails the load. */
    @Test
    public void unityErrorBeforeShowFailsTheLoad() {
        video("not-a-game", "placement-2", none.unityAdsActiveStatus(true).build()).loadAd();
        idle();
        assertEquals(Arrays.asList("failedToLoad LOAD_FAILED"), events);
    }
}
