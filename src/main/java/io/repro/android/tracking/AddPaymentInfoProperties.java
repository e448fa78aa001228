package io.repro.android.tracking;

public final class AddPaymentInfoProperties extends StandardEventProperties<AddPaymentInfoProperties> {
    public AddPaymentInfoProperties() {
        super("value", "currency", "content_category", "content_id");
    }
}
