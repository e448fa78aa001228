package io.repro.android.tracking;

public final class StringProperty extends Property<String> {
    public StringProperty(String value) {
        super(value);
    }
}
