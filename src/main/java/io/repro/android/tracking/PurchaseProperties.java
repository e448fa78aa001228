package io.repro.android.tracking;

public final class PurchaseProperties extends StandardEventProperties<PurchaseProperties> {
    public PurchaseProperties() {
        super("content_id", "value", "currency", "content_name", "content_category", "num_items");
    }
}
