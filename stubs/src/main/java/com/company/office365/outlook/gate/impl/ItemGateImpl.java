// Stand-in for the Outlook module's Graph gate of other mailbox items (contacts, events, attachments), as plain JSON.
package com.company.office365.outlook.gate.impl;

import com.company.core.data.SessionFactory;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class ItemGateImpl extends AbstractOffice365Gate<ObjectNode> {

    public ItemGateImpl(SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
