package io.repro.android.tracking;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the properties object of a repro:// link into event properties: the event's standard
 * keys become typed values, every other key an extra.
 */
public final class WebViewStandardEventPropertiesConverter {

    private WebViewStandardEventPropertiesConverter() {
    }

    public static ViewContentProperties convertToViewContentProperties(Object json) throws JSONException {
        return fill(new ViewContentProperties(), json);
    }

    public static SearchProperties convertToSearchProperties(Object json) throws JSONException {
        return fill(new SearchProperties(), json);
    }

    public static AddToCartProperties convertToAddToCartProperties(Object json) throws JSONException {
        return fill(new AddToCartProperties(), json);
    }

    public static AddToWishlistProperties convertToAddToWishlistProperties(Object json) throws JSONException {
        return fill(new AddToWishlistProperties(), json);
    }

    public static InitiateCheckoutProperties convertToInitiateCheckoutProperties(Object json) throws JSONException {
        return fill(new InitiateCheckoutProperties(), json);
    }

    public static AddPaymentInfoProperties convertToAddPaymentInfoProperties(Object json) throws JSONException {
        return fill(new AddPaymentInfoProperties(), json);
    }

    public static PurchaseProperties convertToPurchaseProperties(Object json) throws JSONException {
        return fill(new PurchaseProperties(), json);
    }

    public static ShareProperties convertToShareProperties(Object json) throws JSONException {
        return fill(new ShareProperties(), json);
    }

    public static LeadProperties convertToLeadProperties(Object json) throws JSONException {
        return fill(new LeadProperties(), json);
    }

    public static CompleteRegistrationProperties convertToCompleteRegistrationProperties(Object json) throws JSONException {
        return fill(new CompleteRegistrationProperties(), json);
    }

    /**
     * An absent key gives an unset property, which the required-property check then rejects.
     */
    public static StringProperty getStringProperty(Object json, String key) throws JSONException {
        JSONObject object = asObject(json);
        return new StringProperty(object.isNull(key) ? null : object.getString(key));
    }

    public static DoubleProperty getDoubleProperty(Object json, String key) throws JSONException {
        JSONObject object = asObject(json);
        return new DoubleProperty(object.isNull(key) ? null : object.getDouble(key));
    }

    private static <T extends StandardEventProperties<T>> T fill(T properties, Object json) throws JSONException {
        JSONObject object = asObject(json);
        List<String> standardKeys = Arrays.asList(properties.getStandardKeys());
        Map<String, Object> extras = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!standardKeys.contains(key)) {
                extras.put(key, object.get(key));
            } else if (key.equals("value")) {
                properties.put(key, object.getDouble(key));
            } else if (key.equals("num_items")) {
                properties.put(key, object.getInt(key));
            } else {
                properties.put(key, object.getString(key));
            }
        }
        properties.setExtras(extras);
        return properties;
    }

    private static JSONObject asObject(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            return (JSONObject) json;
        }
        throw new JSONException("properties must be a JSON object: " + json);
    }
}
