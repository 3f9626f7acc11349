/*
 * Reads the group's owners, then its members, page by page from the user gate and saves each page
 * as a batch of new user rows tied to the point. The members counters are started before the reads
 * and finished in a finally block. Each page adds its size to the processed and saved counts.
 */
package com.company.office365.groups.handler.backup;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.AbstractVoidHandler;
import com.company.office365.groups.dao.model.GroupRow;
import com.company.office365.groups.data.GroupsSessionFactory;
import com.company.office365.groups.util.GroupsUtil;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.UserType;
import com.company.office365.outlook.gate.model.item.User;
import com.company.office365.util.Office365Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Saves the group's owners and members as user rows of the point. The post backup takes the
 * folder owner from these rows, so a point always gets them before its posts.
 */
public class BackupGroupMemberHandler extends AbstractVoidHandler<GroupsSessionFactory<?, ?>> {

    private final PointRow pointRow;
    private final GroupRow groupRow;

    public BackupGroupMemberHandler(PointRow pointRow, GroupRow groupRow) {
        this.pointRow = pointRow;
        this.groupRow = groupRow;
    }

    @Override
    protected void voidHandle() {
        // finished runs even when a gate call or save throws, so the counters are closed on
        // failure too.
        getSessionFactory().getDetailedMembers().started();
        try {
            backupMembers(UserType.OWNER);
            backupMembers(UserType.MEMBER);
        } finally {
            getSessionFactory().getDetailedMembers().finished();
        }
    }

    /**
     * Same request as MGCalculateItemsHandler's discovery, so the saved users are the discovered
     * ones. A user who is both owner and member gets one row of each type.
     */
    private void backupMembers(UserType userType) {
        // For an owner the path is groups, the group's external id and the owner member path
        // joined by slashes. The grant type follows the user type, and $top asks for pages of up
        // to 500 users.
        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/",
                "groups", groupRow.getExternalId(), GroupsUtil.getMemberPathByType(userType)))
                .setGrantType(Office365Util.getGrantType(userType))
                .setParam("$top", 500);
        IteratorGate<User> iteratorGate = getSessionFactory().getGateFactory().getUserGate().bind(criteria);
        long saved = 0;
        while (iteratorGate.hasNext()) {
            List<UserRow> userRows = new ArrayList<>();
            // Each user gets a freshly generated id, so a user seen in several points has a
            // separate row in each.
            for (User user : iteratorGate.next()) {
                UserRow userRow = new UserRow();
                userRow.generateId(getSessionFactory());
                userRow.setExternalId(user.getId());
                userRow.setDisplayName(user.getDisplayName());
                userRow.setMail(user.getMail());
                userRow.setType(userType);
                userRow.setStatus(Status.ACTIVE);
                userRow.setPointId(pointRow.getId());
                userRows.add(userRow);
            }
            // The counters grow by the page size only after saveTotal returns.
            getSessionFactory().getDaoFactory().getUserDao().saveTotal(userRows);
            getSessionFactory().getDetailedMembers().getProcessedCount().addAndGet(userRows.size());
            getSessionFactory().getDetailedMembers().getSavedCount().addAndGet(userRows.size());
            // saved only feeds the log line; for two pages of 500 and 20 users it ends at 520.
            saved += userRows.size();
        }
        getSessionFactory().info("Saved {} group users of type {}", saved, userType);
    }
}
