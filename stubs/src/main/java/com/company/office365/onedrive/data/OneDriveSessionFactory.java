// Stand-in for the OneDrive module's session: the drive counters on top of the mailbox ones.
package com.company.office365.onedrive.data;

import com.company.core.data.DetailedInfo;
import com.company.office365.onedrive.dao.OneDriveDaoFactory;
import com.company.office365.onedrive.gate.OneDriveGateFactory;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.util.resources.SharedResourcesProducer;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import static com.company.product.api.plugin.features.job.JobConstants.EXECUTION_LOGICAL_STEP.ONEDRIVE_BACKUP_ITEM_METADATA_AND_CONTENT;

public class OneDriveSessionFactory<D extends OneDriveDaoFactory, G extends OneDriveGateFactory> extends OutlookSessionFactory<D, G> {

    public OneDriveSessionFactory(PrimaryProtocol.Request request, SharedResourcesProducer<PrimaryProtocol.Status> resourcesProducer) {
        super(request, resourcesProducer);
        addCounters(ONEDRIVE_BACKUP_ITEM_METADATA_AND_CONTENT, "cnt_drv", "cnt_drv_fld", "cnt_fil");
    }

    public DetailedInfo getDetailedDrives() { return counter("cnt_drv"); }
    public DetailedInfo getDetailedFolders() { return counter("cnt_drv_fld"); }
    public DetailedInfo getDetailedFiles() { return counter("cnt_fil"); }
}
