/*
 * Extends the MS Graph group backup with an EWS mailbox walk that saves folders, messages,
 * contacts and events as rows of the point, compared against the rows the parent point shows.
 * backupItems stores the point in a field before the walk, because save and backupMessages read
 * it. backupMailbox loads the parent's visible folders, contacts and events into maps keyed by
 * external id. backupFolders then walks the folder tree depth first and removes each item it meets
 * from those maps, and whatever is left is saved as deleted. Messages are matched against earlier
 * rows through the message DAO's temp savepoint rows instead of a map.
 */
package com.company.office365.groups.handler.backup;

import com.company.core.dao.PointAttributeDao;
import com.company.core.dao.model.PointAttributeRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.dao.model.data.Status;
import com.company.core.data.DetailedInfo;
import com.company.core.gate.IteratorGate;
import com.company.core.util.RepositoryUtil;
import com.company.office365.groups.dao.GroupsDaoFactory;
import com.company.office365.groups.dao.model.GroupRow;
import com.company.office365.groups.data.GroupsSessionFactory;
import com.company.office365.groups.handler.backup.msgraph.MGBackupHandler;
import com.company.office365.groups.util.GroupsUtil;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.handler.backup.DriveBackupHandler;
import com.company.office365.onedrive.handler.backup.DriveItemDeltaBackupHandler;
import com.company.office365.onedrive.handler.backup.RemoveMissingDriveHandler;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.gate.model.item.Folder;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.handler.backup.FolderBackupHandler;
import com.company.office365.outlook.util.MessageProcessHelper;
import com.company.office365.outlook.util.MessageWrapper;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.dao.AbstractDao;
import com.company.product.data.BlobPrefix;
import com.company.product.row.AbstractRow;
import com.company.product.util.RowUtils;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/**
 * Backup of a group through EWS: the group, members and drive as for MS Graph, the group mailbox
 * as folders with their messages, contacts and events (the layout of
 * GroupsUtil.isAllMBDataViaEWSApproach points).
 */
public class BackupHandler extends MGBackupHandler {

    // Rows the parent point shows, by external id; what the mailbox no longer has is left here and saved as deleted.
    private Map<String, FolderRow> folders;
    /**
     * Same role as folders, for contacts and events; filled in backupMailbox and emptied by
     * backupFolderItems.
     */
    private Map<String, ContactRow> contacts;
    private Map<String, CalendarRow> calendars;
    /**
     * Set in backupItems before backupMailbox; save and backupMessages read it.
     */
    private PointRow pointRow;
    /**
     * Set once per mailbox walk and read by each recursive backupFolders call to build folder
     * paths.
     */
    private String mailFoldersPath;

    @Override
    protected boolean hasPermissions(GroupsSessionFactory<?, ?> sessionFactory) {
        // EWS reads the mailbox with application access; the group, members and drive still come from Graph.
        return super.hasPermissions(sessionFactory) && sessionFactory.getGateFactory().getOAuth2Gate().hasPermission("full_access_as_app");
    }

    @Override
    protected void backupItems(GroupsSessionFactory<?, ?> sessionFactory, PointRow pointRow, GroupRow groupRow) {
        // The group row and its user rows are saved first, the mailbox next and the drive last.
        handleChild(new BackupGroupHandler(pointRow, groupRow));
        handleChild(new BackupGroupMemberHandler(pointRow, groupRow));
        this.pointRow = pointRow;
        backupMailbox(sessionFactory, groupRow);
        DriveRow driveRow = getDriveRow(groupRow, false);
        if (Objects.nonNull(driveRow)) {
            handleChild(new DriveBackupHandler(pointRow, driveRow));
            handleChild(new DriveItemDeltaBackupHandler(pointRow, groupRow.getDisplayName()));
        } else {
            handleChild(new RemoveMissingDriveHandler(pointRow, Collections.emptyList()));
        }
    }

    @Override
    protected void createPointAttributes(PointRow pointRow) {
        super.createPointAttributes(pointRow);
        // The attributes of an MS Graph point, but BACKUP_INFO marks this one as made through EWS.
        PointAttributeDao attributeDao = getSessionFactory().getDaoFactory().getPointAttributeDao();
        PointAttributeRow filter = new PointAttributeRow();
        filter.setPointId(pointRow.getId());
        filter.setCode(AttributeCode.BACKUP_INFO);
        // Every BACKUP_INFO row of this point is overwritten; if the super call created none,
        // nothing changes.
        for (PointAttributeRow row : attributeDao.getRows(filter)) {
            row.setStringValue("EWS");
            attributeDao.save(row);
        }
    }

    @Override
    protected void logBackupDetails(GroupsSessionFactory<?, ?> sessionFactory, GroupRow groupRow) {
        super.logBackupDetails(sessionFactory, groupRow);
        logDetails("Contacts", sessionFactory.getDetailedContacts());
        logDetails("Calendars", sessionFactory.getDetailedCalendars());
    }

    private void backupMailbox(GroupsSessionFactory<?, ?> sessionFactory, GroupRow groupRow) {
        PointRow pointRow = this.pointRow;
        GroupsDaoFactory daoFactory = sessionFactory.getDaoFactory();
        // All five counters are started together and finished in the finally block, even when the
        // walk throws.
        List<DetailedInfo> infos = List.of(sessionFactory.getDetailedMailFolders(), sessionFactory.getDetailedMessages(),
                sessionFactory.getDetailedMessageAttachments(), sessionFactory.getDetailedContacts(), sessionFactory.getDetailedCalendars());
        infos.forEach(DetailedInfo::started);
        try {
            // A first backup has no parent point, so previousRows returns empty maps. Every
            // folder, contact and event is then saved as ACTIVE and none as deleted.
            PointRow parentRow = pointRow.getParentId() == null ? null : daoFactory.getPointDao().get(pointRow.getParentId());
            folders = previousRows(daoFactory.getFolderDao(), parentRow);
            contacts = previousRows(daoFactory.getContactDao(), parentRow);
            calendars = previousRows(daoFactory.getCalendarDao(), parentRow);
            MessageRow messageFilter = new MessageRow();
            // The filter covers messages in this point's mail folder ids. preparePreviousBackups
            // is called with it before the walk, and backupMessages later reads earlier rows
            // through getTempLastSavepoint.
            messageFilter.setColumnValue(MessageRow.FOLDER_ID, OutlookUtil.getFolderIds(sessionFactory, pointRow, FolderType.MAIL));
            RepositoryUtil.preparePreviousBackups(sessionFactory, pointRow, messageFilter, daoFactory.getMessageDao(), null);

            mailFoldersPath = String.join("/", "groups", groupRow.getExternalId(), "mailFolders");
            // The walk starts at the top folders with a null parent row, so they get a null parent
            // id.
            backupFolders(mailFoldersPath, null);
            // A deleted item gets a row of this point with status DELETE, which hides the earlier rows.
            folders.values().forEach(row -> save(daoFactory.getFolderDao(), row.copy(), Status.DELETE));
            contacts.values().forEach(row -> save(daoFactory.getContactDao(), row.copy(), Status.DELETE));
            calendars.values().forEach(row -> save(daoFactory.getCalendarDao(), row.copy(), Status.DELETE));
            // Runs after the walk, once every message seen has been taken out of the temp rows.
            OutlookUtil.writeRemainingMessagesAsDeleted(sessionFactory, pointRow);
        } finally {
            infos.forEach(DetailedInfo::finished);
        }
    }

    private void backupFolders(String foldersPath, FolderRow parentRow) {
        GroupsSessionFactory<?, ?> sessionFactory = getSessionFactory();
        DetailedInfo info = sessionFactory.getDetailedMailFolders();
        // Folders are fetched in pages of 100. Each folder is fully handled, children included,
        // before the next one.
        IteratorGate<Folder> iterator = sessionFactory.getGateFactory().getFolderGate().bind(Office365Util.createCriteriaV1(foldersPath, 100));
        while (iterator.hasNext()) {
            for (Folder folder : iterator.next()) {
                info.getDiscoveredCount().incrementAndGet();
                FolderRow folderRow = new FolderRow();
                folderRow.setExternalId(folder.getId());
                folderRow.setDisplayName(folder.getDisplayName());
                folderRow.setWellKnownName(folder.getWellKnownName());
                folderRow.setType(FolderType.MAIL);
                // The parent id is the parent's row id, which is the earlier row's id when the
                // parent was unchanged. A child therefore links to the row that stands for its
                // parent in this point.
                folderRow.setParentId(parentRow == null ? null : parentRow.getId());
                folderRow.setReadOnly(false);
                folderRow.setChecksum(RowUtils.checksum(folderRow, FolderBackupHandler.FOLDER_CHECKSUM_INDEXES));
                // An unchanged folder keeps its earlier row, so the unchanged messages left in that
                // backup still point at their folder.
                FolderRow previousRow = folders.remove(folder.getId());
                // No earlier row gives a new ACTIVE row, and a different checksum gives a MODIFY
                // row. An equal checksum reuses the earlier row with no save; it is not counted as
                // saved, though it still counts as processed.
                if (previousRow != null && Objects.equals(previousRow.getChecksum(), folderRow.getChecksum())) {
                    folderRow = previousRow;
                } else {
                    save(sessionFactory.getDaoFactory().getFolderDao(), folderRow, previousRow == null ? Status.ACTIVE : Status.MODIFY);
                    info.getSavedCount().incrementAndGet();
                }
                info.getProcessedCount().incrementAndGet();

                // EWS finds a folder of any depth as mailFolders/{id}.
                String folderPath = String.join("/", mailFoldersPath, folder.getId());
                // Copied into a local so the lambdas below can capture it. For an unchanged folder
                // it is the reused row's id, so messages, contacts and events link to that row.
                String folderId = folderRow.getId();
                backupMessages(folderPath, folderId);
                backupFolderItems(folderPath + "/contacts", sessionFactory.getDaoFactory().getContactDao(), contacts,
                        BlobPrefix.OFFICE365_CONTACT, sessionFactory.getDetailedContacts(), node -> {
                            ContactRow row = new ContactRow();
                            row.setFolderId(folderId);
                            // asText(null) keeps a missing displayName as null rather than text.
                            row.setDisplayName(node.path("displayName").asText(null));
                            return row;
                        });
                backupFolderItems(folderPath + "/events", sessionFactory.getDaoFactory().getCalendarDao(), calendars,
                        BlobPrefix.OFFICE365_CALENDAR, sessionFactory.getDetailedCalendars(), node -> {
                            CalendarRow row = new CalendarRow();
                            row.setFolderId(folderId);
                            row.setSubject(node.path("subject").asText(null));
                            return row;
                        });
                // Recursion has no depth limit in this code; each level adds childFolders to the
                // folder path and passes the row as parent.
                backupFolders(folderPath + "/childFolders", folderRow);
            }
        }
    }

    /**
     * An unchanged message stays in the earlier backup unless it is now in another folder row.
     */
    private void backupMessages(String folderPath, String folderId) {
        GroupsSessionFactory<?, ?> sessionFactory = getSessionFactory();
        IteratorGate<Message> iterator = sessionFactory.getGateFactory().getMessageGate()
                .bind(Office365Util.createCriteriaV1(folderPath + "/messages", 100).setParam("$expand", "attachments"));
        while (iterator.hasNext()) {
            for (Message message : iterator.next()) {
                // Wrapping builds the message row for this point and folder; the temp rows are
                // then looked up by its external id.
                MessageWrapper messageWrapper = MessageWrapper.wrap(sessionFactory, pointRow, folderId, false, message, false);
                MessageRow item = messageWrapper.getItem();
                List<MessageRow> existRows = sessionFactory.getDaoFactory().getMessageDao().getTempLastSavepoint(List.of(item.getExternalId()));
                // Seen messages leave the temp rows; the rest is saved as deleted at the end.
                sessionFactory.getDaoFactory().getMessageDao().deleteTempLastSavepoint(existRows.stream().map(MessageRow::getId).toList());
                // Earlier DELETE rows are dropped from the comparison, so a message that was
                // deleted before and exists again is neither skipped nor marked MODIFY.
                existRows.removeIf(row -> Objects.equals(row.getStatus(), Status.DELETE));
                sessionFactory.getDetailedMessages().getProcessedCount().incrementAndGet();
                // Columns 21 (checksum) and 3 (folder id).
                if (RowUtils.contains(existRows, item, new int[]{21, 3})) {
                    continue;
                }
                if (!existRows.isEmpty()) {
                    item.setStatus(Status.MODIFY);
                }
                // The size returned by persistMessageData is added to the session's processed size
                // before the saved count grows.
                sessionFactory.getProcessedSize().addAndGet(MessageProcessHelper.persistMessageData(sessionFactory, pointRow, FolderType.MAIL,
                        messageWrapper, message.getAttachments()));
                sessionFactory.getDetailedMessages().getSavedCount().incrementAndGet();
            }
        }
    }

    /**
     * Contacts and events carry no checksum, so each backup saves them again with their blobs.
     */
    private <R extends AbstractRow> void backupFolderItems(String itemsPath, AbstractDao<R> dao, Map<String, R> previousRows, BlobPrefix prefix, DetailedInfo info, Function<ObjectNode, R> toRow) {
        // Items are read as raw JSON nodes in pages of 100.
        IteratorGate<ObjectNode> iterator = getSessionFactory().getGateFactory().getItemGate().bind(Office365Util.createCriteriaV1(itemsPath, 100));
        while (iterator.hasNext()) {
            for (ObjectNode node : iterator.next()) {
                info.getDiscoveredCount().incrementAndGet();
                R row = toRow.apply(node);
                // The external id is set after toRow, since the row builders only fill the folder
                // id and the name or subject.
                row.setExternalId(node.path("id").asText());
                // Removing the id from previousRows both picks MODIFY over ACTIVE and keeps the
                // item from being saved as deleted at the end of backupMailbox.
                save(dao, row, previousRows.remove(row.getExternalId()) == null ? Status.ACTIVE : Status.MODIFY);
                // The full JSON node is written as the item's blob; by then save has given the row
                // its new id and point id.
                getSessionFactory().getDaoFactory().getFileDao().write(row, prefix, node);
                info.getProcessedCount().incrementAndGet();
                info.getSavedCount().incrementAndGet();
            }
        }
    }

    private <R extends AbstractRow> void save(AbstractDao<R> dao, R row, Status status) {
        // Each call generates a new id, so a copy of an earlier row saved as deleted becomes a
        // separate row of this point.
        row.generateId(getSessionFactory());
        row.setPointId(pointRow.getId());
        row.setStatus(status);
        dao.save(row);
    }

    private static <R extends AbstractRow> Map<String, R> previousRows(AbstractDao<R> dao, PointRow parentRow) {
        // Rows are keyed by external id; if two visible rows shared one, the later in the DAO's
        // order would replace the earlier.
        Map<String, R> rows = new HashMap<>();
        if (parentRow != null) {
            GroupsUtil.getVisibleRows(dao, parentRow).forEach(row -> rows.put(row.getExternalId(), row));
        }
        return rows;
    }
}
