// Stand-in for the OneDrive module's drive item recovery: creates a stored folder or file under a parent of the target drive.
package com.company.office365.onedrive.handler.recovery;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.BodyFormat;
import com.company.core.handler.Handler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.worker.concurrent.ConcurrentHandler;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.onedrive.handler.backup.CalculateItemsHandler;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.features.itemrestore.data.OverwriteBehaviour;
import com.company.product.dao.AbstractDao;
import com.company.product.data.BlobPrefix;
import com.company.product.util.QueueUtils;

import java.util.Base64;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;

// Handled asynchronously (the default) it only queues itself and returns null; a worker creates the
// item. Handled synchronously it creates the item at once and returns the new item's id.
public class RecoveryDriveItemHandler extends Handler<String, OneDriveSessionFactory<?, ?>> implements ConcurrentHandler {

    private final DriveItemRow row;
    // "drives/{id}" of the target drive; parentId may be "root".
    private final String drivePath;
    private final String parentId;
    private final boolean recursive;
    private final BlockingQueue<RecoveryDriveItemHandler> queue;
    private final boolean async;

    public RecoveryDriveItemHandler(DriveItemRow row, String drivePath, String parentId, boolean recursive, BlockingQueue<RecoveryDriveItemHandler> queue) {
        this(row, drivePath, parentId, recursive, queue, true);
    }

    public RecoveryDriveItemHandler(DriveItemRow row, String drivePath, String parentId, boolean recursive, BlockingQueue<RecoveryDriveItemHandler> queue,
                                    boolean async) {
        this.row = row;
        this.drivePath = drivePath;
        this.parentId = parentId;
        this.recursive = recursive;
        this.queue = queue;
        this.async = async;
    }

    @Override
    protected String handle() {
        if (async) {
            QueueUtils.offer(this, queue);
            return null;
        }
        return recover();
    }

    @Override
    public void executeConcurrentProcess() {
        recover();
    }

    private String recover() {
        OneDriveSessionFactory<?, ?> sessionFactory = getSessionFactory();
        String childrenPath = "root".equals(parentId) ? String.join("/", drivePath, "root", "children")
                : String.join("/", drivePath, "items", parentId, "children");
        DriveItem item = new DriveItem();
        item.setName(row.getName());
        if (row.isFolder()) {
            item.setFolder(Map.of());
        } else {
            byte[] content = sessionFactory.getDaoFactory().getFileDao().readBytes(row, BlobPrefix.OFFICE365_DRIVE_ITEM);
            content = content == null ? new byte[0] : content;
            item.setFile(row.getMimeType() == null ? Map.of() : Map.of("mimeType", row.getMimeType()));
            item.setSize((long) content.length);
            item.setContentBytes(Base64.getEncoder().encodeToString(content));
        }
        // An item of the same name is kept (a folder takes the children), replaced (a file) or left beside a renamed copy.
        DriveItem created = CalculateItemsHandler.listChildren(sessionFactory, drivePath.substring("drives/".length()), parentId).stream()
                .filter(child -> Objects.equals(row.getName(), child.getName())).findFirst().orElse(null);
        OverwriteBehaviour behaviour = created == null ? null : OverwriteBehaviour.valueOf(ProtobufUtil.getRecoveryOverwriteBehavior(sessionFactory));
        if (behaviour == OverwriteBehaviour.RENAME) {
            item.setName(Office365Util.rename(row.getName(), 255));
            created = null;
        } else if (behaviour == OverwriteBehaviour.OVERWRITE && !row.isFolder()) {
            sessionFactory.getGateFactory().getDriveItemGate().create(Office365Util.createCriteriaV1(String.join("/", drivePath, "items", created.getId(), "permanentDelete")));
            created = null;
        }
        if (created == null) {
            created = sessionFactory.getGateFactory().getDriveItemGate().create(Office365Util.createCriteriaV1(childrenPath).setBody(item, BodyFormat.OBJECT));
            (row.isFolder() ? sessionFactory.getDetailedFolders() : sessionFactory.getDetailedFiles()).getProcessedCount().incrementAndGet();
            sessionFactory.info("Recovered drive item \"{}\" to \"{}\"", item.getName(), childrenPath);
        } else {
            sessionFactory.info("Kept existing drive item \"{}\" in \"{}\"", row.getName(), childrenPath);
        }

        if (row.isFolder() && recursive) {
            // The children as the recovered point shows them.
            PointRow pointRow = RepositoryUtil.getSourceSavepoint(sessionFactory);
            for (DriveItemRow child : sessionFactory.getDaoFactory().getDriveItemDao().getRecursiveFull(pointRow, AbstractDao.EMPTY_CRITERIA)) {
                if (child.getStatus() != Status.DELETE && Objects.equals(row.getId(), child.getParentId())) {
                    Handler.handle(new RecoveryDriveItemHandler(child, drivePath, created.getId(), true, queue), sessionFactory);
                }
            }
        }
        return created.getId();
    }
}
