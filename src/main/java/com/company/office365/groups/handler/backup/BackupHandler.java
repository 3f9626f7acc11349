package com.company.office365.groups.handler.backup;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.dao.model.data.Status;
import com.company.core.data.DetailedInfo;
import com.company.core.gate.IteratorGate;
import com.company.core.gate.OAuth2Gate;
import com.company.core.gate.model.TokenInfo;
import com.company.core.handler.AbstractBackupHandler;
import com.company.core.handler.Handler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.office365.groups.dao.GroupsDaoFactory;
import com.company.office365.groups.dao.model.GroupRow;
import com.company.office365.groups.data.GroupType;
import com.company.office365.groups.data.GroupsSessionFactory;
import com.company.office365.groups.handler.DeleteBackupHandler;
import com.company.office365.groups.handler.ObtainGroupHandler;
import com.company.office365.groups.handler.backup.msgraph.MGBackupHandler;
import com.company.office365.groups.handler.backup.msgraph.MGCalculateItemsHandler;
import com.company.office365.groups.util.GroupsUtil;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.handler.backup.CalculateItemsHandler;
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
import com.company.product.dao.data.Condition;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.row.AbstractRow;
import com.company.product.util.RowUtils;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/**
 * Backup of a single group through EWS. The group, its members and its drive go through the same
 * handlers as the MS Graph backup. The group mailbox is read as folders with their messages,
 * contacts and events and stored as folder and item rows, the layout that
 * GroupsUtil.isAllMBDataViaEWSApproach points hold.
 */
public class BackupHandler extends AbstractBackupHandler<Void, GroupsSessionFactory<?, ?>, GroupRow> {

    /**
     * Rows of the previous backup by external id. Whatever the mailbox no longer has is left here
     * at the end and saved as deleted.
     */
    private final Map<String, FolderRow> previousFolders = new HashMap<>();
    private final Map<String, ContactRow> previousContacts = new HashMap<>();
    private final Map<String, CalendarRow> previousCalendars = new HashMap<>();

    public BackupHandler() {
        super(new DeleteBackupHandler());
    }

    @Override
    protected boolean hasPermissions(GroupsSessionFactory<?, ?> sessionFactory) {
        OAuth2Gate<TokenInfo> oAuth2Gate = sessionFactory.getGateFactory().getOAuth2Gate();
        // EWS reads the mailbox with application access; the group, members and drive still come
        // from Graph.
        return oAuth2Gate.hasPermission("full_access_as_app")
                && oAuth2Gate.hasPermission("Group.ReadWrite.All")
                && oAuth2Gate.hasPermission("Files.ReadWrite.All");
    }

    @Override
    protected GroupRow getBackupItem(GroupsSessionFactory<?, ?> sessionFactory) {
        GroupRow groupRow = handleChild(new ObtainGroupHandler(ProtobufUtil.getSourceOffice365Mailbox(sessionFactory, 0)));
        // Only a Microsoft 365 group has a mailbox.
        GroupType type = GroupsUtil.getGroupType(groupRow);
        if (!Objects.equals(GroupType.MICROSOFT_365, type)) {
            throw CommonException.unsupported(String.format("group type \"%s\"", type));
        }
        return groupRow;
    }

    @Override
    protected String getBackupName(GroupsSessionFactory<?, ?> sessionFactory, GroupRow groupRow) {
        return groupRow.getDisplayName();
    }

    /**
     * Same point name as the MS Graph backup; a change of API after a point is refused by
     * GroupsSessionFactory.getCorrectedLastPointRow.
     */
    @Override
    protected String getPointName(GroupsSessionFactory<?, ?> sessionFactory, GroupRow groupRow) {
        return groupRow.getExternalId();
    }

    @Override
    protected Long getBackupSize(GroupsSessionFactory<?, ?> sessionFactory, GroupRow groupRow) {
        // The group, its members and the conversations of its mailbox are counted as for MS Graph.
        handleChild(new MGCalculateItemsHandler(groupRow));
        DriveRow driveRow = MGBackupHandler.getDriveRow(this, groupRow, true);
        if (Objects.nonNull(driveRow)) {
            handleChild((Handler) new CalculateItemsHandler(driveRow));
        }
        return sessionFactory.getTotalSize().get();
    }

    @Override
    protected void backupItems(GroupsSessionFactory<?, ?> sessionFactory, PointRow pointRow, GroupRow groupRow) {
        handleChild(new BackupGroupHandler(pointRow, groupRow));
        handleChild(new BackupGroupMemberHandler(pointRow, groupRow));
        backupMailbox(pointRow, groupRow);
        DriveRow driveRow = MGBackupHandler.getDriveRow(this, groupRow, false);
        if (Objects.nonNull(driveRow)) {
            handleChild((Handler) new DriveBackupHandler(pointRow, driveRow));
            handleChild((Handler) new DriveItemDeltaBackupHandler(pointRow, groupRow.getDisplayName()));
        } else {
            handleChild((Handler) new RemoveMissingDriveHandler(pointRow, Collections.emptyList()));
        }
    }

    @Override
    protected void createPointAttributes(PointRow pointRow) {
        // BACKUP_INFO marks this point as made through EWS.
        getSessionFactory().getDaoFactory().getPointAttributeDao().save(RepositoryUtil.createStringPointAttribute(
                getSessionFactory(), pointRow, AttributeCode.BACKUP_INFO, "EWS"));
        com.company.office365.onedrive.handler.backup.BackupHandler.createPointAttributes(pointRow, getSessionFactory());

        MessageRow messageFilter = new MessageRow();
        messageFilter.setColumnValue(22, Condition.create(Status.DELETE));
        messageFilter.setColumnValue(20, getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));
        Map<AttributeCode, Long> counts = Map.of(
                AttributeCode.DRIVE_COUNT, getSessionFactory().getDetailedDrives().getSavedCount().get(),
                AttributeCode.DRIVE_COUNT_FULL, getSessionFactory().getDetailedDrives().getProcessedCount().get(),
                AttributeCode.MAIL_MESSAGE_COUNT, getSessionFactory().getDetailedMessages().getSavedCount().get(),
                AttributeCode.MAIL_MESSAGE_COUNT_FULL, getSessionFactory().getDaoFactory().getMessageDao().getRecursiveCount(messageFilter));
        counts.forEach((code, count) -> getSessionFactory().getDaoFactory().getPointAttributeDao().save(
                RepositoryUtil.createLongPointAttribute(getSessionFactory(), pointRow, code, count)));
    }

    @Override
    protected void logBackupDetails(GroupsSessionFactory<?, ?> sessionFactory, GroupRow groupRow) {
        logDetails("Groups", sessionFactory.getDetailedGroups());
        logDetails("Users", sessionFactory.getDetailedUsers());
        logDetails("Message folders", sessionFactory.getDetailedMailFolders());
        logDetails("Message items", sessionFactory.getDetailedMessages());
        logDetails("Message attachments", sessionFactory.getDetailedMessageAttachments());
        logDetails("Contacts", sessionFactory.getDetailedContacts());
        logDetails("Calendars", sessionFactory.getDetailedCalendars());
        logDetails("Folders", sessionFactory.getDetailedFolders());
        logDetails("Files", sessionFactory.getDetailedFiles());
    }

    private void backupMailbox(PointRow pointRow, GroupRow groupRow) {
        GroupsDaoFactory daoFactory = getSessionFactory().getDaoFactory();
        List<DetailedInfo> infos = List.of(getSessionFactory().getDetailedMailFolders(), getSessionFactory().getDetailedMessages(),
                getSessionFactory().getDetailedMessageAttachments(), getSessionFactory().getDetailedContacts(), getSessionFactory().getDetailedCalendars());
        infos.forEach(DetailedInfo::started);
        try {
            // An incremental point compares against what its parent shows; a full one has none.
            PointRow parentRow = pointRow.getParentId() == null ? null : daoFactory.getPointDao().get(pointRow.getParentId());
            if (parentRow != null) {
                GroupsUtil.getVisibleRows(daoFactory.getFolderDao(), parentRow).forEach(row -> previousFolders.put(row.getExternalId(), row));
                GroupsUtil.getVisibleRows(daoFactory.getContactDao(), parentRow).forEach(row -> previousContacts.put(row.getExternalId(), row));
                GroupsUtil.getVisibleRows(daoFactory.getCalendarDao(), parentRow).forEach(row -> previousCalendars.put(row.getExternalId(), row));
            }
            MessageRow messageFilter = new MessageRow();
            messageFilter.setColumnValue(3, OutlookUtil.getFolderIds(getSessionFactory(), pointRow, FolderType.MAIL));
            RepositoryUtil.preparePreviousBackups(getSessionFactory(), pointRow, messageFilter, daoFactory.getMessageDao(), null);

            String groupPath = String.join("/", "groups", groupRow.getExternalId());
            backupFolders(pointRow, groupPath, String.join("/", groupPath, "mailFolders"), null);

            saveDeleted(daoFactory.getFolderDao(), previousFolders.values(), pointRow);
            saveDeleted(daoFactory.getContactDao(), previousContacts.values(), pointRow);
            saveDeleted(daoFactory.getCalendarDao(), previousCalendars.values(), pointRow);
            OutlookUtil.writeRemainingMessagesAsDeleted(getSessionFactory(), pointRow);
        } finally {
            infos.forEach(DetailedInfo::finished);
        }
    }

    private void backupFolders(PointRow pointRow, String groupPath, String foldersPath, FolderRow parentRow) {
        IteratorGate<Folder> iterator = getSessionFactory().getGateFactory().getFolderGate()
                .bind(Office365Util.createCriteriaV1(foldersPath, 100));
        while (iterator.hasNext()) {
            for (Folder folder : iterator.next()) {
                getSessionFactory().getDetailedMailFolders().getDiscoveredCount().incrementAndGet();
                FolderRow folderRow = new FolderRow();
                folderRow.setExternalId(folder.getId());
                folderRow.setDisplayName(folder.getDisplayName());
                folderRow.setWellKnownName(folder.getWellKnownName());
                folderRow.setType(FolderType.MAIL);
                folderRow.setParentId(parentRow == null ? null : parentRow.getId());
                folderRow.setReadOnly(false);
                folderRow.setChecksum(RowUtils.checksum(folderRow, FolderBackupHandler.FOLDER_CHECKSUM_INDEXES));
                // An unchanged folder keeps the row of the previous backup, so that the unchanged
                // messages left in that backup still point at their folder.
                FolderRow previousRow = previousFolders.remove(folder.getId());
                boolean kept = previousRow != null && Objects.equals(previousRow.getChecksum(), folderRow.getChecksum());
                if (kept) {
                    folderRow = previousRow;
                } else {
                    folderRow.generateId(getSessionFactory());
                    folderRow.setPointId(pointRow.getId());
                    folderRow.setStatus(previousRow == null ? Status.ACTIVE : Status.MODIFY);
                    getSessionFactory().getDaoFactory().getFolderDao().saveTotal(List.of(folderRow));
                    getSessionFactory().getDetailedMailFolders().getSavedCount().incrementAndGet();
                }
                getSessionFactory().getDetailedMailFolders().getProcessedCount().incrementAndGet();

                String folderPath = String.join("/", groupPath, "mailFolders", folder.getId());
                backupMessages(pointRow, folderPath, folderRow);
                String folderId = folderRow.getId();
                backupFolderItems(pointRow, folderPath + "/contacts", getSessionFactory().getDaoFactory().getContactDao(),
                        previousContacts, BlobPrefix.OFFICE365_CONTACT, getSessionFactory().getDetailedContacts(), node -> {
                            ContactRow row = new ContactRow();
                            row.setFolderId(folderId);
                            row.setDisplayName(node.path("displayName").asText(null));
                            return row;
                        });
                backupFolderItems(pointRow, folderPath + "/events", getSessionFactory().getDaoFactory().getCalendarDao(),
                        previousCalendars, BlobPrefix.OFFICE365_CALENDAR, getSessionFactory().getDetailedCalendars(), node -> {
                            CalendarRow row = new CalendarRow();
                            row.setFolderId(folderId);
                            row.setSubject(node.path("subject").asText(null));
                            return row;
                        });
                backupFolders(pointRow, groupPath, folderPath + "/childFolders", folderRow);
            }
        }
    }

    /**
     * Saves the folder's changed and new messages. An unchanged message stays in the previous
     * backup, unless it is now in another folder row.
     */
    private void backupMessages(PointRow pointRow, String folderPath, FolderRow folderRow) {
        IteratorGate<Message> iterator = getSessionFactory().getGateFactory().getMessageGate()
                .bind(Office365Util.createCriteriaV1(folderPath + "/messages", 100).setParam("$expand", "attachments"));
        while (iterator.hasNext()) {
            for (Message message : iterator.next()) {
                MessageWrapper messageWrapper = MessageWrapper.wrap(getSessionFactory(), pointRow, folderRow.getId(), false, message, false);
                MessageRow item = messageWrapper.getItem();
                List<MessageRow> existRows = getSessionFactory().getDaoFactory().getMessageDao().getTempLastSavepoint(List.of(item.getExternalId()));
                // Seen messages leave the temp rows; the rest is saved as deleted at the end.
                getSessionFactory().getDaoFactory().getMessageDao().deleteTempLastSavepoint(existRows.stream().map(MessageRow::getId).toList());
                existRows.removeIf(row -> Objects.equals(row.getStatus(), Status.DELETE));
                getSessionFactory().getDetailedMessages().getProcessedCount().incrementAndGet();
                // Columns 21 (checksum) and 3 (folder id).
                if (RowUtils.contains(existRows, item, new int[]{21, 3})) {
                    continue;
                }
                if (!existRows.isEmpty()) {
                    item.setStatus(Status.MODIFY);
                }
                long size = MessageProcessHelper.persistMessageData(getSessionFactory(), pointRow, FolderType.MAIL, messageWrapper, message.getAttachments());
                getSessionFactory().getDetailedMessages().getSavedCount().incrementAndGet();
                getSessionFactory().getProcessedSize().addAndGet(size);
            }
        }
    }

    /**
     * Contacts and events carry no checksum, so each backup saves them again with their blobs.
     */
    private <R extends AbstractRow> void backupFolderItems(PointRow pointRow, String itemsPath, AbstractDao<R> dao, Map<String, R> previousRows,
                                                           BlobPrefix prefix, DetailedInfo info, Function<ObjectNode, R> toRow) {
        IteratorGate<ObjectNode> iterator = getSessionFactory().getGateFactory().getItemGate()
                .bind(Office365Util.createCriteriaV1(itemsPath, 100));
        while (iterator.hasNext()) {
            for (ObjectNode node : iterator.next()) {
                info.getDiscoveredCount().incrementAndGet();
                R row = toRow.apply(node);
                row.generateId(getSessionFactory());
                row.setExternalId(node.path("id").asText());
                row.setPointId(pointRow.getId());
                row.setStatus(previousRows.remove(row.getExternalId()) == null ? Status.ACTIVE : Status.MODIFY);
                dao.save(row);
                getSessionFactory().getDaoFactory().getFileDao().write(row, prefix, node);
                info.getProcessedCount().incrementAndGet();
                info.getSavedCount().incrementAndGet();
            }
        }
    }

    /**
     * A deleted item gets a row of this point with status DELETE, which hides the earlier rows.
     */
    private <R extends AbstractRow> void saveDeleted(AbstractDao<R> dao, Collection<R> rows, PointRow pointRow) {
        for (R row : rows) {
            R deletedRow = row.copy();
            deletedRow.generateId(getSessionFactory());
            deletedRow.setPointId(pointRow.getId());
            deletedRow.setStatus(Status.DELETE);
            dao.save(deletedRow);
        }
    }
}
