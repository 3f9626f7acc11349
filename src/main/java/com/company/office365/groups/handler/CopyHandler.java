package com.company.office365.groups.handler;

import com.company.core.dao.PointAttributeDao;
import com.company.core.dao.model.PointAttributeRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.office365.groups.util.GroupsUtil;
import com.company.product.dao.AbstractDao;
import com.company.product.row.AbstractRow;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Copies the request's savepoint into a new full point: every row it shows, with its blobs, under
 * a new id. The copy keeps the version, name and attributes of the source, so it reads the same
 * and the next incremental backup may build on it.
 */
public class CopyHandler extends AbstractBrowseHandler<String> {

    @Override
    protected String handle() {
        PointRow sourcePoint = getPointRow();
        PointRow pointRow = sourcePoint.copy();
        pointRow.generateId(getSessionFactory());
        pointRow.setParentId(null);
        pointRow.setType(BackupType.FULL);
        pointRow.setCreated(new Timestamp(System.currentTimeMillis()));
        getDaoFactory().getPointDao().save(pointRow);

        PointAttributeDao pointAttributeDao = getDaoFactory().getPointAttributeDao();
        for (PointAttributeRow attributeRow : pointAttributeDao.getPointRows(sourcePoint.getId())) {
            PointAttributeRow copy = attributeRow.copy();
            copy.generateId(getSessionFactory());
            copy.setPointId(pointRow.getId());
            pointAttributeDao.save(copy);
        }

        // Rows point at each other by row id (a message at its folder, a file at its parent), so
        // all new ids must be known before any copy is saved.
        Map<String, String> newIds = new HashMap<>();
        List<Runnable> saves = new ArrayList<>();
        for (AbstractDao<?> dao : getDaoFactory().getDaos()) {
            if (dao != getDaoFactory().getPointDao() && dao != pointAttributeDao) {
                saves.add(copyRows(dao, sourcePoint, pointRow, newIds));
            }
        }
        saves.forEach(Runnable::run);
        getSessionFactory().info("Copied point \"{}\" with {} rows into point \"{}\"", sourcePoint.getId(), newIds.size(), pointRow.getId());
        return pointRow.getId();
    }

    /**
     * Makes the copies and their blobs now and returns the step that remaps their references and
     * saves them.
     */
    private <R extends AbstractRow> Runnable copyRows(AbstractDao<R> dao, PointRow sourcePoint, PointRow pointRow, Map<String, String> newIds) {
        List<R> copies = new ArrayList<>();
        for (R row : GroupsUtil.getVisibleRows(dao, sourcePoint)) {
            R copy = row.copy();
            copy.generateId(getSessionFactory());
            copy.setPointId(pointRow.getId());
            // Everything is new in a full point, including items changed in an incremental one.
            if (copy.getStatus() != null) {
                copy.setStatus(Status.ACTIVE);
            }
            getDaoFactory().getFileDao().copy(row, copy);
            newIds.put(row.getId(), copy.getId());
            copies.add(copy);
        }
        return () -> {
            for (R copy : copies) {
                for (int i = 1; i < copy.getColumnCount(); i++) {
                    Object value = copy.getColumnValue(i);
                    if (value instanceof String && newIds.containsKey(value)) {
                        copy.setColumnValue(i, newIds.get(value));
                    }
                }
            }
            dao.saveTotal(copies);
        };
    }
}
