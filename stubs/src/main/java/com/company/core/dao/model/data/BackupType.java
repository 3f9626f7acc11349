// Stand-in for the host's point kind: a full point, or an incremental one over its parent.
package com.company.core.dao.model.data;

public enum BackupType {
    FULL, INCREMENTAL
}
