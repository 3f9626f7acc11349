// Stand-in for the host's recovery point row: one backup run, incremental over its parent point.
package com.company.core.dao.model;

import com.company.core.dao.model.data.BackupType;
import com.company.product.row.AbstractRow;

import java.sql.Timestamp;

public class PointRow extends AbstractRow {

    public static final int PARENT_ID = 1, TYPE = 2, NAME = 3, BACKUP_NAME = 4, VERSION = 5, CREATED = 6;

    public PointRow() {
        // A point is not itself held by a point.
        super(7, -1, -1, -1, -1);
    }

    @Override public String getVidPrefix() { return "Points"; }

    public String getParentId() { return (String) getColumnValue(PARENT_ID); }
    public void setParentId(String parentId) { setColumnValue(PARENT_ID, parentId); }
    public BackupType getType() { return (BackupType) getColumnValue(TYPE); }
    public void setType(BackupType type) { setColumnValue(TYPE, type); }
    public void setName(String name) { setColumnValue(NAME, name); }
    public void setBackupName(String backupName) { setColumnValue(BACKUP_NAME, backupName); }
    public String getVersion() { return (String) getColumnValue(VERSION); }
    public void setVersion(String version) { setColumnValue(VERSION, version); }
    public void setCreated(Timestamp created) { setColumnValue(CREATED, created); }
}
