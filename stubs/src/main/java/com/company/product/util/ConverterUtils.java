// Stand-in for the host's size formatting: bytes as a readable size for the log.
package com.company.product.util;

public final class ConverterUtils {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    private ConverterUtils() {
    }

    public static String formatSize(long bytes) {
        double size = bytes;
        int unit = 0;
        while (Math.abs(size) >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return unit == 0 ? bytes + " B" : String.format("%.2f %s", size, UNITS[unit]);
    }

    public static String formatExtendedSize(long bytes) {
        return formatSize(bytes) + " (" + bytes + " bytes)";
    }
}
