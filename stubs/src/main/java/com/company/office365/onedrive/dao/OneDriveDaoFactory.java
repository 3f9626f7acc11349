// Stand-in for the OneDrive module's DAO factory: the drive DAOs over the Outlook and core ones.
package com.company.office365.onedrive.dao;

import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.product.dao.AbstractDao;

import java.util.List;

public class OneDriveDaoFactory extends OutlookDaoFactory {

    private final DriveDao driveDao = new DriveDao();
    private final DriveItemDao driveItemDao = new DriveItemDao();

    public DriveDao getDriveDao() { return driveDao; }

    public DriveItemDao getDriveItemDao() { return driveItemDao; }

    @Override
    public List<AbstractDao<?>> getDaos() {
        List<AbstractDao<?>> daos = super.getDaos();
        daos.addAll(List.of(driveDao, driveItemDao));
        return daos;
    }
}
