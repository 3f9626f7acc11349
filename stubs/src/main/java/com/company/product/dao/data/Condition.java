// Stand-in for the host's filter condition: a filter column that matches every value but one.
package com.company.product.dao.data;

import java.util.Objects;

public final class Condition {

    private final Object excluded;

    private Condition(Object excluded) {
        this.excluded = excluded;
    }

    /** Matches values not equal to the given one (null included). */
    public static Condition create(Object excluded) {
        return new Condition(excluded);
    }

    public boolean accepts(Object value) {
        return !Objects.equals(excluded, value);
    }
}
