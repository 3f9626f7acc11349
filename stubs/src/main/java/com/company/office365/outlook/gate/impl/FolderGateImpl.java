// Stand-in for the Outlook module's Graph gate of mail folders.
package com.company.office365.outlook.gate.impl;

import com.company.core.data.SessionFactory;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.outlook.gate.model.item.Folder;

public class FolderGateImpl extends AbstractOffice365Gate<Folder> {

    public FolderGateImpl(SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
