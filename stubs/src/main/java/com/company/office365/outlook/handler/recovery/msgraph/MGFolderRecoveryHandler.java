// Stand-in for the Outlook module's MS Graph folder recovery: recreates source folders in the target mailbox and queues their items.
package com.company.office365.outlook.handler.recovery.msgraph;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.handler.Handler;
import com.company.core.worker.concurrent.ConcurrentHandler;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Folder;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.dao.AbstractDao;
import com.company.product.row.AbstractRow;
import com.company.product.util.QueueUtils;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

public final class MGFolderRecoveryHandler {

    // As the last item of a path the folder's items are queued and its subfolders walked too.
    public static void recoveryContainer(OutlookSessionFactory<?, ?> sessionFactory, String targetMailboxId, String groupName, PointRow pointRow,
                                         List<String> allPointIds, FolderRow folderRow, ConcurrentMap<String, Folder> recoveredFolders,
                                         BlockingQueue<ConcurrentHandler> queue, boolean lastItem) {
        OutlookDaoFactory daoFactory = sessionFactory.getDaoFactory();
        if (folderRow.getType() == FolderType.CONTACT_GROUP) {
            if (lastItem) {
                Folder customFolder = OutlookUtil.getOrCreateCustomMailFolderForContactGroups(sessionFactory, targetMailboxId, groupName);
                MGContactGroupRecoveryHandler.restoreContactGroup(sessionFactory, targetMailboxId, customFolder.getId(), pointRow, folderRow,
                        visibleItems(daoFactory.getContactDao(), pointRow, folderRow, row -> row.getFolderId()));
            }
            return;
        }
        Folder targetFolder = recoveredFolders.get(folderRow.getId());
        if (targetFolder == null) {
            Folder parentFolder = folderRow.getParentId() == null ? null : recoveredFolders.get(folderRow.getParentId());
            targetFolder = OutlookUtil.getOrCreateTargetMailFolder(sessionFactory, targetMailboxId, sessionFactory.getDetailedMailFolders(),
                    parentFolder == null ? "MsgFolderRoot" : parentFolder.getId(), List.of(folderRow.getDisplayName()));
            recoveredFolders.put(folderRow.getId(), targetFolder);
        }
        if (!lastItem) {
            return;
        }
        for (var row : visibleItems(daoFactory.getMessageDao(), pointRow, folderRow, row -> row.getFolderId())) {
            queue(sessionFactory, new MGMessageRecoveryHandler(targetMailboxId, folderRow, targetFolder, row), queue);
        }
        for (var row : visibleItems(daoFactory.getContactDao(), pointRow, folderRow, row -> row.getFolderId())) {
            queue(sessionFactory, new MGContactRecoveryHandler(targetMailboxId, folderRow, targetFolder, row), queue);
        }
        for (var row : visibleItems(daoFactory.getCalendarDao(), pointRow, folderRow, row -> row.getFolderId())) {
            queue(sessionFactory, new MGCalendarRecoveryHandler(targetMailboxId, folderRow, targetFolder, row), queue);
        }
        restoreFolderRecursive(sessionFactory, targetMailboxId, groupName, pointRow, allPointIds, folderRow, recoveredFolders, queue);
    }

    // A null parent stands for the top folders.
    public static void restoreFolderRecursive(OutlookSessionFactory<?, ?> sessionFactory, String targetMailboxId, String groupName, PointRow pointRow,
                                              List<String> allPointIds, FolderRow parentFolderRow, ConcurrentMap<String, Folder> recoveredFolders,
                                              BlockingQueue<ConcurrentHandler> queue) {
        String parentId = parentFolderRow == null ? null : parentFolderRow.getId();
        for (FolderRow folderRow : sessionFactory.getDaoFactory().getFolderDao().getRecursiveFull(pointRow, AbstractDao.EMPTY_CRITERIA)) {
            if (folderRow.getStatus() != Status.DELETE && Objects.equals(parentId, folderRow.getParentId())) {
                recoveryContainer(sessionFactory, targetMailboxId, groupName, pointRow, allPointIds, folderRow, recoveredFolders, queue, true);
            }
        }
    }

    private static <R extends AbstractRow> List<R> visibleItems(AbstractDao<R> dao, PointRow pointRow, FolderRow folderRow, Function<R, String> folderId) {
        return dao.getRecursiveFull(pointRow, AbstractDao.EMPTY_CRITERIA).stream()
                .filter(row -> row.getStatus() != Status.DELETE && Objects.equals(folderRow.getId(), folderId.apply(row)))
                .toList();
    }

    private static void queue(OutlookSessionFactory<?, ?> sessionFactory, MGItemRecoveryHandler<?> handler, BlockingQueue<ConcurrentHandler> queue) {
        Handler.handle(handler, sessionFactory);
        QueueUtils.offer(handler, queue);
    }
}
