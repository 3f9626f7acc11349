// Stand-in for the host's repository helpers: the request's savepoint, point attributes, the previous backup of an incremental run and blob staging.
package com.company.core.util;

import com.company.core.dao.Repository;
import com.company.core.dao.model.PointAttributeRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.dao.model.data.BackupType;
import com.company.core.data.SessionFactory;
import com.company.product.dao.AbstractDao;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.row.AbstractRow;

import java.util.Collection;
import java.util.List;

public final class RepositoryUtil {

    private RepositoryUtil() {
    }

    /** The point the request names, or the newest point when it names none. */
    public static PointRow getSourceSavepoint(SessionFactory<?, ?> sessionFactory) {
        String savepointId = sessionFactory.getRequest().savepointId();
        List<PointRow> points = sessionFactory.getDaoFactory().getPointDao().getRows(new PointRow());
        PointRow point = savepointId == null || savepointId.isEmpty()
                ? (points.isEmpty() ? null : points.get(points.size() - 1))
                : sessionFactory.getDaoFactory().getPointDao().get(savepointId);
        if (point == null) {
            throw CommonException.build("Recovery point \"%s\" not found", savepointId);
        }
        return point;
    }

    public static PointAttributeRow createStringPointAttribute(SessionFactory<?, ?> sessionFactory, PointRow point,
                                                               AttributeCode code, String value) {
        return createPointAttribute(sessionFactory, point, code, PointAttributeRow.STRING_VALUE, value);
    }

    public static PointAttributeRow createLongPointAttribute(SessionFactory<?, ?> sessionFactory, PointRow point,
                                                             AttributeCode code, long value) {
        return createPointAttribute(sessionFactory, point, code, PointAttributeRow.LONG_VALUE, value);
    }

    private static PointAttributeRow createPointAttribute(SessionFactory<?, ?> sessionFactory, PointRow point, AttributeCode code,
                                                          int column, Object value) {
        PointAttributeRow row = new PointAttributeRow();
        row.generateId(sessionFactory);
        row.setPointId(point.getId());
        row.setCode(code);
        row.setColumnValue(column, value);
        return row;
    }

    public static String getPointAttribute(SessionFactory<?, ?> sessionFactory, PointRow point, AttributeCode code) {
        PointAttributeRow filter = new PointAttributeRow();
        filter.setPointId(point.getId());
        filter.setCode(code);
        List<PointAttributeRow> rows = sessionFactory.getDaoFactory().getPointAttributeDao().getRows(filter);
        return rows.isEmpty() ? null : rows.get(rows.size() - 1).getStringValue();
    }

    /** The DAO's temp last savepoint gets the matching rows visible at the parent of an incremental point, deleted ones too. */
    public static <R extends AbstractRow> void preparePreviousBackups(SessionFactory<?, ?> sessionFactory, PointRow point,
                                                                      R filter, AbstractDao<R> dao, Object ignored) {
        PointRow parent = point.getType() == BackupType.INCREMENTAL && point.getParentId() != null
                ? sessionFactory.getDaoFactory().getPointDao().get(point.getParentId()) : null;
        List<R> rows = parent == null ? List.of()
                : dao.getRecursiveFull(parent, AbstractDao.EMPTY_CRITERIA).stream().filter(row -> row.matches(filter)).toList();
        dao.setTempLastSavepoint(rows);
        sessionFactory.debug("Prepared {} rows of the previous backup", rows.size());
    }

    // The repository stand-in reads every blob straight from the store, so staging only counts what a stream repository would stage.
    public static void prepareBlobsForRows(SessionFactory<?, ?> sessionFactory, Collection<? extends AbstractRow> rows,
                                           PointRow point, BlobPrefix prefix) {
        long staged = rows.stream().filter(row -> Repository.getBlob(prefix, row.getId()) != null).count();
        sessionFactory.debug("Prepared {} {} blobs of point \"{}\"", staged, prefix, point.getId());
    }

    public static void deletedPreparedBlobs(SessionFactory<?, ?> sessionFactory, Collection<? extends AbstractRow> rows,
                                            BlobPrefix prefix) {
        sessionFactory.debug("Dropped {} prepared {} blobs", rows.size(), prefix);
    }
}
