/*
 * The app's start command (README "Start the app"): under Robolectric, SKMApp (the manifest's
 * application) is created, the host setting is pointed at the stand-in API server, the launcher
 * SplashScreenActivity runs, and MainActivity (as the splash starts it) runs its start chain until
 * the home pager and the bottom navigation show with the splash overlay gone. Robolectric's WebView
 * loads no page, so it does the host's part: once the first home page is requested, that page's
 * WebViewClient hears it finished (onPageFinished), as on a device, which removes the overlay.
 * Prints the screen's visible texts and writes target/start/home.png.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * A JUnit class whose name surefire's *Test pattern leaves out, so `mvn test` does not run it.
 * Its static helpers drive the same start for the app's tests.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.amoad.server.AdServer;
import com.google.gson.JsonElement;

import io.repro.android.server.ReproConfigServer;
import io.repro.android.server.StorageServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import jp.co.cyrevel.man.ga.MainActivity;
import jp.co.cyrevel.man.ga.R;
import jp.co.cyrevel.man.ga.SplashScreenActivity;
import jp.co.cyrevel.man.ga.view.BaseWebViewFragment;
import jp.lorlevik.adsource.LorlevikAdSource;

import me.syrara.app.support.SP_KEY;

import net.jalnedor.appdriver.server.RewardApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /** Port of the analytics config server that src/main/assets/repro.config.json names. */
    static final int REPRO_CONFIG_PORT = 18482;
    /** Port of the storage that src/main/assets/repro.config.json's aws.s3URL names. */
    static final int STORAGE_PORT = 18483;
    /** Port of the app's lorlevik_ad_source. */
    static final int LORLEVIK_PORT = 18481;

    @Test
    public void start() throws Exception {
        ApiServer api = ApiServer.start();
        ReproConfigServer config = orNull(() -> new ReproConfigServer(REPRO_CONFIG_PORT), "analytics config server");
        StorageServer storage = orNull(() -> new StorageServer(STORAGE_PORT), "analytics storage stand-in");
        if (storage != null) System.out.println("analytics storage stand-in: " + storage.url());
        LorlevikAdSource lorlevik = orNull(() -> LorlevikAdSource.start(LORLEVIK_PORT), "Lorlevik ad source");
        try (AdServer amoad = new AdServer(0); RewardApiServer reward = new RewardApiServer(0)) {
            System.setProperty("com.amoad.adServerUrl", amoad.url());
            System.setProperty("net.jalnedor.appdriver.baseUrl", reward.baseUrl());
            readyZones();
            System.out.println("stand-in API server: " + api.baseUrl());

            MainActivity main = runToHome(api);

            List<String> texts = new ArrayList<>();
            visibleTexts(main.getWindow().getDecorView(), texts);
            System.out.println("visible texts: " + texts);
            String uid = SP_KEY.INSTANCE.get(SP_KEY.UID, "");
            Accounts.Account account = api.accounts().byUid(uid);
            System.out.println("device account: uid " + uid + ", device info sent: "
                    + (account == null ? "none" : account.deviceInfo.keySet()));
            if (config != null) {
                System.out.println("analytics config requests: " + config.requests().size());
            }
            File png = writePng(main, new File("target/start/home.png"));
            System.out.println("screen: " + png.getAbsolutePath());
        } finally {
            api.stop();
            if (config != null) config.close();
            if (storage != null) storage.close();
            if (lorlevik != null) lorlevik.stop();
        }
    }

    /** Launches the app ([launch]) and waits for the home screen ([toHome]). */
    public static MainActivity runToHome(ApiServer api) throws Exception {
        return toHome(launch(api));
    }

    /**
     * Once the start chain has requested the first home page, reports it finished through its
     * WebViewClient, as a device's WebView would, then waits for the home screen.
     */
    public static MainActivity toHome(MainActivity main) throws Exception {
        WebView page = waitFor(() -> homePage(main), "the first home page to be requested");
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        waitFor(() -> homeShown(main) ? main : null, "the home pager");
        return main;
    }

    /** The first home tab's WebView once its page has been requested, else null. */
    public static WebView homePage(Activity activity) {
        ViewPager pager = activity.findViewById(R.id.viewPager);
        if (pager == null || pager.getAdapter() == null) return null;
        BaseWebViewFragment home = (BaseWebViewFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(0);
        if (home.getView() == null) return null;
        WebView web = (WebView) home.getWebView().getView();
        return shadowOf(web).getLastLoadedUrl() == null ? null : web;
    }

    /**
     * Points the app at [api], grants the manifest's permissions as a user would, launches
     * SplashScreenActivity, then the MainActivity it starts (its start chain running).
     */
    public static MainActivity launch(ApiServer api) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String host = api.baseUrl().replaceFirst("^http://", "").replaceFirst("/$", "");
        SP_KEY.INSTANCE.set(SP_KEY.SCHEME, "http://");
        SP_KEY.INSTANCE.set(SP_KEY.HOST, host);
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = waitFor(() -> shadowOf(splash).getNextStartedActivity(), "the splash to start MainActivity");
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** The home pager has its pages, the navigation shows, and nothing but these two is left. */
    public static boolean homeShown(Activity activity) {
        ViewPager pager = activity.findViewById(R.id.viewPager);
        View navigation = activity.findViewById(R.id.bottomNavigationView);
        return pager != null && pager.getAdapter() != null && pager.getAdapter().getCount() > 0
                && navigation.getVisibility() == View.VISIBLE
                && ((ViewGroup) pager.getParent()).getChildCount() == 2;
    }

    /** The texts of the shown TextViews under [view], in drawing order. */
    public static void visibleTexts(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                visibleTexts(group.getChildAt(i), out);
            }
        }
    }

    /** Idles the main looper until [condition] gives a value (30 s at most). */
    public static <T> T waitFor(Callable<T> condition, String what) throws Exception {
        return waitFor(condition, what, 30_000);
    }

    /** Idles the main looper until [condition] gives a value ([timeoutMs] at most). */
    public static <T> T waitFor(Callable<T> condition, String what, long timeoutMs) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null) return value;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static File writePng(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    /**
     * The maio zones and Unity Ads placements of the ad inventory, which their stand-ins announce
     * as ready: maio's own ids, and the rewarded-video core's unit ids, which it hands to both.
     */
    static void readyZones() throws IOException {
        List<String> zones = new ArrayList<>();
        List<String> units = new ArrayList<>();
        for (JsonElement e : ApiServer.read(ApiServer.dataDir(), "ad_inventory.json").getAsJsonObject().getAsJsonArray("ad_inventory")) {
            String sdk = e.getAsJsonObject().get("sdk").getAsString();
            String id = e.getAsJsonObject().get("id").getAsString();
            if (sdk.equals("maio")) zones.add(id);
            if (sdk.equals("lorlevik")) units.add(id.substring(id.indexOf('|') + 1));
        }
        zones.addAll(units);
        System.setProperty("jp.maio.sdk.android.zones", String.join(",", zones));
        System.setProperty("com.unity3d.ads.placements", String.join(",", units));
    }

    /** A fixed-port stand-in that is already taken (another run) is left out, with a note. */
    private static <T> T orNull(Callable<T> start, String name) {
        try {
            return start.call();
        } catch (Exception e) {
            System.out.println(name + " not started: " + e);
            return null;
        }
    }
}
