// Stand-in for the Outlook module's Graph gate of mail messages.
package com.company.office365.outlook.gate.impl;

import com.company.core.data.SessionFactory;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.outlook.gate.model.item.Message;

public class MessageGateImpl extends AbstractOffice365Gate<Message> {

    public MessageGateImpl(SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
