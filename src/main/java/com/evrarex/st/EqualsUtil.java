/*
 * Null-tolerant equality: two nulls match, a null never matches a non-null, otherwise a.equals(b)
 * decides.
 */
package com.evrarex.st;

/**
 * Field comparison for playlists.
 */
public final class EqualsUtil {

    private EqualsUtil() {
    }

    /** True when both are null or a.equals(b). */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
