/*
 * Static checks that throw NullPointerException or IllegalStateException carrying
 * String.valueOf(message); a null message becomes "null".
 */
package com.google.android.gms.common.internal;

/**
 * Argument and state checks.
 */
public final class Preconditions {
    /**
     * Private, so the class is only used through its static methods.
     */
    private Preconditions() {
    }

    public static <T> T checkNotNull(T reference, Object message) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }

    public static void checkState(boolean state, Object message) {
        if (!state) {
            throw new IllegalStateException(String.valueOf(message));
        }
    }
}
