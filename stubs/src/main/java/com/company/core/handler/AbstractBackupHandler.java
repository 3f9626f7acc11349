// Stand-in for the host's backup flow: finds the previous point, creates the new one, backs up into it and reports.
package com.company.core.handler;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.data.DetailedInfo;
import com.company.core.data.SessionFactory;
import com.company.product.exception.CommonException;
import com.company.product.util.ConverterUtils;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.sql.Timestamp;
import java.util.List;

public abstract class AbstractBackupHandler<R, S extends SessionFactory<?, ?>, I> extends Handler<R, S> {

    /** Removes a half-written point; it reads the point id from the session cache. */
    private final Handler<?, ?> deleteHandler;

    protected AbstractBackupHandler(Handler<?, ?> deleteHandler) {
        this.deleteHandler = deleteHandler;
    }

    protected abstract boolean hasPermissions(S sessionFactory);
    protected abstract I getBackupItem(S sessionFactory);
    protected abstract String getBackupName(S sessionFactory, I item);
    /** Equal for every point of one backed-up item, which links a point to the previous one. */
    protected abstract String getPointName(S sessionFactory, I item);
    protected abstract Long getBackupSize(S sessionFactory, I item);
    protected abstract void backupItems(S sessionFactory, PointRow pointRow, I item);
    protected abstract void logBackupDetails(S sessionFactory, I item);

    protected void createPointAttributes(PointRow pointRow) {
    }

    protected void logDetails(String name, DetailedInfo info) {
        getSessionFactory().info("{}: discovered {}, processed {}, saved {}", name,
                info.getDiscoveredCount().get(), info.getProcessedCount().get(), info.getSavedCount().get());
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected R handle() {
        S sessionFactory = getSessionFactory();
        if (!hasPermissions(sessionFactory)) {
            throw CommonException.newBuilder()
                    .setId(PrimaryProtocolExtender.ErrorCode.NOT_ENOUGH_PERMISSION.getCode())
                    .setMessage("The client doesn't have the permissions the backup needs.")
                    .build();
        }
        I item = getBackupItem(sessionFactory);
        String pointName = getPointName(sessionFactory, item);
        // The newest point of the same name (rows come ordered by id); without one, or on a full active request, the backup is full.
        PointRow filter = new PointRow();
        filter.setName(pointName);
        List<PointRow> points = sessionFactory.getDaoFactory().getPointDao().getRows(filter);
        PointRow lastPointRow = sessionFactory.getCorrectedLastPointRow(points.isEmpty() || sessionFactory.getRequest().fullActive()
                ? null : points.get(points.size() - 1));
        Long backupSize = getBackupSize(sessionFactory, item);
        sessionFactory.info("Backup size: \"{}\"", ConverterUtils.formatExtendedSize(backupSize == null ? 0 : backupSize));

        PointRow pointRow = new PointRow();
        pointRow.generateId(sessionFactory);
        pointRow.setParentId(lastPointRow == null ? null : lastPointRow.getId());
        pointRow.setType(lastPointRow == null ? BackupType.FULL : BackupType.INCREMENTAL);
        pointRow.setName(pointName);
        pointRow.setBackupName(getBackupName(sessionFactory, item));
        pointRow.setVersion(ApplicationContextProvider.getProperty("product.version", String.class, "11.0.1.90000"));
        pointRow.setCreated(new Timestamp(System.currentTimeMillis()));
        sessionFactory.getDaoFactory().getPointDao().save(pointRow);
        sessionFactory.info("{} backup into point {}", pointRow.getType(), pointRow.getId());
        try {
            backupItems(sessionFactory, pointRow, item);
        } catch (RuntimeException | Error e) {
            sessionFactory.warn("Backup failed, removing point {}: {}", pointRow.getId(), e);
            sessionFactory.putCachedValue("DELETE_POINT_ID", pointRow.getId());
            handle((Handler) deleteHandler, sessionFactory);
            throw e;
        }
        createPointAttributes(pointRow);
        logBackupDetails(sessionFactory, item);
        sessionFactory.reportBackupDetails();
        sessionFactory.getStatus().setPointId(pointRow.getId());
        return (R) pointRow.getId();
    }
}
