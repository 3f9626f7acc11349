package com.company.office365.groups.handler;

import com.company.core.dao.FileDao;
import com.company.core.dao.PointDao;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.util.RepositoryUtil;
import com.company.office365.groups.data.GroupsSessionFactory;
import com.company.product.dao.AbstractDao;
import com.company.product.exception.CommonException;
import com.company.product.row.AbstractRow;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Removes one point with its rows and blobs. The backup flow sets DELETE_POINT_ID for the point
 * of a failed backup; otherwise the request's savepoint is removed.
 */
public class DeleteBackupHandler extends AbstractVoidHandler<GroupsSessionFactory<?, ?>> {

    @Override
    protected void voidHandle() {
        PointDao pointDao = getSessionFactory().getDaoFactory().getPointDao();
        PointRow pointRow;
        Object failedPointId = getSessionFactory().getCachedValue("DELETE_POINT_ID");
        if (failedPointId != null) {
            PointRow searchRow = new PointRow();
            searchRow.setId((String) failedPointId);
            pointRow = pointDao.get(searchRow);
        } else {
            pointRow = RepositoryUtil.getSourceSavepoint(getSessionFactory());
        }
        if (pointRow == null) {
            throw CommonException.build("Point \"%s\" not found", failedPointId);
        }

        // A later point keeps only its changes and reads the rest through this one: the rows it
        // still shows move into it, and it takes this point's place in the chain.
        PointRow childFilter = new PointRow();
        childFilter.setParentId(pointRow.getId());
        List<PointRow> children = pointDao.getRows(childFilter);
        if (children.size() > 1) {
            throw CommonException.build("Point \"%s\" has several later points and cannot be removed", pointRow.getId());
        }
        PointRow childRow = children.isEmpty() ? null : children.get(0);

        FileDao fileDao = getSessionFactory().getDaoFactory().getFileDao();
        long removed = 0;
        for (AbstractDao<?> dao : getSessionFactory().getDaoFactory().getDaos()) {
            removed += removeRows(dao, pointRow, dao == getSessionFactory().getDaoFactory().getPointAttributeDao() ? null : childRow, fileDao);
        }
        if (childRow != null) {
            childRow.setParentId(pointRow.getParentId());
            if (childRow.getParentId() == null) {
                childRow.setType(BackupType.FULL);
            }
            pointDao.save(childRow);
        }
        pointDao.delete(pointRow.getId());
        getSessionFactory().info("Removed point \"{}\" with {} rows", pointRow.getId(), removed);
    }

    /**
     * Removes the point's rows with their blobs, except those the later point shows, which move
     * into it with their blobs. Returns the number removed.
     */
    private <R extends AbstractRow> long removeRows(AbstractDao<R> dao, PointRow pointRow, PointRow childRow, FileDao fileDao) {
        Set<String> shown = childRow == null ? Set.of() : dao.getRecursiveFull(childRow, AbstractDao.EMPTY_CRITERIA).stream()
                .map(AbstractRow::getId)
                .collect(Collectors.toSet());
        long removed = 0;
        for (R row : dao.getPointRows(pointRow.getId())) {
            if (shown.contains(row.getId())) {
                row.setPointId(childRow.getId());
                dao.save(row);
            } else {
                fileDao.deleteAll(row);
                dao.delete(row.getId());
                removed++;
            }
        }
        return removed;
    }
}
