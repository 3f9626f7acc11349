// Stand-in for the OneDrive module's drive DAO.
package com.company.office365.onedrive.dao;

import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.product.dao.AbstractDao;

public class DriveDao extends AbstractDao<DriveRow> {

    public DriveDao() {
        super(DriveRow.class);
    }
}
