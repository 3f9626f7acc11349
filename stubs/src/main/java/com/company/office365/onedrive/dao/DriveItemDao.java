// Stand-in for the OneDrive module's drive item DAO.
package com.company.office365.onedrive.dao;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.product.dao.AbstractDao;

import java.util.List;
import java.util.Objects;

public class DriveItemDao extends AbstractDao<DriveItemRow> {

    public DriveItemDao() {
        super(DriveItemRow.class);
    }

    public List<DriveItemRow> getActiveRootItemRows(PointRow point, String driveRowId) {
        return getRecursiveFull(point, EMPTY_CRITERIA).stream()
                .filter(row -> Objects.equals(driveRowId, row.getDriveId()) && row.getParentId() == null
                        && row.getStatus() != Status.DELETE)
                .toList();
    }
}
