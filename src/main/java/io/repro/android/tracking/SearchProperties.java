package io.repro.android.tracking;

public final class SearchProperties extends StandardEventProperties<SearchProperties> {
    public SearchProperties() {
        super("value", "currency", "content_category", "content_id", "search_string");
    }
}
