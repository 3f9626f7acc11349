// Stand-in for the host's clock helper.
package com.company.product.util;

public final class DatetimeUtils {

    private DatetimeUtils() {
    }

    public static long nowMillis() {
        return System.currentTimeMillis();
    }
}
