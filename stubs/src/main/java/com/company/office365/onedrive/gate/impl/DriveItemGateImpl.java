// Stand-in for the OneDrive module's Graph gate of drive items (folders and files).
package com.company.office365.onedrive.gate.impl;

import com.company.core.data.SessionFactory;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.outlook.gate.AbstractOffice365Gate;

public class DriveItemGateImpl extends AbstractOffice365Gate<DriveItem> {

    public DriveItemGateImpl(SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
