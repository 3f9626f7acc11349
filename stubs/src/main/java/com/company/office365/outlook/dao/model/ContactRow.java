// Stand-in for the Outlook module's contact row.
package com.company.office365.outlook.dao.model;

import com.company.product.row.AbstractRow;

public class ContactRow extends AbstractRow {

    public static final int EXTERNAL_ID = 1, FOLDER_ID = 2, DISPLAY_NAME = 3, POINT_ID = 4, STATUS = 5;

    public ContactRow() {
        super(6, POINT_ID, STATUS, EXTERNAL_ID, -1);
    }

    @Override public String getVidPrefix() { return "OutlookContacts"; }

    public String getFolderId() { return (String) getColumnValue(FOLDER_ID); }
    public void setFolderId(String folderId) { setColumnValue(FOLDER_ID, folderId); }
    public String getDisplayName() { return (String) getColumnValue(DISPLAY_NAME); }
    public void setDisplayName(String displayName) { setColumnValue(DISPLAY_NAME, displayName); }
}
