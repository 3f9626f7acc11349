package com.company.office365.groups.gate;

import com.company.office365.groups.gate.model.Task;
import com.company.office365.outlook.gate.Office365Gate;

public interface TaskGate extends Office365Gate<Task> {
    /**
     * Path segment of a plan's tasks, e.g. planner/plans/{id}/tasks.
     */
    String TASK_PATH = "tasks";
}
