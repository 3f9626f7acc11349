// Stand-in for the Outlook module's user row (a mailbox owner, or a group's owner or member).
package com.company.office365.outlook.dao.model;

import com.company.office365.outlook.dao.model.data.UserType;
import com.company.product.row.AbstractRow;

public class UserRow extends AbstractRow {

    public static final int EXTERNAL_ID = 1, DISPLAY_NAME = 2, MAIL = 3, TYPE = 4, POINT_ID = 5, STATUS = 6;

    public UserRow() {
        super(7, POINT_ID, STATUS, EXTERNAL_ID, -1);
    }

    @Override public String getVidPrefix() { return "OutlookUsers"; }

    public String getDisplayName() { return (String) getColumnValue(DISPLAY_NAME); }
    public void setDisplayName(String displayName) { setColumnValue(DISPLAY_NAME, displayName); }
    public String getMail() { return (String) getColumnValue(MAIL); }
    public void setMail(String mail) { setColumnValue(MAIL, mail); }
    public UserType getType() { return (UserType) getColumnValue(TYPE); }
    public void setType(UserType type) { setColumnValue(TYPE, type); }
}
