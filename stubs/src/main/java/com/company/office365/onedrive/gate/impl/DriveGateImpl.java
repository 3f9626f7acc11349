// Stand-in for the OneDrive module's Graph gate of drives.
package com.company.office365.onedrive.gate.impl;

import com.company.core.data.SessionFactory;
import com.company.office365.onedrive.gate.model.item.Drive;
import com.company.office365.outlook.gate.AbstractOffice365Gate;

public class DriveGateImpl extends AbstractOffice365Gate<Drive> {

    public DriveGateImpl(SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
