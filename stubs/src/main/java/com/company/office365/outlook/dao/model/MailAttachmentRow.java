// Stand-in for the Outlook module's mail attachment row.
package com.company.office365.outlook.dao.model;

import com.company.product.row.AbstractRow;

public class MailAttachmentRow extends AbstractRow {

    public static final int EXTERNAL_ID = 1, MESSAGE_ID = 2, NAME = 3, TYPE = 4, SIZE = 5, CONTENT_TYPE = 6,
            POINT_ID = 7, STATUS = 8;

    public MailAttachmentRow() {
        super(9, POINT_ID, STATUS, EXTERNAL_ID, -1);
    }

    @Override public String getVidPrefix() { return "OutlookMailAttachments"; }

    public String getMessageId() { return (String) getColumnValue(MESSAGE_ID); }
    public void setMessageId(String messageId) { setColumnValue(MESSAGE_ID, messageId); }
    public String getName() { return (String) getColumnValue(NAME); }
    public void setName(String name) { setColumnValue(NAME, name); }
    public String getType() { return (String) getColumnValue(TYPE); }
    public void setType(String type) { setColumnValue(TYPE, type); }
    public Long getSize() { return (Long) getColumnValue(SIZE); }
    public void setSize(Long size) { setColumnValue(SIZE, size); }
    public String getContentType() { return (String) getColumnValue(CONTENT_TYPE); }
    public void setContentType(String contentType) { setColumnValue(CONTENT_TYPE, contentType); }
}
