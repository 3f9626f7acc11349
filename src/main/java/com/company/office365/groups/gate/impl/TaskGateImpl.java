/*
 * Typed gate for Graph planner tasks, adding nothing to the inherited Office 365 gate beyond
 * passing it the groups session factory.
 */
package com.company.office365.groups.gate.impl;

import com.company.office365.groups.data.GroupsSessionFactory;
import com.company.office365.groups.gate.TaskGate;
import com.company.office365.groups.gate.model.Task;
import com.company.office365.outlook.gate.AbstractOffice365Gate;

public class TaskGateImpl extends AbstractOffice365Gate<Task> implements TaskGate {

    public TaskGateImpl(GroupsSessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
