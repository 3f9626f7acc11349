/*
 * Picks the backup path for a group session: OutlookUtil decides whether only MS Graph is used,
 * the choice is logged, and either MGBackupHandler or the EWS branch's BackupHandler runs as a
 * child handler.
 */
package com.company.office365.groups.handler.backup;

import com.company.core.handler.AbstractVoidHandler;
import com.company.office365.groups.data.GroupsSessionFactory;
import com.company.office365.groups.handler.backup.msgraph.MGBackupHandler;
import com.company.office365.outlook.util.OutlookUtil;

public class CommonBackupHandler extends AbstractVoidHandler<GroupsSessionFactory<?, ?>> {

    protected void voidHandle() {
        boolean useMsGraphApiOnly = OutlookUtil.needToBackupWithMsGraphApiOnly(getSessionFactory());
        getSessionFactory().info("Backup will be executed via {} API", useMsGraphApiOnly ? "MS Graph" : "EWS");
        if (useMsGraphApiOnly) {
            handleChild(new MGBackupHandler());
        } else {
            handleChild(new BackupHandler());
        }
    }

}
