package io.repro.android.tracking;

public final class CompleteRegistrationProperties extends StandardEventProperties<CompleteRegistrationProperties> {
    public CompleteRegistrationProperties() {
        super("value", "currency", "content_name", "status");
    }
}
