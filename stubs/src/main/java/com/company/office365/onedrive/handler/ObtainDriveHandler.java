// Stand-in for the OneDrive module's drive lookup: reads a drive through Graph into a new (unsaved) DriveRow.
package com.company.office365.onedrive.handler;

import com.company.core.dao.model.data.Status;
import com.company.core.handler.Handler;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.gate.model.item.Drive;
import com.company.office365.util.Office365Util;

public class ObtainDriveHandler extends Handler<DriveRow, OneDriveSessionFactory<?, ?>> {

    private final String id;

    public ObtainDriveHandler(String id) {
        this.id = id;
    }

    @Override
    protected DriveRow handle() {
        Drive drive = getSessionFactory().getGateFactory().getDriveGate().get(Office365Util.createCriteriaV1(String.join("/", "drives", id)));
        DriveRow driveRow = new DriveRow();
        driveRow.generateId(getSessionFactory());
        driveRow.setExternalId(drive.getId());
        driveRow.setName(drive.getName());
        driveRow.setType(drive.getDriveType());
        driveRow.setStatus(Status.ACTIVE);
        return driveRow;
    }
}
