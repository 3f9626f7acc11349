/*
 * Conversation gate with no behavior of its own: it hands the groups session factory to the shared
 * Office 365 gate base, whose inherited methods serve every call.
 */
package com.company.office365.groups.gate.impl;

import com.company.office365.groups.data.GroupsSessionFactory;
import com.company.office365.groups.gate.ConversationGate;
import com.company.office365.groups.gate.model.Conversation;
import com.company.office365.outlook.gate.AbstractOffice365Gate;

public class ConversationGateImpl extends AbstractOffice365Gate<Conversation> implements ConversationGate {

    public ConversationGateImpl(GroupsSessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
