package com.altelix.android.util;

/**
 * Container class for 2 or 3 different objects
 *
 * @param <X> the first object type
 * @param <Y> the second object type
 * @param <Z> the third object type
 */
public final class Tuple<X, Y, Z> {
    public final X upper;
    public final Y lower;
    public final Z last;

    /**
     * In the two-value form, last is always null.
     */
    public Tuple(final X upper, final Y lower) {
        this.upper = upper;
        this.lower = lower;
        this.last = null;
    }

    public Tuple(final X upper, final Y lower, final Z last) {
        this.upper = upper;
        this.lower = lower;
        this.last = last;
    }
}
