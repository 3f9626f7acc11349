// Stand-in for the Outlook module's calendar event row.
package com.company.office365.outlook.dao.model;

import com.company.product.row.AbstractRow;

public class CalendarRow extends AbstractRow {

    public static final int EXTERNAL_ID = 1, FOLDER_ID = 2, SUBJECT = 3, POINT_ID = 4, STATUS = 5;

    public CalendarRow() {
        super(6, POINT_ID, STATUS, EXTERNAL_ID, -1);
    }

    @Override public String getVidPrefix() { return "OutlookCalendars"; }

    public String getFolderId() { return (String) getColumnValue(FOLDER_ID); }
    public void setFolderId(String folderId) { setColumnValue(FOLDER_ID, folderId); }
    public String getSubject() { return (String) getColumnValue(SUBJECT); }
    public void setSubject(String subject) { setColumnValue(SUBJECT, subject); }
}
