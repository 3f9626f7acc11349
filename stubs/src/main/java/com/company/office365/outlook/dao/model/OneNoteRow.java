// Stand-in for the Outlook module's OneNote row (notebook, section or page).
package com.company.office365.outlook.dao.model;

import com.company.product.row.AbstractRow;

public class OneNoteRow extends AbstractRow {

    public static final int EXTERNAL_ID = 1, TYPE = 2, DISPLAY_NAME = 3, POINT_ID = 4, STATUS = 5;

    public OneNoteRow() {
        super(6, POINT_ID, STATUS, EXTERNAL_ID, -1);
    }

    @Override public String getVidPrefix() { return "Office365OneNotes"; }

    public String getType() { return (String) getColumnValue(TYPE); }
    public String getDisplayName() { return (String) getColumnValue(DISPLAY_NAME); }
}
