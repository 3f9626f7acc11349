package com.company.office365.groups.gate;

import com.company.office365.groups.gate.model.Plan;
import com.company.office365.outlook.gate.Office365Gate;

public interface PlanGate extends Office365Gate<Plan> {
    /**
     * Path of a group's planner plans under groups/{id}.
     */
    String PLAN_PATH = "planner/plans";
}
