// Stand-in for the Outlook module's helpers: API mode, previous-backup bookkeeping, MAPI property ids and target folders.
package com.company.office365.outlook.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.dao.model.data.Status;
import com.company.core.data.BodyFormat;
import com.company.core.data.DetailedInfo;
import com.company.core.data.SessionFactory;
import com.company.core.gate.IteratorGate;
import com.company.core.util.RepositoryUtil;
import com.company.office365.outlook.dao.MessageDao;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.Office365Gate;
import com.company.office365.outlook.gate.model.item.Folder;
import com.company.office365.util.Office365Util;
import com.company.product.data.BlobPrefix;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class OutlookUtil {

    // The setting outlook.ews chooses EWS; MS Graph is the default.
    public static boolean needToBackupWithMsGraphApiOnly(SessionFactory<?, ?> sessionFactory) {
        return !ApplicationContextProvider.getProperty("outlook.ews", Boolean.class, false);
    }

    public static boolean needToRestoreWithMsGraphApiOnly(SessionFactory<?, ?> sessionFactory) {
        return needToBackupWithMsGraphApiOnly(sessionFactory);
    }

    // A point without BACKUP_INFO records no mode, so it matches either.
    public static boolean apiModeChanged(SessionFactory<?, ?> sessionFactory, PointRow pointRow) {
        String pointMode = RepositoryUtil.getPointAttribute(sessionFactory, pointRow, AttributeCode.BACKUP_INFO);
        return pointMode != null && !pointMode.equals(needToBackupWithMsGraphApiOnly(sessionFactory) ? "MS_GRAPH_API" : "EWS");
    }

    // Deleted folders too, so their messages count as seen before.
    public static List<String> getFolderIds(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow, FolderType folderType) {
        FolderRow filter = new FolderRow();
        filter.setType(folderType);
        filter.setColumnValue(IndexDefinition.POINT_ID, sessionFactory.getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));
        return sessionFactory.getDaoFactory().getFolderDao().getRows(filter).stream().map(FolderRow::getId).toList();
    }

    public static void writeRemainingMessagesAsDeleted(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow) {
        MessageDao messageDao = sessionFactory.getDaoFactory().getMessageDao();
        List<MessageRow> remaining = messageDao.getTempLastSavepoint();
        List<MessageRow> deleted = remaining.stream().filter(row -> row.getStatus() != Status.DELETE).toList();
        for (MessageRow row : deleted) {
            MessageRow deletedRow = row.copy();
            deletedRow.generateId(sessionFactory);
            deletedRow.setPointId(pointRow.getId());
            deletedRow.setStatus(Status.DELETE);
            messageDao.save(deletedRow);
        }
        messageDao.deleteTempLastSavepoint(remaining.stream().map(MessageRow::getId).toList());
        sessionFactory.info("Saved {} messages as deleted", deleted.size());
    }

    public static void showDifference(SessionFactory<?, ?> sessionFactory, MessageDao messageDao, List<? extends AbstractRow> existRows,
                                      List<MessageWrapper> messageWrappers, int[] indexes, int limit) {
        messageWrappers.stream().limit(limit).forEach(wrapper -> existRows.stream()
                .filter(row -> Objects.equals(row.getExternalId(), wrapper.getItem().getExternalId()))
                .forEach(row -> sessionFactory.debug("Changed item \"{}\": {} -> {}", row.getExternalId(),
                        Arrays.stream(indexes).mapToObj(row::getColumnValue).toList(),
                        Arrays.stream(indexes).mapToObj(wrapper.getItem()::getColumnValue).toList())));
    }

    // A MAPI property tag in Graph's form, e.g. "Integer 0x0E07".
    public static String pidTag(long tag) {
        return pidTag(tag, "Integer");
    }

    public static String pidTag(long tag, String type) {
        return String.format("%s 0x%04X", type, tag);
    }

    // A named property in the public-strings set, in Graph's "String {guid} Name x" form.
    public static String getOriginalExternalIdPropertyId() {
        return "String {00020329-0000-0000-C000-000000000046} Name OriginalExternalId";
    }

    // Finds or creates each folder of the path by display name, from root ("MsgFolderRoot" or a folder id) down;
    // one caller at a time, so concurrent items do not create a folder twice.
    public static synchronized Folder getOrCreateTargetMailFolder(OutlookSessionFactory<?, ?> sessionFactory, String mailboxId, DetailedInfo counter,
                                                     String root, List<String> path) {
        Office365Gate<Folder> folderGate = sessionFactory.getGateFactory().getFolderGate();
        Folder folder = null;
        String parentId = root;
        for (String name : path) {
            String childFoldersPath = String.join("/", "users", mailboxId, "mailFolders", parentId, "childFolders");
            folder = null;
            IteratorGate<Folder> iterator = folderGate.bind(Office365Util.createCriteriaV1(childFoldersPath, 100));
            while (folder == null && iterator.hasNext()) {
                folder = iterator.next().stream().filter(child -> Objects.equals(name, child.getDisplayName())).findFirst().orElse(null);
            }
            if (folder == null) {
                Folder newFolder = new Folder();
                newFolder.setDisplayName(name);
                folder = folderGate.create(Office365Util.createCriteriaV1(childFoldersPath).setBody(newFolder, BodyFormat.OBJECT));
                counter.getProcessedCount().incrementAndGet();
                sessionFactory.info("Created folder \"{}\"", name);
            }
            parentId = folder.getId();
        }
        return folder;
    }

    // Graph cannot create contact groups, so they are recovered as messages into this mail folder.
    public static Folder getOrCreateCustomMailFolderForContactGroups(OutlookSessionFactory<?, ?> sessionFactory, String mailboxId, String name) {
        return getOrCreateTargetMailFolder(sessionFactory, mailboxId, sessionFactory.getDetailedContactFolders(), "MsgFolderRoot",
                List.of("Recovered Contact Groups", name));
    }

    public static void preloadMessageRelatedBlobsForStreamRepo(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow, List<MessageRow> rows) {
        if (!ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(sessionFactory)) {
            return;
        }
        RepositoryUtil.prepareBlobsForRows(sessionFactory, rows, pointRow, BlobPrefix.OFFICE365_MAIL);
        List<MailAttachmentRow> attachmentRows = sessionFactory.getDaoFactory().getMailAttachmentDao()
                .getRows(rows.stream().map(MessageRow::getId).toList());
        RepositoryUtil.prepareBlobsForRows(sessionFactory, attachmentRows, pointRow, BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
    }
}
