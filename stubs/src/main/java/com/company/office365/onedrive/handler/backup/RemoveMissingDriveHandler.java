// Stand-in for the OneDrive module's drive delta: drives of earlier points missing from this run get a DELETE row.
package com.company.office365.onedrive.handler.backup;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.handler.AbstractVoidHandler;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.product.dao.AbstractDao;

import java.util.List;

public class RemoveMissingDriveHandler extends AbstractVoidHandler<OneDriveSessionFactory<?, ?>> {

    private final PointRow pointRow;
    private final List<DriveRow> driveRows;

    public RemoveMissingDriveHandler(PointRow pointRow, List<DriveRow> driveRows) {
        this.pointRow = pointRow;
        this.driveRows = driveRows;
    }

    @Override
    protected void voidHandle() {
        List<String> present = driveRows.stream().map(DriveRow::getExternalId).toList();
        for (DriveRow row : getSessionFactory().getDaoFactory().getDriveDao().getRecursiveFull(pointRow, AbstractDao.EMPTY_CRITERIA)) {
            if (row.getStatus() != Status.DELETE && !present.contains(row.getExternalId())) {
                DriveRow deletedRow = row.copy();
                deletedRow.generateId(getSessionFactory());
                deletedRow.setPointId(pointRow.getId());
                deletedRow.setStatus(Status.DELETE);
                getSessionFactory().getDaoFactory().getDriveDao().save(deletedRow);
                getSessionFactory().info("Drive \"{}\" is no longer backed up, saved as deleted", row.getName());
            }
        }
    }
}
