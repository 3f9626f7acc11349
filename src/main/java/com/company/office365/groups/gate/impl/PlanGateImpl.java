/*
 * Typed gate for Graph planner plans, adding nothing to the inherited Office 365 gate beyond
 * passing it the groups session factory.
 */
package com.company.office365.groups.gate.impl;

import com.company.office365.groups.data.GroupsSessionFactory;
import com.company.office365.groups.gate.PlanGate;
import com.company.office365.groups.gate.model.Plan;
import com.company.office365.outlook.gate.AbstractOffice365Gate;

public class PlanGateImpl extends AbstractOffice365Gate<Plan> implements PlanGate {

    public PlanGateImpl(GroupsSessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
