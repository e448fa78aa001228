package jp.lorlevik.fluctsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.lorlevik.adsource.LorlevikAdSource;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LorlevikAdBannerConfigTest {
    private LorlevikAdSource source;

    @Before
    public void setUp() throws Exception {
        source = LorlevikAdSource.start(0);
        System.setProperty(AdLoader.AD_SOURCE_PROPERTY, source.url());
    }

    @After
    public void tearDown() {
        System.clearProperty(AdLoader.AD_SOURCE_PROPERTY);
        source.stop();
    }

    private String prepare(String mediaId) throws InterruptedException {
        final BlockingQueue<String> result = new ArrayBlockingQueue<>(1);
        LorlevikAdBanner.prepareConfig(RuntimeEnvironment.getApplication(), mediaId,
                new LorlevikAdBanner.LoadCallbacks() {
                    public void onLoaded() { result.add("loaded"); }
                    public void onError(LorlevikAdBanner.Error error) { result.add(error.getType().name()); }
                });
        return result.poll(10, TimeUnit.SECONDS);
    }

    /** The config prefetch fills the cache from the ad source; no media id is an invalid request. */
    @Test
    public void prefetchesFromTheAdSource() throws Exception {
        assertEquals("loaded", prepare("media-1"));
        AdResponse response = AdManager.getInstance().getAdResponse("media-1");
        assertTrue(response.getContent().getHtml().contains("ad media-1"));
        assertEquals(30, response.getRefreshInterval());
        assertEquals(4, response.getTransitions().get(0).getType());

        assertEquals("InvalidRequest", prepare(""));
    }
}
