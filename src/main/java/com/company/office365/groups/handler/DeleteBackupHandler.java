package com.company.office365.groups.handler;

import com.company.core.dao.FileDao;
import com.company.core.dao.PointDao;
import com.company.core.dao.model.PointRow;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.util.RepositoryUtil;
import com.company.office365.groups.data.GroupsSessionFactory;
import com.company.product.dao.AbstractDao;
import com.company.product.exception.CommonException;
import com.company.product.row.AbstractRow;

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

        // A later point keeps only its changes and reads the rest through this one, so it would
        // lose data.
        PointRow childFilter = new PointRow();
        childFilter.setParentId(pointRow.getId());
        if (!pointDao.getRows(childFilter).isEmpty()) {
            throw CommonException.build("Point \"%s\" has later incremental points and cannot be removed", pointRow.getId());
        }

        FileDao fileDao = getSessionFactory().getDaoFactory().getFileDao();
        long removed = 0;
        for (AbstractDao<?> dao : getSessionFactory().getDaoFactory().getDaos()) {
            for (AbstractRow row : dao.getPointRows(pointRow.getId())) {
                fileDao.deleteAll(row);
                dao.delete(row.getId());
                removed++;
            }
        }
        pointDao.delete(pointRow.getId());
        getSessionFactory().info("Removed point \"{}\" with {} rows", pointRow.getId(), removed);
    }
}
