// Stand-in for the host's query criteria: the offset and limit of one page of rows.
package com.company.product.dao.data;

public class DaoCriteria {

    private final Number limit;
    private final Number offset;

    private DaoCriteria(Number limit, Number offset) {
        this.limit = limit;
        this.offset = offset;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /** Null means all rows. */
    public Number getLimit() { return limit; }

    public Number getOffset() { return offset; }

    public static class Builder {
        private Number limit;
        private Number offset;

        public Builder setLimit(Number limit) {
            this.limit = limit;
            return this;
        }

        public Builder setOffset(Number offset) {
            this.offset = offset;
            return this;
        }

        public Number getLimit() { return limit; }

        public Number getOffset() { return offset; }

        public DaoCriteria build() {
            return new DaoCriteria(limit, offset);
        }
    }
}
