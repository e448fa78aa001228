package io.repro.android.tracking;

import java.util.Map;

/**
 * Checks an event before it is buffered. Standard event names carry the SDK's reserved prefix,
 * which custom events may not use.
 */
public final class EventValidator {

    private static final String RESERVED_PREFIX = "___repro___";

    private final String name;
    private final Map<String, Object> properties;
    private String[] requiredPropertyNames = new String[0];
    private String errorMessage = "";

    public EventValidator(String name, Map<String, Object> properties) {
        this.name = name;
        this.properties = properties;
    }

    public void setRequiredPropertyName(String... names) {
        requiredPropertyNames = names;
    }

    public boolean validateCustomEvent() {
        if (!validateName()) {
            return false;
        }
        if (name.startsWith(RESERVED_PREFIX)) {
            return fail("Event name \"" + name + "\" starts with the reserved prefix \"" + RESERVED_PREFIX + "\".");
        }
        return validateProperties();
    }

    public boolean validateStandardEvent() {
        if (!validateName() || !validateProperties()) {
            return false;
        }
        for (String required : requiredPropertyNames) {
            if (properties == null || properties.get(required) == null) {
                return fail("\"" + required + "\" is required for " + name.replaceFirst("^" + RESERVED_PREFIX, "") + " event.");
            }
        }
        return true;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    private boolean validateName() {
        if (name == null || name.isEmpty()) {
            return fail("Event name cannot be null or empty.");
        }
        return true;
    }

    private boolean validateProperties() {
        if (properties == null) {
            return true;
        }
        for (String key : properties.keySet()) {
            if (key == null || key.isEmpty()) {
                return fail("Property name of event \"" + name + "\" cannot be null or empty.");
            }
        }
        return true;
    }

    private boolean fail(String message) {
        errorMessage = message;
        return false;
    }
}
