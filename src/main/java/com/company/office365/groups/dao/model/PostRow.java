package com.company.office365.groups.dao.model;

import com.company.product.row.AbstractRow;

import java.sql.Timestamp;

/**
 * A group post of an older point, stored with its blob under OFFICE365_POST; only those points
 * hold post rows. Callers filter on columns 16 (point id) and 18 (status) by number.
 */
public class PostRow extends AbstractRow {

    private static final long serialVersionUID = -2256311927489031877L;

    public static final int EXTERNAL_ID = 1, SUBJECT = 3, CREATED = 4, RECEIVED = 5, IMPORTANCE = 6,
            HAS_ATTACHMENT = 7, SENDER_ADDRESS = 8, SENDER_NAME = 9, POINT_ID = 16, CHECKSUM = 17, STATUS = 18;

    public PostRow() {
        super(19, POINT_ID, STATUS, EXTERNAL_ID, CHECKSUM);
    }

    @Override
    public String getVidPrefix() {
        return "Office365Posts";
    }

    public String getSubject() {
        return (String) getColumnValue(SUBJECT);
    }

    public void setSubject(String subject) {
        setColumnValue(SUBJECT, subject);
    }

    public Timestamp getCreated() {
        return (Timestamp) getColumnValue(CREATED);
    }

    public Timestamp getReceived() {
        return (Timestamp) getColumnValue(RECEIVED);
    }

    public String getImportance() {
        return (String) getColumnValue(IMPORTANCE);
    }

    // A row without the flag counts as having no attachments.
    public boolean hasAttachment() {
        return Boolean.TRUE.equals(getColumnValue(HAS_ATTACHMENT));
    }

    public String getSenderAddress() {
        return (String) getColumnValue(SENDER_ADDRESS);
    }

    public String getSenderName() {
        return (String) getColumnValue(SENDER_NAME);
    }
}
