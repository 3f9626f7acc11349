package com.company.office365.groups.handler.backup;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.handler.AbstractVoidHandler;
import com.company.office365.groups.dao.model.GroupRow;
import com.company.office365.groups.data.GroupsSessionFactory;

/**
 * Saves the group row into the point. Every point holds its own group row, which is what the
 * post backup and recovery find through getRecursiveFull.
 */
public class BackupGroupHandler extends AbstractVoidHandler<GroupsSessionFactory<?, ?>> {

    private final PointRow pointRow;
    private final GroupRow groupRow;

    public BackupGroupHandler(PointRow pointRow, GroupRow groupRow) {
        this.pointRow = pointRow;
        this.groupRow = groupRow;
    }

    @Override
    protected void voidHandle() {
        groupRow.generateId(getSessionFactory());
        groupRow.setPointId(pointRow.getId());
        groupRow.setStatus(Status.ACTIVE);
        getSessionFactory().getDaoFactory().getGroupDao().save(groupRow);
        getSessionFactory().getDetailedGroups().getProcessedCount().incrementAndGet();
        getSessionFactory().getDetailedGroups().getSavedCount().incrementAndGet();
        getSessionFactory().info("Saved group \"{}\"", groupRow.getDisplayName());
    }
}
