// Stand-in for the OneDrive module's backup: here only its point attribute step.
package com.company.office365.onedrive.handler.backup;

import com.company.core.dao.model.PointRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;

public final class BackupHandler {

    // The caller records the drive counts; the folder and file counts are logged.
    public static void createPointAttributes(PointRow pointRow, OneDriveSessionFactory<?, ?> sessionFactory) {
        sessionFactory.info("Point {} drive items: {} folders and {} files saved", pointRow.getId(),
                sessionFactory.getDetailedFolders().getSavedCount().get(), sessionFactory.getDetailedFiles().getSavedCount().get());
    }
}
