package io.repro.android.tracking;

import java.util.HashMap;
import java.util.Map;

/**
 * The optional properties of a standard event. Only the values set are sent, under their JSON
 * keys; extras are sent beside them, except for keys the event has as standard keys.
 */
public abstract class StandardEventProperties<T extends StandardEventProperties<T>> implements Cloneable {

    private final String[] standardKeys;
    private HashMap<String, Object> values = new HashMap<>();
    private Map<String, Object> extras;

    StandardEventProperties(String... standardKeys) {
        this.standardKeys = standardKeys;
    }

    public String[] getStandardKeys() {
        return standardKeys.clone();
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, Object> extras) {
        this.extras = extras;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T clone() {
        try {
            StandardEventProperties<T> copy = (StandardEventProperties<T>) super.clone();
            copy.values = new HashMap<>(values);
            copy.extras = extras == null ? null : new HashMap<>(extras);
            return (T) copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    void put(String key, Object value) {
        values.put(key, value);
    }

    public boolean isValueSet() { return values.containsKey("value"); }
    public Double getValue() { return (Double) values.get("value"); }
    public void setValue(Double value) { put("value", value); }

    public boolean isCurrencySet() { return values.containsKey("currency"); }
    public String getCurrency() { return (String) values.get("currency"); }
    public void setCurrency(String currency) { put("currency", currency); }

    public boolean isContentNameSet() { return values.containsKey("content_name"); }
    public String getContentName() { return (String) values.get("content_name"); }
    public void setContentName(String contentName) { put("content_name", contentName); }

    public boolean isContentCategorySet() { return values.containsKey("content_category"); }
    public String getContentCategory() { return (String) values.get("content_category"); }
    public void setContentCategory(String contentCategory) { put("content_category", contentCategory); }

    public boolean isContentIdSet() { return values.containsKey("content_id"); }
    public String getContentId() { return (String) values.get("content_id"); }
    public void setContentId(String contentId) { put("content_id", contentId); }

    public boolean isNumItemsSet() { return values.containsKey("num_items"); }
    public Integer getNumItems() { return (Integer) values.get("num_items"); }
    public void setNumItems(Integer numItems) { put("num_items", numItems); }

    public boolean isSearchStringSet() { return values.containsKey("search_string"); }
    public String getSearchString() { return (String) values.get("search_string"); }
    public void setSearchString(String searchString) { put("search_string", searchString); }

    public boolean isStatusSet() { return values.containsKey("status"); }
    public String getStatus() { return (String) values.get("status"); }
    public void setStatus(String status) { put("status", status); }

    public boolean isServiceNameSet() { return values.containsKey("service_name"); }
    public String getServiceName() { return (String) values.get("service_name"); }
    public void setServiceName(String serviceName) { put("service_name", serviceName); }
}
