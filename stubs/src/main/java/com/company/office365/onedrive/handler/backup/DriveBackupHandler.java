// Stand-in for the OneDrive module's drive backup: saves the drive row and its items, file content as blobs, into the point.
package com.company.office365.onedrive.handler.backup;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.DetailedInfo;
import com.company.core.handler.AbstractVoidHandler;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.product.dao.AbstractDao;
import com.company.product.data.BlobPrefix;

import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

// An unchanged drive or item keeps the row of the earlier point. With the parent row in the
// comparison, the children of a re-saved folder are saved again under the new row.
public class DriveBackupHandler extends AbstractVoidHandler<OneDriveSessionFactory<?, ?>> {

    // The external ids of the items seen in this run, for DriveItemDeltaBackupHandler.
    static final String SEEN_ITEMS_CACHE_KEY = "DRIVE_BACKUP_SEEN_ITEMS";

    private final PointRow pointRow;
    private DriveRow driveRow;
    private final Map<String, DriveItemRow> previousItems = new HashMap<>();
    private Set<String> seenItems;

    public DriveBackupHandler(PointRow pointRow, DriveRow driveRow) {
        this.pointRow = pointRow;
        this.driveRow = driveRow;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void voidHandle() {
        OneDriveSessionFactory<?, ?> sessionFactory = getSessionFactory();
        seenItems = (Set<String>) sessionFactory.getCachedValue(SEEN_ITEMS_CACHE_KEY);
        if (seenItems == null) {
            seenItems = new HashSet<>();
            sessionFactory.putCachedValue(SEEN_ITEMS_CACHE_KEY, seenItems);
        }
        backupDrive();
        // Nothing of this point is saved yet, so the point shows what its parents hold.
        for (DriveItemRow row : sessionFactory.getDaoFactory().getDriveItemDao().getRecursiveFull(pointRow, AbstractDao.EMPTY_CRITERIA)) {
            if (row.getStatus() != Status.DELETE) {
                previousItems.put(row.getExternalId(), row);
            }
        }
        backupChildren("root", null);
    }

    private void backupDrive() {
        DetailedInfo drives = getSessionFactory().getDetailedDrives();
        drives.getDiscoveredCount().incrementAndGet();
        DriveRow previousRow = getSessionFactory().getDaoFactory().getDriveDao().getRecursiveFull(pointRow, AbstractDao.EMPTY_CRITERIA).stream()
                .filter(row -> row.getStatus() != Status.DELETE && Objects.equals(row.getExternalId(), driveRow.getExternalId()))
                .findFirst().orElse(null);
        if (previousRow != null && Objects.equals(previousRow.getName(), driveRow.getName()) && Objects.equals(previousRow.getType(), driveRow.getType())) {
            driveRow = previousRow;
        } else {
            driveRow.setPointId(pointRow.getId());
            driveRow.setStatus(previousRow == null ? Status.ACTIVE : Status.MODIFY);
            getSessionFactory().getDaoFactory().getDriveDao().save(driveRow);
            drives.getSavedCount().incrementAndGet();
        }
        drives.getProcessedCount().incrementAndGet();
        getSessionFactory().info("Backup drive \"{}\" ({})", driveRow.getName(), driveRow.getExternalId());
    }

    private void backupChildren(String itemId, String parentRowId) {
        for (DriveItem item : CalculateItemsHandler.listChildren(getSessionFactory(), driveRow.getExternalId(), itemId)) {
            boolean folder = item.getFolder() != null;
            DetailedInfo info = folder ? getSessionFactory().getDetailedFolders() : getSessionFactory().getDetailedFiles();
            seenItems.add(item.getId());
            DriveItemRow row = previousItems.get(item.getId());
            boolean unchanged = row != null && Objects.equals(row.getName(), item.getName())
                    && Objects.equals(row.getModified(), item.getLastModifiedDateTime())
                    && Objects.equals(row.getParentId(), parentRowId) && Objects.equals(row.getDriveId(), driveRow.getId());
            if (!unchanged) {
                row = saveItem(item, folder, parentRowId, row == null ? Status.ACTIVE : Status.MODIFY);
                info.getSavedCount().incrementAndGet();
            }
            info.getProcessedCount().incrementAndGet();
            if (folder) {
                backupChildren(item.getId(), row.getId());
            }
        }
    }

    private DriveItemRow saveItem(DriveItem item, boolean folder, String parentRowId, Status status) {
        DriveItemRow row = new DriveItemRow();
        row.generateId(getSessionFactory());
        row.setExternalId(item.getId());
        row.setDriveId(driveRow.getId());
        row.setParentId(parentRowId);
        row.setName(item.getName());
        row.setFolder(folder);
        row.setSize(item.getSize());
        row.setMimeType(item.getFile() == null ? null : (String) item.getFile().get("mimeType"));
        row.setModified(item.getLastModifiedDateTime());
        row.setPointId(pointRow.getId());
        row.setStatus(status);
        if (!folder) {
            // The file content as it is, not JSON, so it can be downloaded unchanged.
            byte[] content = item.getContentBytes() == null ? new byte[0] : Base64.getDecoder().decode(item.getContentBytes());
            getSessionFactory().getDaoFactory().getFileDao().writeBytes(row, BlobPrefix.OFFICE365_DRIVE_ITEM, content);
            getSessionFactory().getProcessedSize().addAndGet(content.length);
        }
        getSessionFactory().getDaoFactory().getDriveItemDao().save(row);
        return row;
    }
}
