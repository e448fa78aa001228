package io.repro.android.tracking;

public final class AddToCartProperties extends StandardEventProperties<AddToCartProperties> {
    public AddToCartProperties() {
        super("content_id", "value", "currency", "content_name", "content_category");
    }
}
