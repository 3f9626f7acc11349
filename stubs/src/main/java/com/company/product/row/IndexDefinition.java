// Stand-in for the host's column index names: the one a filter uses for "this row's point column".
package com.company.product.row;

public final class IndexDefinition {

    /** Resolved by each row to its own point column; unlike -1 (a row without that column) it names no real index. */
    public static final int POINT_ID = Integer.MIN_VALUE;

    private IndexDefinition() {
    }
}
