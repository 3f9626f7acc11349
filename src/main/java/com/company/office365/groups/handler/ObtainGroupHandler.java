/*
 * Fetches one group by id from the group gate and copies its fields into a new active GroupRow,
 * which is logged and returned without an id or point id.
 */
package com.company.office365.groups.handler;

import com.company.core.dao.model.data.Status;
import com.company.core.handler.Handler;
import com.company.office365.groups.dao.model.GroupRow;
import com.company.office365.groups.data.GroupsSessionFactory;
import com.company.office365.groups.gate.GroupGate;
import com.company.office365.groups.gate.model.Group;
import com.company.office365.util.Office365Util;

/**
 * Reads a group from Graph into a row that is not saved; BackupGroupHandler saves it into a point.
 */
public class ObtainGroupHandler extends Handler<GroupRow, GroupsSessionFactory<?, ?>> {

    private final String groupId;

    public ObtainGroupHandler(String groupId) {
        this.groupId = groupId;
    }

    @Override
    protected GroupRow handle() {
        // The request path is GROUP_PATH and the group id joined by a slash.
        Group group = getSessionFactory().getGateFactory().getGroupGate()
                .get(Office365Util.createCriteriaV1(String.join("/", GroupGate.GROUP_PATH, groupId)));
        GroupRow groupRow = new GroupRow();
        groupRow.setExternalId(group.getId());
        groupRow.setDisplayName(group.getDisplayName());
        groupRow.setMail(group.getMail());
        groupRow.setDescription(group.getDescription());
        // Group types become one comma-joined string, so a list of two types A and B is stored as
        // "A,B". A null list stays null rather than becoming an empty string.
        groupRow.setGroupTypes(group.getGroupTypes() == null ? null : String.join(",", group.getGroupTypes()));
        groupRow.setMailEnabled(group.getMailEnabled());
        groupRow.setSecurityEnabled(group.getSecurityEnabled());
        groupRow.setStatus(Status.ACTIVE);
        getSessionFactory().info("Group: \"{}\" \"{}\"", groupRow.getExternalId(), groupRow.getDisplayName());
        return groupRow;
    }
}
