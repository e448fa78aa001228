package io.repro.android.tracking;

public final class ViewContentProperties extends StandardEventProperties<ViewContentProperties> {
    public ViewContentProperties() {
        super("content_id", "value", "currency", "content_name", "content_category");
    }
}
