// Stand-in for the OneDrive module's gate factory: adds the gates of drives and drive items to the Outlook ones.
package com.company.office365.onedrive.gate;

import com.company.core.data.SessionFactory;
import com.company.office365.onedrive.gate.model.item.Drive;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.outlook.gate.Office365Gate;
import com.company.office365.outlook.gate.OutlookGateFactory;

public class OneDriveGateFactory extends OutlookGateFactory {

    public Office365Gate<Drive> getDriveGate() {
        return (DriveGate) getInstance(DriveGate.class);
    }

    public Office365Gate<DriveItem> getDriveItemGate() {
        return (DriveItemGate) getInstance(DriveItemGate.class);
    }

    static class DriveGate extends AbstractOffice365Gate<Drive> {
        public DriveGate(SessionFactory<?, ?> sessionFactory) { super(sessionFactory); }
    }

    static class DriveItemGate extends AbstractOffice365Gate<DriveItem> {
        public DriveItemGate(SessionFactory<?, ?> sessionFactory) { super(sessionFactory); }
    }
}
