// Stand-in for the host's filter condition: a filter column that matches every value but one.
package com.company.product.dao.data;

import java.util.Objects;

public record Condition(Object excluded) {

    public static Condition create(Object excluded) {
        return new Condition(excluded);
    }

    public boolean accepts(Object value) {
        return !Objects.equals(excluded, value);
    }
}
