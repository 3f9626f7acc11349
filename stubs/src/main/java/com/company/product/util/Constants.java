// Stand-in for the host's shared constants: cache keys and time units.
package com.company.product.util;

public final class Constants {

    /** Session cache key: the previous point must not serve as a diff base. */
    public static final String NEED_TO_REMOVE_DIFF_BASE = "NEED_TO_REMOVE_DIFF_BASE";
    public static final long MILLIS_IN_MINUTE = 60_000L;

    private Constants() {
    }
}
