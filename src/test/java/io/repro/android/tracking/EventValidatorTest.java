package io.repro.android.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class EventValidatorTest {

    @Test
    public void customEventsNeedANameOutsideTheReservedPrefixAndNamedProperties() {
        assertTrue(new EventValidator("read", null).validateCustomEvent());
        assertTrue(new EventValidator("read", Collections.<String, Object>singletonMap("page", 3)).validateCustomEvent());

        assertFalse(new EventValidator(null, null).validateCustomEvent());
        EventValidator empty = new EventValidator("", null);
        assertFalse(empty.validateCustomEvent());
        assertEquals("Event name cannot be null or empty.", empty.getErrorMessage());
        assertFalse(new EventValidator("___repro___purchase", null).validateCustomEvent());
        assertFalse(new EventValidator("read", Collections.<String, Object>singletonMap("", 3)).validateCustomEvent());
    }

    @Test
    public void standardEventsNeedTheirRequiredProperties() {
        Map<String, Object> properties = new HashMap<>();
        properties.put("content_id", "c1");
        properties.put("value", null);
        EventValidator purchase = new EventValidator("___repro___purchase", properties);
        purchase.setRequiredPropertyName("content_id", "value", "currency");
        assertFalse(purchase.validateStandardEvent());
        assertEquals("\"value\" is required for purchase event.", purchase.getErrorMessage());

        properties.put("value", 120.0);
        properties.put("currency", "JPY");
        assertTrue(purchase.validateStandardEvent());
        assertTrue(new EventValidator("___repro___share", null).validateStandardEvent());
    }
}
