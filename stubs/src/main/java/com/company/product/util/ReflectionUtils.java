// Stand-in for the host's reflection helper: an object's fields as text, for toString.
package com.company.product.util;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    public static String asString(Object object) {
        return ReflectionToStringBuilder.toString(object, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
