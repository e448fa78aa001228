package io.repro.android.tracking;

public final class LeadProperties extends StandardEventProperties<LeadProperties> {
    public LeadProperties() {
        super("value", "currency", "content_name", "content_category");
    }
}
