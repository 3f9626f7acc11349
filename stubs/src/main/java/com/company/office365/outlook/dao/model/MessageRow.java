// Stand-in for the Outlook module's mail message row.
package com.company.office365.outlook.dao.model;

import com.company.product.row.AbstractRow;

import java.sql.Timestamp;

public class MessageRow extends AbstractRow {

    public static final int EXTERNAL_ID = 1, CHANGE_KEY = 2, FOLDER_ID = 3, SUBJECT = 4, CREATED = 5, MODIFIED = 6,
            RECEIVED = 7, IMPORTANCE = 8, HAS_ATTACHMENTS = 9, SENDER_ADDRESS = 10, SENDER_NAME = 11, SIZE = 12,
            POINT_ID = 20, CHECKSUM = 21, STATUS = 22;

    public MessageRow() {
        super(23, POINT_ID, STATUS, EXTERNAL_ID, CHECKSUM);
    }

    @Override public String getVidPrefix() { return "OutlookMessages"; }

    public String getChangeKey() { return (String) getColumnValue(CHANGE_KEY); }
    public void setChangeKey(String changeKey) { setColumnValue(CHANGE_KEY, changeKey); }
    public String getFolderId() { return (String) getColumnValue(FOLDER_ID); }
    public void setFolderId(String folderId) { setColumnValue(FOLDER_ID, folderId); }
    public String getSubject() { return (String) getColumnValue(SUBJECT); }
    public void setSubject(String subject) { setColumnValue(SUBJECT, subject); }
    public Timestamp getCreated() { return (Timestamp) getColumnValue(CREATED); }
    public void setCreated(Timestamp created) { setColumnValue(CREATED, created); }
    public Timestamp getModified() { return (Timestamp) getColumnValue(MODIFIED); }
    public void setModified(Timestamp modified) { setColumnValue(MODIFIED, modified); }
    public Timestamp getReceived() { return (Timestamp) getColumnValue(RECEIVED); }
    public void setReceived(Timestamp received) { setColumnValue(RECEIVED, received); }
    public String getImportance() { return (String) getColumnValue(IMPORTANCE); }
    public void setImportance(String importance) { setColumnValue(IMPORTANCE, importance); }
    public Boolean getHasAttachments() { return (Boolean) getColumnValue(HAS_ATTACHMENTS); }
    public void setHasAttachments(Boolean hasAttachments) { setColumnValue(HAS_ATTACHMENTS, hasAttachments); }
    public String getSenderAddress() { return (String) getColumnValue(SENDER_ADDRESS); }
    public void setSenderAddress(String senderAddress) { setColumnValue(SENDER_ADDRESS, senderAddress); }
    public String getSenderName() { return (String) getColumnValue(SENDER_NAME); }
    public void setSenderName(String senderName) { setColumnValue(SENDER_NAME, senderName); }
    public Long getSize() { return (Long) getColumnValue(SIZE); }
    public void setSize(Long size) { setColumnValue(SIZE, size); }
}
