/*
 * Collects analytics events and screen visits in two static JSONArray buffers. Each standard-event
 * method builds a map from only the property fields that are set and adds allowed extras through
 * mergeExtras. It then checks the map with EventValidator and, if the check passes, converts it
 * with toJsonObject and hands it to recordEvent; a failed check is only logged. The custom-event
 * methods follow the same validate-then-record path with caller-supplied names and maps or JSON.
 * recordActivity turns an activity into a screen entry, and every method that reads, appends to or
 * replaces the buffers is synchronized on the class.
 */
package io.repro.android;

import android.app.Activity;

import io.repro.android.util.JsonUtils;
import io.repro.android.tracking.AddPaymentInfoProperties;
import io.repro.android.tracking.AddToCartProperties;
import io.repro.android.tracking.AddToWishlistProperties;
import io.repro.android.tracking.CompleteRegistrationProperties;
import io.repro.android.tracking.DoubleProperty;
import io.repro.android.tracking.EventValidator;
import io.repro.android.tracking.InitiateCheckoutProperties;
import io.repro.android.tracking.LeadProperties;
import io.repro.android.tracking.PurchaseProperties;
import io.repro.android.tracking.SearchProperties;
import io.repro.android.tracking.ShareProperties;
import io.repro.android.tracking.StandardEventProperties;
import io.repro.android.tracking.StringProperty;
import io.repro.android.tracking.ViewContentProperties;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventTracker {

    /**
     * eventsに溜めこむJSONArray
     **/
    private static JSONArray events = new JSONArray();

    /**
     * Screen visits, each {"name", "tracked_at"}; appended only by recordScreen and replaced with
     * an empty array by reset.
     */
    private static JSONArray screens = new JSONArray();
    /**
     * Class name of the most recently appended screen; recordScreen compares against it to drop a
     * visit that repeats the previous one.
     */
    private static String lastScreenName = "";

    /**
     * Adds the caller's extras to before and returns that same map, changed in place. An extras
     * key listed by getStandardKeys() is skipped with a warning, so extras cannot carry a standard
     * field. Every other key is put, replacing any value already under that key, and a null extras
     * map leaves before unchanged. Example: if "value" is a standard key, extras {"value":5,
     * "color":"red"} adds only "color" and logs a warning naming "value".
     */
    private static Map<String, Object> mergeExtras(StandardEventProperties properties, Map<String, Object> before) {
        final List<String> keys = Arrays.asList(properties.getStandardKeys());

        final Map<String, Object> extras = properties.getExtras();
        if (extras != null) {
            for (Map.Entry<String, Object> e : extras.entrySet()) {
                if (keys.contains(e.getKey())) {
                    Logger.logWarning("Ignore \"" + e.getKey() + "\" key in extras property: Use \"" + e.getKey() + "\" property of \"" + properties.getClass().getSimpleName() + "\".");
                    continue;
                }
                before.put(e.getKey(), e.getValue());
            }
        }
        return before;
    }

    /**
     * @param map propertiesをMapにしたもの
     * @return eventにそのままclipする
     */
    private static JSONObject toJsonObject(Map<String, Object> map) {
        // A null value is stored as JSONObject.NULL because org.json's put with a null value
        // removes the key instead of keeping it. An entry whose put throws JSONException, such as
        // a NaN or infinite double, is silently left out while the rest are kept.
        final JSONObject jsonObj = new JSONObject();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            try {
                jsonObj.put(entry.getKey(), value != null ? value : JSONObject.NULL);
            } catch (JSONException ignore) {
            }
        }
        return jsonObj;
    }

    static void trackFirstLaunch() {
        // Records the first-launch event directly with empty properties, without going through
        // EventValidator.
        recordEvent("___repro___first_launch", new JSONObject());
    }

    /**
     * The steps below are shared by all ten standard-event methods from here through
     * trackViewContent, which differ only in the event name, the fields copied and any required
     * parameters.
     */
    static void trackAddPaymentInfo(AddPaymentInfoProperties properties) {
        if (properties == null) {
            // A null argument is treated as an empty properties object, so an event with no fields
            // can still be validated and recorded.
            properties = new AddPaymentInfoProperties();
        } else {
            // From here on the fields are read from the clone() result rather than the passed
            // object.
            properties = properties.clone();
        }

        final Map<String, Object> map = new HashMap<>();

        // Each isXSet() check keeps an unset field out of the map entirely, so it never appears as
        // a key.
        if (properties.isValueSet()) {
            map.put("value", properties.getValue());
        }
        if (properties.isCurrencySet()) {
            map.put("currency", properties.getCurrency());
        }
        if (properties.isContentCategorySet()) {
            map.put("content_category", properties.getContentCategory());
        }
        if (properties.isContentIdSet()) {
            map.put("content_id", properties.getContentId());
        }
        // Extras are merged after the explicit fields, and mergeExtras skips extras keys listed as
        // standard, so an extra cannot override a field set above as long as getStandardKeys()
        // lists it.
        final Map<String, Object> merged = mergeExtras(properties, map);

        // The validator sees the merged map, extras included; only if validateStandardEvent()
        // returns true is the event recorded, otherwise its error message is logged and nothing is
        // stored.
        final EventValidator validator = new EventValidator("___repro___add_payment_info", merged);
        if (validator.validateStandardEvent()) {
            recordEvent("___repro___add_payment_info", toJsonObject(merged));
        } else {
            Logger.logError(validator.getErrorMessage());
        }
    }
    /**
     * Same steps as trackAddPaymentInfo, adding content_name to the copied fields.
     */
    static void trackAddToWishlist(AddToWishlistProperties properties) {
        if (properties == null) {
            properties = new AddToWishlistProperties();
        } else {
            properties = properties.clone();
        }

        final Map<String, Object> map = new HashMap<>();

        if (properties.isValueSet()) {
            map.put("value", properties.getValue());
        }
        if (properties.isCurrencySet()) {
            map.put("currency", properties.getCurrency());
        }
        if (properties.isContentNameSet()) {
            map.put("content_name", properties.getContentName());
        }
        if (properties.isContentCategorySet()) {
            map.put("content_category", properties.getContentCategory());
        }
        if (properties.isContentIdSet()) {
            map.put("content_id", properties.getContentId());
        }
        final Map<String, Object> merged = mergeExtras(properties, map);

        final EventValidator validator = new EventValidator("___repro___add_to_wishlist", merged);
        if (validator.validateStandardEvent()) {
            recordEvent("___repro___add_to_wishlist", toJsonObject(merged));
        } else {
            Logger.logError(validator.getErrorMessage());
        }
    }
    /**
     * Same steps; copies value, currency, content_name and status.
     */
    static void trackCompleteRegistration(CompleteRegistrationProperties properties) {
        if (properties == null) {
            properties = new CompleteRegistrationProperties();
        } else {
            properties = properties.clone();
        }

        final Map<String, Object> map = new HashMap<>();

        if (properties.isValueSet()) {
            map.put("value", properties.getValue());
        }
        if (properties.isCurrencySet()) {
            map.put("currency", properties.getCurrency());
        }
        if (properties.isContentNameSet()) {
            map.put("content_name", properties.getContentName());
        }
        if (properties.isStatusSet()) {
            map.put("status", properties.getStatus());
        }
        final Map<String, Object> merged = mergeExtras(properties, map);

        final EventValidator validator = new EventValidator("___repro___complete_registration", merged);
        if (validator.validateStandardEvent()) {
            recordEvent("___repro___complete_registration", toJsonObject(merged));
        } else {
            Logger.logError(validator.getErrorMessage());
        }
    }
    /**
     * Same steps; the only method here that copies both content_id and num_items from its
     * properties object.
     */
    static void trackInitiateCheckout(InitiateCheckoutProperties properties) {
        if (properties == null) {
            properties = new InitiateCheckoutProperties();
        } else {
            properties = properties.clone();
        }

        final Map<String, Object> map = new HashMap<>();

        if (properties.isValueSet()) {
            map.put("value", properties.getValue());
        }
        if (properties.isCurrencySet()) {
            map.put("currency", properties.getCurrency());
        }
        if (properties.isContentNameSet()) {
            map.put("content_name", properties.getContentName());
        }
        if (properties.isContentCategorySet()) {
            map.put("content_category", properties.getContentCategory());
        }
        if (properties.isContentIdSet()) {
            map.put("content_id", properties.getContentId());
        }
        if (properties.isNumItemsSet()) {
            map.put("num_items", properties.getNumItems());
        }
        final Map<String, Object> merged = mergeExtras(properties, map);

        final EventValidator validator = new EventValidator("___repro___initiate_checkout", merged);
        if (validator.validateStandardEvent()) {
            recordEvent("___repro___initiate_checkout", toJsonObject(merged));
        } else {
            Logger.logError(validator.getErrorMessage());
        }
    }
    /**
     * Same steps; copies value, currency, content_name and content_category, with no content_id.
     */
    static void trackLead(LeadProperties properties) {
        if (properties == null) {
            properties = new LeadProperties();
        } else {
            properties = properties.clone();
        }

        final Map<String, Object> map = new HashMap<>();

        if (properties.isValueSet()) {
            map.put("value", properties.getValue());
        }
        if (properties.isCurrencySet()) {
            map.put("currency", properties.getCurrency());
        }
        if (properties.isContentNameSet()) {
            map.put("content_name", properties.getContentName());
        }
        if (properties.isContentCategorySet()) {
            map.put("content_category", properties.getContentCategory());
        }
        final Map<String, Object> merged = mergeExtras(properties, map);

        final EventValidator validator = new EventValidator("___repro___lead", merged);
        if (validator.validateStandardEvent()) {
            recordEvent("___repro___lead", toJsonObject(merged));
        } else {
            Logger.logError(validator.getErrorMessage());
        }
    }
    /**
     * Same steps, adding search_string to value, currency, content_category and content_id.
     */
    static void trackSearch(SearchProperties properties) {
        if (properties == null) {
            properties = new SearchProperties();
        } else {
            properties = properties.clone();
        }

        final Map<String, Object> map = new HashMap<>();

        if (properties.isValueSet()) {
            map.put("value", properties.getValue());
        }
        if (properties.isCurrencySet()) {
            map.put("currency", properties.getCurrency());
        }
        if (properties.isContentCategorySet()) {
            map.put("content_category", properties.getContentCategory());
        }
        if (properties.isContentIdSet()) {
            map.put("content_id", properties.getContentId());
        }
        if (properties.isSearchStringSet()) {
            map.put("search_string", properties.getSearchString());
        }
        final Map<String, Object> merged = mergeExtras(properties, map);

        final EventValidator validator = new EventValidator("___repro___search", merged);
        if (validator.validateStandardEvent()) {
            recordEvent("___repro___search", toJsonObject(merged));
        } else {
            Logger.logError(validator.getErrorMessage());
        }
    }
    /**
     * Same steps; the only event here that never carries value or currency, adding service_name to
     * the content fields.
     */
    static void trackShare(ShareProperties properties) {
        if (properties == null) {
            properties = new ShareProperties();
        } else {
            properties = properties.clone();
        }

        final Map<String, Object> map = new HashMap<>();

        if (properties.isContentCategorySet()) {
            map.put("content_category", properties.getContentCategory());
        }
        if (properties.isContentNameSet()) {
            map.put("content_name", properties.getContentName());
        }
        if (properties.isContentIdSet()) {
            map.put("content_id", properties.getContentId());
        }
        if (properties.isServiceNameSet()) {
            map.put("service_name", properties.getServiceName());
        }
        final Map<String, Object> merged = mergeExtras(properties, map);

        final EventValidator validator = new EventValidator("___repro___share", merged);
        if (validator.validateStandardEvent()) {
            recordEvent("___repro___share", toJsonObject(merged));
        } else {
            Logger.logError(validator.getErrorMessage());
        }
    }

    /**
     * Like the other standard methods, but content_id comes from a separate parameter that the
     * validator is told is required.
     */
    static void trackAddToCart(StringProperty requiredContentId, AddToCartProperties properties) {
        if (properties == null) {
            properties = new AddToCartProperties();
        } else {
            properties = properties.clone();
        }

        final Map<String, Object> map = new HashMap<>();

        // required properties
        if (requiredContentId != null && requiredContentId.isSet()) {
            // A null or unset requiredContentId leaves content_id out of the map, and the
            // required-name check below then judges its absence.
            map.put("content_id", requiredContentId.getValue());
        }

        // optional properties
        if (properties.isValueSet()) {
            map.put("value", properties.getValue());
        }
        if (properties.isCurrencySet()) {
            map.put("currency", properties.getCurrency());
        }
        if (properties.isContentNameSet()) {
            map.put("content_name", properties.getContentName());
        }
        if (properties.isContentCategorySet()) {
            map.put("content_category", properties.getContentCategory());
        }
        final Map<String, Object> merged = mergeExtras(properties, map);

        final EventValidator validator = new EventValidator("___repro___add_to_cart", merged);
        // Registered before validateStandardEvent() runs, so that check covers content_id.
        validator.setRequiredPropertyName("content_id");
        if (validator.validateStandardEvent()) {
            recordEvent("___repro___add_to_cart", toJsonObject(merged));
        } else {
            Logger.logError(validator.getErrorMessage());
        }
    }

    /**
     * Takes content_id, value and currency as separate required parameters; PurchaseProperties
     * supplies only content_name, content_category and num_items.
     */
    static void trackPurchase(StringProperty requiredContentId,
                              DoubleProperty requiredValue,
                              StringProperty requiredCurrency,
                              PurchaseProperties properties) {
        if (properties == null) {
            properties = new PurchaseProperties();
        } else {
            properties = properties.clone();
        }

        final Map<String, Object> map = new HashMap<>();

        // required properties
        if (requiredContentId != null && requiredContentId.isSet()) {
            map.put("content_id", requiredContentId.getValue());
        }
        // Each required parameter is added only when non-null and set, the same rule as
        // content_id.
        if (requiredValue != null && requiredValue.isSet()) {
            map.put("value", requiredValue.getValue());
        }
        if (requiredCurrency != null && requiredCurrency.isSet()) {
            map.put("currency", requiredCurrency.getValue());
        }

        // optional properties
        if (properties.isContentNameSet()) {
            map.put("content_name", properties.getContentName());
        }
        if (properties.isContentCategorySet()) {
            map.put("content_category", properties.getContentCategory());
        }
        if (properties.isNumItemsSet()) {
            map.put("num_items", properties.getNumItems());
        }
        final Map<String, Object> merged = mergeExtras(properties, map);

        final EventValidator validator = new EventValidator("___repro___purchase", merged);
        // All three required names are registered, matching the three parameters above.
        validator.setRequiredPropertyName("content_id", "value", "currency");
        if (validator.validateStandardEvent()) {
            recordEvent("___repro___purchase", toJsonObject(merged));
        } else {
            Logger.logError(validator.getErrorMessage());
        }
    }

    /**
     * Same shape as trackAddToCart: a required content_id parameter plus optional value, currency,
     * content_name and content_category.
     */
    static void trackViewContent(StringProperty requiredContentId, ViewContentProperties properties) {
        if (properties == null) {
            properties = new ViewContentProperties();
        } else {
            properties = properties.clone();
        }

        final Map<String, Object> map = new HashMap<>();

        // required properties
        if (requiredContentId != null && requiredContentId.isSet()) {
            map.put("content_id", requiredContentId.getValue());
        }

        // optional properties
        if (properties.isValueSet()) {
            map.put("value", properties.getValue());
        }
        if (properties.isCurrencySet()) {
            map.put("currency", properties.getCurrency());
        }
        if (properties.isContentNameSet()) {
            map.put("content_name", properties.getContentName());
        }
        if (properties.isContentCategorySet()) {
            map.put("content_category", properties.getContentCategory());
        }
        final Map<String, Object> merged = mergeExtras(properties, map);


        final EventValidator validator = new EventValidator("___repro___view_content", merged);
        validator.setRequiredPropertyName("content_id");
        if (validator.validateStandardEvent()) {
            recordEvent("___repro___view_content", toJsonObject(merged));
        } else {
            Logger.logError(validator.getErrorMessage());
        }
    }

    /**
     * カスタムイベントのトラック
     *
     * @param name トラックしたいイベント名
     */
    public static void trackCustomEvent(String name) {

        // Validated with a null property map, and recorded with an empty JSONObject when the name
        // passes.
        final EventValidator validator = new EventValidator(name, null);
        if (validator.validateCustomEvent()) {
            recordEvent(name, new JSONObject());
        } else {
            Logger.logError(validator.getErrorMessage());
        }
    }

    /**
     * カスタムイベントをプロパティをMapにいれてトラック
     *
     * @param name  トラックしたいイベント名
     * @param props プロパティMap
     */
    public static void trackCustomEventWithMap(String name, Map<String, Object> props) {
        // Validation runs on props as given, null included; only after it passes is a null map
        // replaced by an empty one for conversion.
        final EventValidator validator = new EventValidator(name, props);
        if (validator.validateCustomEvent()) {
            props = props == null ? new HashMap<String, Object>() : props;
            recordEvent(name, toJsonObject(props));
        } else {
            Logger.logError(validator.getErrorMessage());
        }
    }

    /**
     * カスタムイベントをプロパティをJSONObjectにいれてトラック
     *
     * @param name  トラックしたいイベント名
     * @param props プロパティを含むJSONObject
     */
    public static void trackCustomEventWithJson(String name, JSONObject props) {
        // Flattens the JSONObject's top-level keys into a map so custom JSON goes through the same
        // validator and conversion as a Map; nested objects and arrays stay as values.
        final Map<String, Object> map = new HashMap<>();
        if (props != null) {
            final Iterator<String> itr = props.keys();
            try {
                while (itr.hasNext()) {
                    final String key = itr.next();
                    map.put(key, props.get(key));
                }
            } catch (JSONException e) {
                // If reading a key throws, the remaining keys are skipped and the error is
                // reported, yet the keys read so far still go on to validation.
                Assertions.reportErrorWithCause("Invalid property", e);
            }
        }
        // A null props reaches the validator here as an empty map, unlike trackCustomEventWithMap,
        // which passes null through.
        final EventValidator validator = new EventValidator(name, map);
        if (validator.validateCustomEvent()) {
            recordEvent(name, toJsonObject(map));
        } else {
            Logger.logError(validator.getErrorMessage());
        }
    }


    // package private

    static synchronized void recordActivity(WeakReference<Activity> w) {
        // A null reference, or one whose activity has already been collected, records nothing.
        if (w == null) {
            return;
        }
        final Activity a = w.get();
        if (a == null) {
            return;
        }
        // The screen name comes from getLocalClassName(), the activity's class name with the
        // application package prefix removed.
        recordScreen(a.getLocalClassName());
    }

    private static synchronized void recordScreen(final String classname) {
        // Only back-to-back repeats are dropped: visiting A, A, B, A appends A, B, A.
        if (lastScreenName.equals(classname)) {
            return;
        }

        screens.put(new JSONObject(new HashMap<String, String>() {
            {
                put("name", classname);
                put("tracked_at", AppUtils.formatDate(new Date()));
            }
        }));
        lastScreenName = classname;
    }

    static synchronized JSONArray getEvents() {
        // Returns what JsonUtils.copyArray makes of the event buffer, taken under the class lock
        // so no append happens mid-read.
        return JsonUtils.copyArray(EventTracker.events);
    }

    private static synchronized void recordEvent(String name, final JSONObject properties) {
        try {
            // The "___repro___" prefix marks a standard event and is removed for display, so
            // "___repro___purchase" logs as standard event name=purchase, with properties
            // pretty-printed at indent 4; a JSON error while printing only skips the log line.
            Logger.logInfo("Track " + (name.startsWith("___repro___") ? "standard" : "custom") + " event name=" +
                            name.replaceFirst("^___repro___", "") +
                            (properties != null ? " properties=" + properties.toString(4) : "")
            );
        } catch (JSONException ignore) {}

        // Each stored event is {"name", "properties", "tracked_at"}, where name keeps its prefix
        // and tracked_at is formatted by AppUtils.formatDate at recording time.
        final JSONObject ev = new JSONObject(new HashMap<String, Object>() {
            {
                put("name", name);
                put("properties", properties);
                put("tracked_at", AppUtils.formatDate(new Date()));
            }
        });
        events.put(ev);
        // After the event is stored, ActivityHooks gets the event name twice, once with the
        // currently resumed activity and once through trackScreen, both while this class's lock is
        // still held.
        ActivityHooks.showInAppMessage(TaskManager.getResumedActivity(), name);
        ActivityHooks.trackScreen(name);
    }

    static synchronized JSONArray getScreens() {
        // Like getEvents, returns JsonUtils.copyArray of the screen buffer under the class lock.
        return JsonUtils.copyArray(screens);
    }

    static synchronized void reset() {
        // Replaces both buffers with new empty arrays and clears completed touches in
        // TouchTracker, all under the class lock.
        events = new JSONArray();
        TouchTracker.clearCompletedTouches();
        screens = new JSONArray();
    }
}
