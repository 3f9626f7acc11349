// Stand-in for the OneDrive module's drive item (file or folder) row.
package com.company.office365.onedrive.dao.model;

import com.company.product.row.AbstractRow;

import java.sql.Timestamp;

public class DriveItemRow extends AbstractRow {

    public static final int EXTERNAL_ID = 1, DRIVE_ID = 2, PARENT_ID = 3, NAME = 4, FOLDER = 5, SIZE = 6,
            MIME_TYPE = 7, MODIFIED = 8, POINT_ID = 9, STATUS = 10, CHECKSUM = 11;

    public DriveItemRow() {
        super(12, POINT_ID, STATUS, EXTERNAL_ID, CHECKSUM);
    }

    @Override public String getVidPrefix() { return "Office365DriveItems"; }

    public String getDriveId() { return (String) getColumnValue(DRIVE_ID); }
    public void setDriveId(String driveId) { setColumnValue(DRIVE_ID, driveId); }
    public String getParentId() { return (String) getColumnValue(PARENT_ID); }
    public void setParentId(String parentId) { setColumnValue(PARENT_ID, parentId); }
    public String getName() { return (String) getColumnValue(NAME); }
    public void setName(String name) { setColumnValue(NAME, name); }
    public boolean isFolder() { return Boolean.TRUE.equals(getColumnValue(FOLDER)); }
    public void setFolder(boolean folder) { setColumnValue(FOLDER, folder); }
    public Long getSize() { return (Long) getColumnValue(SIZE); }
    public void setSize(Long size) { setColumnValue(SIZE, size); }
    public String getMimeType() { return (String) getColumnValue(MIME_TYPE); }
    public void setMimeType(String mimeType) { setColumnValue(MIME_TYPE, mimeType); }
    public Timestamp getModified() { return (Timestamp) getColumnValue(MODIFIED); }
    public void setModified(Timestamp modified) { setColumnValue(MODIFIED, modified); }
}
