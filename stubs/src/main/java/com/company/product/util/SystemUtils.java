// Stand-in for the host's JVM figures: heap in use and garbage collection time, from the JVM's management beans.
package com.company.product.util;

import java.lang.management.ManagementFactory;

public final class SystemUtils {

    private SystemUtils() {
    }

    public static long heapUsedBytes() {
        return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed();
    }

    /** A collector that does not report its time (-1) adds nothing. */
    public static long totalGcTimeMillis() {
        return ManagementFactory.getGarbageCollectorMXBeans().stream().mapToLong(bean -> Math.max(0, bean.getCollectionTime())).sum();
    }
}
