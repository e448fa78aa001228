package io.repro.android.tracking;

public final class DoubleProperty extends Property<Double> {
    public DoubleProperty(Double value) {
        super(value);
    }
}
