// Stand-in for the host's string helpers.
package com.company.product.util;

import java.util.UUID;

/**
 * Null-or-empty string checks and random UUID text.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String value) { return value == null || value.isEmpty(); }
    public static boolean notEmpty(String value) { return !isEmpty(value); }
    public static String uuid() { return UUID.randomUUID().toString(); }
}
