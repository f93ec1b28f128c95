package com.qiniu.droid.rtc.utils;

import java.lang.reflect.Array;

/**
 * A hash utility class.
 */
public final class HashUtil {

    // scale the hash to make sure that inequivalent lists
    // aren't likely to produce the same hash
    public static int combine(int hash, int value) {
        // Computes hash * 37 + value, with int overflow wrapping; for example, combine(1, 5) is
        // 42.
        return scaleHash(hash) + value;
    }

    // scale the hash to make sure that inequivalent lists
    // aren't likely to produce the same hash
    private static int scaleHash(int hash) {
        return hash * 37;
    }

    private static boolean isArray(Object o) {
        return o.getClass().isArray();
    }

    public static int deepHash(int hash, Object value) {
        if (value == null) {
            return combine(hash, 0);
        }

        // Arrays are flattened element by element, so nesting does not change the hash. An empty
        // array returns hash unchanged, and null adds 0.
        if (!isArray(value)) {
            return combine(hash, value.hashCode());
        } else {
            int len = Array.getLength(value);
            for (int i=0; i<len; i++) {
                hash = deepHash(hash, Array.get(value, i));
            }
            return hash;
        }
    }
}
