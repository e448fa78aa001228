package io.repro.android.tracking;

public final class ShareProperties extends StandardEventProperties<ShareProperties> {
    public ShareProperties() {
        super("content_category", "content_name", "content_id", "service_name");
    }
}
