package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import io.repro.android.server.ReproConfigServer;
import io.repro.android.tracking.AddPaymentInfoProperties;
import io.repro.android.tracking.AddToCartProperties;
import io.repro.android.tracking.AddToWishlistProperties;
import io.repro.android.tracking.CompleteRegistrationProperties;
import io.repro.android.tracking.InitiateCheckoutProperties;
import io.repro.android.tracking.LeadProperties;
import io.repro.android.tracking.PurchaseProperties;
import io.repro.android.tracking.SearchProperties;
import io.repro.android.tracking.ShareProperties;
import io.repro.android.tracking.ViewContentProperties;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Events as the app tracks them, in the session file; invalid ones (the validation rules)
 * dropped with a log line.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "io.repro.android")
public class ReproEventsTest {

    @Test
    public void validEventsAreArchivedWithTheSessionAndInvalidOnesLogged() throws Exception {
        try (ReproConfigServer server = new ReproConfigServer(0)) {
            ReproRun run = new ReproRun(server);
            ActivityController<Activity> activity = run.foreground();

            Repro.track("【画面】検索");
            Repro.track("【タップ】タグ検索", Collections.<String, Object>singletonMap("contentTag", "romance"));
            ViewContentProperties content = new ViewContentProperties();
            content.setContentName("Vol. 1");
            Repro.trackViewContent("comic-1", content);
            SearchProperties search = new SearchProperties();
            search.setSearchString("romance");
            Repro.trackSearch(search);
            Repro.trackAddToCart("comic-1", new AddToCartProperties());
            Repro.trackAddToWishlist(new AddToWishlistProperties());
            Repro.trackInitiateCheckout(new InitiateCheckoutProperties());
            Repro.trackAddPaymentInfo(new AddPaymentInfoProperties());
            PurchaseProperties purchase = new PurchaseProperties();
            Map<String, Object> extras = new HashMap<>();
            extras.put("value", 5.0);
            extras.put("coins", 100);
            purchase.setExtras(extras);
            Repro.trackPurchase("coin-100", 120.0, "JPY", purchase);
            Repro.trackShare(new ShareProperties());
            Repro.trackLead(new LeadProperties());
            Repro.trackCompleteRegistration(new CompleteRegistrationProperties());

            Repro.track("");
            Repro.track("___repro___purchase");
            Repro.track("tag", Collections.<String, Object>singletonMap("", "x"));
            Repro.trackViewContent(null, new ViewContentProperties());
            Repro.trackPurchase("coin-100", 120.0, null, new PurchaseProperties());

            JSONObject session = run.background(activity);
            JSONArray events = session.getJSONArray("custom_event");
            List<String> names = ReproRun.names(events);
            names.remove("___repro___first_launch");
            assertEquals(Arrays.asList("【画面】検索", "【タップ】タグ検索", "___repro___view_content",
                    "___repro___search", "___repro___add_to_cart", "___repro___add_to_wishlist",
                    "___repro___initiate_checkout", "___repro___add_payment_info", "___repro___purchase",
                    "___repro___share", "___repro___lead", "___repro___complete_registration"), names);

            JSONObject tag = events.getJSONObject(ReproRun.names(events).indexOf("【タップ】タグ検索")).getJSONObject("properties");
            assertEquals("romance", tag.getString("contentTag"));
            JSONObject bought = events.getJSONObject(ReproRun.names(events).indexOf("___repro___purchase")).getJSONObject("properties");
            assertEquals(120.0, bought.getDouble("value"), 0);
            assertEquals("JPY", bought.getString("currency"));
            assertEquals(100, bought.getInt("coins"));
            assertEquals("comic-1", events.getJSONObject(ReproRun.names(events).indexOf("___repro___view_content"))
                    .getJSONObject("properties").getString("content_id"));

            assertTrue(run.log().containsAll(Arrays.asList("Event name cannot be null or empty.",
                    "Event name \"___repro___purchase\" starts with the reserved prefix \"___repro___\".",
                    "Property name of event \"tag\" cannot be null or empty.",
                    "\"content_id\" is required for view_content event.",
                    "\"currency\" is required for purchase event.")));
        }
    }
}
