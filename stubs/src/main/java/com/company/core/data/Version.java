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

    /** Missing parts count as 0. */
    public int compare(String other) {
        long[] otherParts = parse(other).parts;
        int length = Math.max(parts.length, otherParts.length);
        return Arrays.compare(Arrays.copyOf(parts, length), Arrays.copyOf(otherParts, length));
    }
}
