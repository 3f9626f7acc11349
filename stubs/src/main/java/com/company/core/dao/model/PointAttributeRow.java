// Stand-in for the host's point attribute row: a named string or number recorded with a point.
package com.company.core.dao.model;

import com.company.core.dao.model.data.AttributeCode;
import com.company.product.row.AbstractRow;

public class PointAttributeRow extends AbstractRow {

    public static final int POINT_ID = 1, CODE = 2, STRING_VALUE = 3, LONG_VALUE = 4;

    public PointAttributeRow() {
        super(5, POINT_ID, -1, -1, -1);
    }

    @Override public String getVidPrefix() { return "PointAttributes"; }

    public void setCode(AttributeCode code) { setColumnValue(CODE, code); }
    public String getStringValue() { return (String) getColumnValue(STRING_VALUE); }
    public void setStringValue(String value) { setColumnValue(STRING_VALUE, value); }
}
