// Stand-in for the host's query criteria: the offset and limit of one page of rows (a null limit means all rows).
package com.company.product.dao.data;

public class DaoCriteria {

    Number limit, offset;

    public static Builder newBuilder() { return new Builder(); }

    public Number getLimit() { return limit; }
    public Number getOffset() { return offset; }

    public static class Builder extends DaoCriteria {
        public Builder setLimit(Number limit) { this.limit = limit; return this; }
        public Builder setOffset(Number offset) { this.offset = offset; return this; }

        public DaoCriteria build() {
            DaoCriteria criteria = new DaoCriteria();
            criteria.limit = limit;
            criteria.offset = offset;
            return criteria;
        }
    }
}
