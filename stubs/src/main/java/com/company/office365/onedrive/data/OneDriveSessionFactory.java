// Stand-in for the OneDrive module's session: the drive counters and their backup details on top of the mailbox ones.
package com.company.office365.onedrive.data;

import com.company.core.data.DetailedInfo;
import com.company.office365.onedrive.dao.OneDriveDaoFactory;
import com.company.office365.onedrive.gate.OneDriveGateFactory;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.util.resources.SharedResourcesProducer;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.Map;

import static com.company.product.api.plugin.features.job.JobConstants.EXECUTION_LOGICAL_STEP.ONEDRIVE_BACKUP_ITEM_METADATA_AND_CONTENT;

public class OneDriveSessionFactory<D extends OneDriveDaoFactory, G extends OneDriveGateFactory> extends OutlookSessionFactory<D, G> {

    private final DetailedInfo detailedDrives = new DetailedInfo(ONEDRIVE_BACKUP_ITEM_METADATA_AND_CONTENT);
    private final DetailedInfo detailedFolders = new DetailedInfo(ONEDRIVE_BACKUP_ITEM_METADATA_AND_CONTENT);
    private final DetailedInfo detailedFiles = new DetailedInfo(ONEDRIVE_BACKUP_ITEM_METADATA_AND_CONTENT);

    public OneDriveSessionFactory(PrimaryProtocol.Request request, SharedResourcesProducer<PrimaryProtocol.Status> resourcesProducer) {
        super(request, resourcesProducer);
    }

    public DetailedInfo getDetailedDrives() { return detailedDrives; }
    public DetailedInfo getDetailedFolders() { return detailedFolders; }
    public DetailedInfo getDetailedFiles() { return detailedFiles; }

    @Override
    protected void fillBackupDetails(Map<String, Object> backupDetails) {
        super.fillBackupDetails(backupDetails);
        fillBackupDetails(backupDetails, "cnt_drv", detailedDrives);
        fillBackupDetails(backupDetails, "cnt_drv_fld", detailedFolders);
        fillBackupDetails(backupDetails, "cnt_fil", detailedFiles);
    }
}
