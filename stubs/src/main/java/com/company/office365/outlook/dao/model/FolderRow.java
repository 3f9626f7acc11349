// Stand-in for the Outlook module's mailbox folder row.
package com.company.office365.outlook.dao.model;

import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.product.row.AbstractRow;

public class FolderRow extends AbstractRow {

    public static final int EXTERNAL_ID = 1, DISPLAY_NAME = 2, WELL_KNOWN_NAME = 3, TYPE = 4, USER_ID = 5, PARENT_ID = 6,
            POINT_ID = 7, STATUS = 8, READ_ONLY = 9, CHECKSUM = 10;

    public FolderRow() {
        super(11, POINT_ID, STATUS, EXTERNAL_ID, CHECKSUM);
    }

    @Override public String getVidPrefix() { return "OutlookFolders"; }

    public String getDisplayName() { return (String) getColumnValue(DISPLAY_NAME); }
    public void setDisplayName(String displayName) { setColumnValue(DISPLAY_NAME, displayName); }
    public String getWellKnownName() { return (String) getColumnValue(WELL_KNOWN_NAME); }
    public void setWellKnownName(String wellKnownName) { setColumnValue(WELL_KNOWN_NAME, wellKnownName); }
    public FolderType getType() { return (FolderType) getColumnValue(TYPE); }
    public void setType(FolderType type) { setColumnValue(TYPE, type); }
    public String getUserId() { return (String) getColumnValue(USER_ID); }
    public void setUserId(String userId) { setColumnValue(USER_ID, userId); }
    public String getParentId() { return (String) getColumnValue(PARENT_ID); }
    public void setParentId(String parentId) { setColumnValue(PARENT_ID, parentId); }
    public Boolean getReadOnly() { return (Boolean) getColumnValue(READ_ONLY); }
    public void setReadOnly(Boolean readOnly) { setColumnValue(READ_ONLY, readOnly); }
}
