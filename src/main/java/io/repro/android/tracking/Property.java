package io.repro.android.tracking;

/**
 * A required value of a standard event; null means not set.
 */
public abstract class Property<V> {
    private final V value;

    Property(V value) {
        this.value = value;
    }

    public boolean isSet() {
        return value != null;
    }

    public V getValue() {
        return value;
    }
}
