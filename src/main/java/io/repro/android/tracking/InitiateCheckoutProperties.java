package io.repro.android.tracking;

public final class InitiateCheckoutProperties extends StandardEventProperties<InitiateCheckoutProperties> {
    public InitiateCheckoutProperties() {
        super("value", "currency", "content_name", "content_category", "content_id", "num_items");
    }
}
