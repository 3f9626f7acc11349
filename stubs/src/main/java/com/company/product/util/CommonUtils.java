// Stand-in for the host's null helpers: defaults for null values and lists.
package com.company.product.util;

import java.util.List;
import java.util.function.Supplier;

/**
 * Returns the given value when it is not null, and otherwise a default, an empty list or an empty
 * string; a default Supplier is called only for null.
 */
public final class CommonUtils {

    private CommonUtils() {
    }

    public static <T> T valueOrDefault(T value, T defaultValue) { return value != null ? value : defaultValue; }
    public static <T> T valueOrDefault(T value, Supplier<T> defaultValue) { return value != null ? value : defaultValue.get(); }
    public static <T> List<T> valueOrEmpty(List<T> list) { return list != null ? list : List.of(); }
    public static String valueOrEmpty(String value) { return value != null ? value : ""; }
}
