// Stand-in for the host's version type: dotted numbers compared part by part.
package com.company.core.data;

import java.util.Arrays;

public class Version {

    private final long[] parts;

    private Version(long[] parts) {
        this.parts = parts;
    }

    public static Version parse(String version) {
        return new Version(Arrays.stream(version.trim().split("\\.")).mapToLong(Long::parseLong).toArray());
    }

    /** Negative, zero or positive as this version is below, equal to or above the other; missing parts count as 0. */
    public int compare(String other) {
        long[] otherParts = parse(other).parts;
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            int result = Long.compare(i < parts.length ? parts[i] : 0, i < otherParts.length ? otherParts[i] : 0);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
