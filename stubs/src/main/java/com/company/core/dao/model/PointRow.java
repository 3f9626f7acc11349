// Stand-in for the host's recovery point row: one backup run, incremental over its parent point.
package com.company.core.dao.model;

import com.company.core.dao.model.data.BackupType;
import com.company.product.row.AbstractRow;

import java.sql.Timestamp;

/** A point is not itself held by a point, so it has no point, status, external id or checksum column. */
public class PointRow extends AbstractRow {

    public static final int PARENT_ID = 1, TYPE = 2, NAME = 3, BACKUP_NAME = 4, VERSION = 5, CREATED = 6;

    public PointRow() {
        super(7);
    }

    @Override protected int getPointIndex() { return -1; }
    @Override protected int getStatusIndex() { return -1; }
    @Override protected int getExternalIdIndex() { return -1; }
    @Override protected int getChecksumIndex() { return -1; }
    @Override public String getVidPrefix() { return "Points"; }

    public String getParentId() { return (String) getColumnValue(PARENT_ID); }
    public void setParentId(String parentId) { setColumnValue(PARENT_ID, parentId); }
    public BackupType getType() { return (BackupType) getColumnValue(TYPE); }
    public void setType(BackupType type) { setColumnValue(TYPE, type); }
    /** The name of the backed-up item (a group's external id); equal for all points of one backup. */
    public String getName() { return (String) getColumnValue(NAME); }
    public void setName(String name) { setColumnValue(NAME, name); }
    public String getBackupName() { return (String) getColumnValue(BACKUP_NAME); }
    public void setBackupName(String backupName) { setColumnValue(BACKUP_NAME, backupName); }
    public String getVersion() { return (String) getColumnValue(VERSION); }
    public void setVersion(String version) { setColumnValue(VERSION, version); }
    public Timestamp getCreated() { return (Timestamp) getColumnValue(CREATED); }
    public void setCreated(Timestamp created) { setColumnValue(CREATED, created); }
}
