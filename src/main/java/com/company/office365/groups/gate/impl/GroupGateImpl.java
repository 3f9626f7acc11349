/*
 * Typed gate for Graph groups; every request method is inherited from the Office 365 gate, which
 * receives the groups session factory here.
 */
package com.company.office365.groups.gate.impl;

import com.company.office365.groups.data.GroupsSessionFactory;
import com.company.office365.groups.gate.GroupGate;
import com.company.office365.groups.gate.model.Group;
import com.company.office365.outlook.gate.AbstractOffice365Gate;

public class GroupGateImpl extends AbstractOffice365Gate<Group> implements GroupGate {

    public GroupGateImpl(GroupsSessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
