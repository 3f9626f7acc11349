// Stand-in for the Outlook module's helpers: API mode, previous-backup bookkeeping, MAPI property ids and target folders.
package com.company.office365.outlook.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.dao.model.data.Status;
import com.company.core.data.BodyFormat;
import com.company.core.data.DetailedInfo;
import com.company.core.data.GateCriteria;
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

    private static final String MS_GRAPH_API = "MS_GRAPH_API";
    private static final String EWS = "EWS";
    /** A named property in the public-strings set, in Graph's "String {guid} Name x" form. */
    private static final String ORIGINAL_EXTERNAL_ID_PROPERTY_ID = "String {00020329-0000-0000-C000-000000000046} Name OriginalExternalId";

    private OutlookUtil() {
    }

    /** The setting outlook.ews chooses EWS; MS Graph is the default. */
    public static boolean needToBackupWithMsGraphApiOnly(SessionFactory<?, ?> sessionFactory) {
        return !ApplicationContextProvider.getProperty("outlook.ews", Boolean.class, false);
    }

    public static boolean needToRestoreWithMsGraphApiOnly(SessionFactory<?, ?> sessionFactory) {
        return needToBackupWithMsGraphApiOnly(sessionFactory);
    }

    /** A point without BACKUP_INFO records no mode, so it matches either. */
    public static boolean apiModeChanged(SessionFactory<?, ?> sessionFactory, PointRow pointRow) {
        String pointMode = RepositoryUtil.getPointAttribute(sessionFactory, pointRow, AttributeCode.BACKUP_INFO);
        String mode = needToBackupWithMsGraphApiOnly(sessionFactory) ? MS_GRAPH_API : EWS;
        return pointMode != null && !pointMode.equals(mode);
    }

    /** Every folder row of the type in the point and its parents, deleted ones too, so their messages count as seen before. */
    public static List<String> getFolderIds(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow, FolderType folderType) {
        FolderRow filter = new FolderRow();
        filter.setType(folderType);
        filter.setColumnValue(IndexDefinition.POINT_ID, sessionFactory.getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));
        return sessionFactory.getDaoFactory().getFolderDao().getRows(filter).stream().map(FolderRow::getId).toList();
    }

    /** Messages of the previous backup not seen in this run are gone: each gets a DELETE row in this point. */
    public static void writeRemainingMessagesAsDeleted(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow) {
        MessageDao messageDao = sessionFactory.getDaoFactory().getMessageDao();
        List<MessageRow> remaining = messageDao.getTempLastSavepoint();
        int deleted = 0;
        for (MessageRow row : remaining) {
            if (row.getStatus() == Status.DELETE) {
                continue;
            }
            MessageRow deletedRow = row.copy();
            deletedRow.generateId(sessionFactory);
            deletedRow.setPointId(pointRow.getId());
            deletedRow.setStatus(Status.DELETE);
            messageDao.save(deletedRow);
            deleted++;
        }
        messageDao.deleteTempLastSavepoint(remaining.stream().map(MessageRow::getId).toList());
        sessionFactory.info("Saved {} messages as deleted", deleted);
    }

    /** Logs, for the first limit items, the checksum columns that differ from the previous backup. */
    public static void showDifference(SessionFactory<?, ?> sessionFactory, MessageDao messageDao, List<? extends AbstractRow> existRows,
                                      List<MessageWrapper> messageWrappers, int[] indexes, int limit) {
        messageWrappers.stream().limit(limit).forEach(wrapper -> existRows.stream()
                .filter(row -> Objects.equals(row.getExternalId(), wrapper.getItem().getExternalId()))
                .forEach(row -> sessionFactory.debug("Changed item \"{}\": {} -> {}", row.getExternalId(),
                        Arrays.stream(indexes).mapToObj(row::getColumnValue).toList(),
                        Arrays.stream(indexes).mapToObj(wrapper.getItem()::getColumnValue).toList())));
    }

    /** A MAPI property tag in Graph's form, e.g. pidTag(0x0E07) = "Integer 0x0E07". */
    public static String pidTag(long tag) {
        return pidTag(tag, "Integer");
    }

    public static String pidTag(long tag, String type) {
        return String.format("%s 0x%04X", type, tag);
    }

    public static String getOriginalExternalIdPropertyId() {
        return ORIGINAL_EXTERNAL_ID_PROPERTY_ID;
    }

    /** Finds or creates each folder of the path by display name, from root ("MsgFolderRoot" or a folder id) down; one caller at a time, so concurrent items do not create a folder twice. */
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
                GateCriteria criteria = Office365Util.createCriteriaV1(childFoldersPath).setBody(newFolder, BodyFormat.OBJECT);
                folder = folderGate.create(criteria);
                counter.getProcessedCount().incrementAndGet();
                sessionFactory.info("Created folder \"{}\"", name);
            }
            parentId = folder.getId();
        }
        return folder;
    }

    /** Graph cannot create contact groups, so they are recovered as messages into this mail folder. */
    public static Folder getOrCreateCustomMailFolderForContactGroups(OutlookSessionFactory<?, ?> sessionFactory, String mailboxId, String name) {
        return getOrCreateTargetMailFolder(sessionFactory, mailboxId, sessionFactory.getDetailedContactFolders(), "MsgFolderRoot",
                List.of("Recovered Contact Groups", name));
    }

    /** A stream repository stages the blobs of the messages and of their attachments before recovery reads them. */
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
