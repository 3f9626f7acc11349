// Stand-in for the OneDrive module's gate factory: adds the gates of drives and drive items to the Outlook ones.
package com.company.office365.onedrive.gate;

import com.company.office365.onedrive.gate.impl.DriveGateImpl;
import com.company.office365.onedrive.gate.impl.DriveItemGateImpl;
import com.company.office365.onedrive.gate.model.item.Drive;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.outlook.gate.Office365Gate;
import com.company.office365.outlook.gate.OutlookGateFactory;

public class OneDriveGateFactory extends OutlookGateFactory {

    public Office365Gate<Drive> getDriveGate() {
        return (DriveGateImpl) getInstance(DriveGateImpl.class);
    }

    public Office365Gate<DriveItem> getDriveItemGate() {
        return (DriveItemGateImpl) getInstance(DriveItemGateImpl.class);
    }
}
