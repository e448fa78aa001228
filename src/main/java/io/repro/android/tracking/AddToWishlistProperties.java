package io.repro.android.tracking;

public final class AddToWishlistProperties extends StandardEventProperties<AddToWishlistProperties> {
    public AddToWishlistProperties() {
        super("value", "currency", "content_name", "content_category", "content_id");
    }
}
