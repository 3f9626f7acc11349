/*
 * Conversation thread gate with no behavior of its own: it hands the groups session factory to the
 * shared Office 365 gate base, whose inherited methods serve every call.
 */
package com.company.office365.groups.gate.impl;

import com.company.office365.groups.data.GroupsSessionFactory;
import com.company.office365.groups.gate.ConversationThreadGate;
import com.company.office365.groups.gate.model.ConversationThread;
import com.company.office365.outlook.gate.AbstractOffice365Gate;

public class ConversationThreadGateImpl extends AbstractOffice365Gate<ConversationThread> implements ConversationThreadGate {

    public ConversationThreadGateImpl(GroupsSessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
