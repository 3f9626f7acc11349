// Stand-in for the OneDrive module's delta step: drive items of earlier points not seen in this run get a DELETE row.
package com.company.office365.onedrive.handler.backup;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.handler.AbstractVoidHandler;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.product.dao.AbstractDao;

import java.util.Set;

public class DriveItemDeltaBackupHandler extends AbstractVoidHandler<OneDriveSessionFactory<?, ?>> {

    private final PointRow pointRow;
    private final String name;

    public DriveItemDeltaBackupHandler(PointRow pointRow, String name) {
        this.pointRow = pointRow;
        this.name = name;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void voidHandle() {
        Set<String> seenItems = (Set<String>) getSessionFactory().getCachedValue(DriveBackupHandler.SEEN_ITEMS_CACHE_KEY);
        if (seenItems == null) {
            getSessionFactory().info("No drive of \"{}\" was backed up, no drive items to compare", name);
            return;
        }
        int deleted = 0;
        for (DriveItemRow row : getSessionFactory().getDaoFactory().getDriveItemDao().getRecursiveFull(pointRow, AbstractDao.EMPTY_CRITERIA)) {
            if (row.getStatus() != Status.DELETE && !seenItems.contains(row.getExternalId())) {
                DriveItemRow deletedRow = row.copy();
                deletedRow.generateId(getSessionFactory());
                deletedRow.setPointId(pointRow.getId());
                deletedRow.setStatus(Status.DELETE);
                getSessionFactory().getDaoFactory().getDriveItemDao().save(deletedRow);
                deleted++;
            }
        }
        getSessionFactory().info("Saved {} drive items of \"{}\" as deleted", deleted, name);
    }
}
