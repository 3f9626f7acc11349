// Stand-in for the host's row helpers: column checksums, row comparison and vid parts.
package com.company.product.util;

import com.company.product.row.AbstractRow;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HexFormat;
import java.util.Objects;

public final class RowUtils {

    private RowUtils() {
    }

    /** Hex SHA-256 over the string values of the given columns, in the given order. */
    public static String checksum(AbstractRow row, int[] indexes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (int index : indexes) {
                digest.update(String.valueOf(row.getColumnValue(index)).getBytes(StandardCharsets.UTF_8));
                // A separator keeps ("ab", "c") and ("a", "bc") apart.
                digest.update((byte) 0);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean contains(Collection<? extends AbstractRow> rows, AbstractRow row, int[] indexes) {
        return rows.stream().anyMatch(candidate -> Arrays.stream(indexes)
                .allMatch(index -> Objects.equals(candidate.getColumnValue(index), row.getColumnValue(index))));
    }

    /** "OutlookMessages:r000000000042" gives "OutlookMessages"; a vid without a prefix gives null. */
    public static String getVidPrefix(String vid) {
        int colon = vid.indexOf(':');
        return colon < 0 ? null : vid.substring(0, colon);
    }

    public static String getVidId(String vid) {
        return vid.substring(vid.indexOf(':') + 1);
    }
}
