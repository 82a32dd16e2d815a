package com.altelix.android.cvengine.managers.util;

import androidx.annotation.NonNull;

/**
 * Simple helper to contain a tuple of values when storing items in arrays or doing a return type
 */
public final class Tuple<U, V> {
    /**
     * Pair of non-null values. The references are stored as passed and cannot be reassigned.
     */
    private final U upper;
    private final V lower;

    public Tuple(@NonNull U upperObject, @NonNull V lowerObject) {
        this.upper = upperObject;
        this.lower = lowerObject;
    }

    @NonNull
    public U getUpper() {
        return upper;
    }

    @NonNull
    public V getLower() {
        return lower;
    }
}
