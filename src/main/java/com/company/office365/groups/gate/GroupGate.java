package com.company.office365.groups.gate;

import com.company.office365.groups.gate.model.Group;
import com.company.office365.outlook.gate.Office365Gate;

public interface GroupGate extends Office365Gate<Group> {
    /**
     * Path segment used for group requests, e.g. groups/{id}.
     */
    String GROUP_PATH = "groups";
}
