package net.jalnedor.appdriver.sdk.compress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import net.jalnedor.appdriver.server.RewardApiServer;
import net.jalnedor.appdriver.server.RewardApiServer.Answer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The reward SDK's signed request URL and its retry queue, against the stand-in API. */
@RunWith(RobolectricTestRunner.class)
public class RewardRequestTest {

    private RewardApiServer server;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        server = new RewardApiServer(0);
        server.site(7, "key");
        System.setProperty(AbstractRequest.BASE_URL_PROPERTY, server.baseUrl());
        ctx = RuntimeEnvironment.getApplication();
        setUpSettings(0, 0);
    }

    private void setUpSettings(int env, int mode) throws Exception {
        Field instance = SdkSettings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        SdkSettings.init(ctx, 7, "key", mode, env);
    }

    @After
    public void tearDown() {
        System.clearProperty(AbstractRequest.BASE_URL_PROPERTY);
        server.close();
    }

    private static String sha256(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void urlIsBaseVersionSiteActionAndQuerySignedOverSortedValuesAndSiteKey() throws Exception {
        String url = new AchieveRequest("level").getUrl(ctx);
        String prefix = server.baseUrl() + "3.2.7a?";
        assertTrue(url, url.startsWith(prefix));
        SortedMap<String, String> values = new TreeMap<>();
        String digest = null;
        for (String pair : url.substring(prefix.length()).split("&")) {
            String[] kv = pair.split("=", 2);
            String value = URLDecoder.decode(kv[1], "UTF-8");
            if (kv[0].equals("digest")) {
                digest = value;
            } else {
                values.put(kv[0], value);
            }
        }
        assertEquals("level", values.get("advertisement"));
        assertEquals("6.1.0", values.get("sdk"));
        assertEquals(sha256(String.join(";", values.values()) + ";key"), digest);

        System.clearProperty(AbstractRequest.BASE_URL_PROPERTY);
        assertTrue(new AchieveRequest().getUrl(ctx).startsWith("https://reward-api.example/3.2.7a?"));
        setUpSettings(1, 0);
        assertTrue(new AchieveRequest().getUrl(ctx).startsWith("https://sandbox.reward-api.example/3.2.7a?"));
    }

    @Test
    public void successIsSentOnceAndACompletedAchieveIsNotSentAgain() {
        RetryQueue queue = new RetryQueue(ctx, Arrays.asList(new AchieveRequest("level")));
        queue.run();
        assertTrue(queue.requestQueue.isEmpty());
        new RetryQueue(ctx, Arrays.asList(new AchieveRequest("level"))).run();
        assertEquals(1, server.requests().size());
        assertNull(new PrefStore(ctx).restoreQueue());
    }

    @Test
    public void retryGoesToTheTailFiveTimesThenTheRequestIsDropped() {
        for (int i = 0; i < 12; i++) {
            server.answer(new Answer(500, null, null));
        }
        new RetryQueue(ctx, Arrays.asList(new AchieveRequest("level"), new GyroMonthlyInRequest("m"))).run();
        List<String> sent = server.requests();
        assertEquals(12, sent.size());
        for (int i = 0; i < 12; i++) {
            assertTrue(sent.get(i), sent.get(i).startsWith(i % 2 == 0 ? "/3.2.7a?" : "/3.2.7t?"));
        }
        assertNull(new PrefStore(ctx).restoreQueue());
    }

    @Test
    public void failureSavesTheQueueAndRestoreSendsTheSameRequests() throws Exception {
        server.answer(new Answer(204, null, null));
        AbstractRequest first = new AchieveRequest("level");
        AbstractRequest second = new GyroPayRequest("good", "order", 1.5f, 2, "JPY");
        new RetryQueue(ctx, Arrays.asList(first, second)).run();
        assertEquals(1, server.requests().size());

        List restored = new PrefStore(ctx).restoreQueue();
        assertEquals(2, restored.size());
        assertEquals(first.getUrl(ctx), ((AbstractRequest) restored.get(0)).getUrl(ctx));
        assertEquals(second.getUrl(ctx), ((AbstractRequest) restored.get(1)).getUrl(ctx));
        assertNull(new PrefStore(ctx).restoreQueue());

        new RetryQueue(ctx, restored).run();
        assertEquals(3, server.requests().size());
        assertEquals(server.requests().get(0), server.requests().get(1));
    }

    @Test
    public void a401FromTheSwitchTurnsItOffAndThenNothingIsSent() throws Exception {
        server.switchOff(7);
        SdkSettings settings = SdkSettings.getInstance(ctx);
        settings.runSuperSwitch();
        assertFalse(settings.isSuperSwitchOn());
        settings.runSuperSwitch();
        new RetryQueue(ctx, Arrays.asList(new AchieveRequest("level"))).run();
        assertEquals(1, server.requests().size());
    }

    @Test
    public void aRedirectIsHandedToTheNextRequestsAndOpenedInTheBrowserAfterTheQueue() throws Exception {
        setUpSettings(0, 1); // mode 1: reports carry the deep link (manifest meta-data) as refresh
        new RetryQueue(ctx, Arrays.asList(new AchieveRequest("level"), new PayRequest("gem", "o1", 1f, 1, "JPY"))).run();
        String location = server.baseUrl() + "bounce?to=" + URLEncoder.encode("0;URL=syrara://appdriver/", "UTF-8");
        // the redirected achieve is not recorded; the pay after it carries the redirect
        assertEquals(1, server.reports().size());
        assertEquals("0;URL=" + location, server.reports().get(0).get("refresh"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(location, shadowOf((Application) ctx).getNextStartedActivity().getDataString());
    }

    @Test
    public void retryAfterOpensTheRefundWindowInWhichAchievesAreNotSent() {
        server.hold(7, 3600);
        new RetryQueue(ctx, Arrays.asList(new AchieveRequest("level"))).run();
        new RetryQueue(ctx, Arrays.asList(new AchieveRequest("other"))).run();
        assertEquals(1, server.requests().size());
        assertTrue(server.reports().isEmpty());
    }

    @Test
    public void storedStateThatCannotBeReadIsSkipped() throws Exception {
        PrefStore store = new PrefStore(ctx);
        store.putString("ACHIEVE_COMPLETED", "{}");
        store.putString("QUEUE_REQ", "[{\"type\":\"NO_SUCH_TYPE\",\"params\":{}},"
                + new GyroMonthlyInRequest("m").toJson() + "]");
        assertEquals(1, store.restoreQueue().size());
        assertNull(store.restoreQueue());
        new RetryQueue(ctx, Arrays.asList(new AchieveRequest("level"))).run();
        assertEquals(1, server.requests().size());
        store.putString("ACHIEVE_COMPLETED", "{\"list_req_completed\":[{\"type\":\"NO_SUCH_TYPE\",\"params\":{}}]}");
        new RetryQueue(ctx, Arrays.asList(new AchieveRequest("other"))).run();
        assertEquals(2, server.requests().size());
    }
}
