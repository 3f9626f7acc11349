/*
 * Restores a group's backed-up items from a recovery point into a target user's mailbox and, when
 * the recovery target names a drive, into that drive. voidHandle checks the six required
 * permissions, starts two pools of ConcurrentHandleProcessor workers on two bounded queues, runs
 * recover, and then sets the shared finished flag and waits for both pools. recover splits each
 * export path into vIds and passes them to process from root to leaf; process picks a branch by
 * vId prefix and hands the row to a per-type recovery handler, many of which are then offered to a
 * queue for the workers. The maps recoveredFolderPaths and recoveredDriveItemIds carry target
 * folders and item ids from parent steps to child steps, so a parent must be processed before its
 * children.
 */
package com.company.office365.groups.handler.recovery.msgraph;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.gate.OAuth2Gate;
import com.company.core.gate.model.TokenInfo;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.handler.Handler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.core.worker.concurrent.ConcurrentHandleProcessor;
import com.company.core.worker.concurrent.ConcurrentHandler;
import com.company.office365.groups.dao.model.GroupRow;
import com.company.office365.groups.dao.model.PostRow;
import com.company.office365.groups.data.GroupsSessionFactory;
import com.company.office365.groups.util.GroupsUtil;
import com.company.office365.onedrive.dao.DriveDao;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.handler.ObtainDriveHandler;
import com.company.office365.onedrive.handler.recovery.RecoveryDriveItemHandler;
import com.company.office365.outlook.dao.CalendarDao;
import com.company.office365.outlook.dao.ContactDao;
import com.company.office365.outlook.dao.MessageDao;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.OneNoteRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.gate.model.item.Folder;
import com.company.office365.outlook.handler.ObtainUserHandler;
import com.company.office365.outlook.handler.recovery.msgraph.MGCalendarRecoveryHandler;
import com.company.office365.outlook.handler.recovery.msgraph.MGContactGroupRecoveryHandler;
import com.company.office365.outlook.handler.recovery.msgraph.MGContactRecoveryHandler;
import com.company.office365.outlook.handler.recovery.msgraph.MGFolderRecoveryHandler;
import com.company.office365.outlook.handler.recovery.msgraph.MGMessageRecoveryHandler;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.util.QueueUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.nakivo.nbr.controller.remote.protocol.OlrProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.util.Strings;

/**
 * The lazily loaded fields are not synchronized; in the shown code they are set and read only on
 * the thread that runs recover.
 */
public class MGRecoveryHandler extends AbstractVoidHandler<GroupsSessionFactory<?, ?>> {

    /**
     * Last segment of the folder path that legacy group posts are restored into.
     */
    private static final String LEGACY_POST_INBOX_FOLDER_NAME = "Inbox";

    /**
     * Number of drive item worker processors started by createRecoveryDriveItemHandlers, 30 unless
     * configured.
     */
    private final int recoveryConcurrentCount = ApplicationContextProvider.getIntProperty("odRecoveryConcurrentCount", 30);
    /**
     * The capacity must be declared before the queue, because field initializers run in order;
     * declared later it would still be 0 here and LinkedBlockingQueue(0) throws
     * IllegalArgumentException.
     */
    private final int recoveryDriveItemQueueCapacity = ApplicationContextProvider.getProperty("group.recovery.file.queue.capacity", int.class, 1000);
    private final BlockingQueue<RecoveryDriveItemHandler> recoveryDriveItemQueue = new LinkedBlockingQueue<>(recoveryDriveItemQueueCapacity);
    /**
     * Number of worker processors for the MsGraph item queue, 4 unless configured.
     */
    private final int recoveryMsGraphItemConcurrentProcessCount = ApplicationContextProvider.getIntProperty("msgraphRecoveryConcurrentCount", 4);
    /**
     * Declared before recoveryMsGraphItemQueue for the same initializer-order reason as the drive
     * item capacity.
     */
    private final int recoveryMsGraphItemQueueCapacity = ApplicationContextProvider.getProperty("group.recovery.msgraph.item.queue.capacity", int.class, 1000);
    private final BlockingQueue<ConcurrentHandler> recoveryMsGraphItemQueue = new LinkedBlockingQueue<>(recoveryMsGraphItemQueueCapacity);

    /**
     * Maps a source folder id to the Folder recovered for it; the folder recovery calls receive
     * this map, and the message, contact and calendar branches read it, getting null for a folder
     * that was not recovered earlier in this run.
     */
    private final ConcurrentMap<String, Folder> recoveredFolderPaths = new ConcurrentHashMap<>();
    /**
     * Handed to every processor in both pools and set to true only after recover has returned or
     * thrown.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);
    /**
     * Maps a source drive item id to the external id of its recovered copy, so a child item on a
     * later path step can find its new parent.
     */
    private final ConcurrentMap<String, String> recoveredDriveItemIds = new ConcurrentHashMap<>();

    private final PointRow pointRow;
    private final GroupRow sourceGroupRow;

    //loaded lazily
    private List<String> allPointIds;
    /**
     * Filled on first use by getTargetUserMailboxEid.
     */
    private String targetUserMailboxEid;
    /**
     * Set at the start of recover; null means drive data is skipped by every drive branch of
     * process.
     */
    private String targetDriveEid;
    /**
     * Filled on first use by getGroupPostInboxFolder and then shared by every post recovery.
     */
    private Folder groupPostInboxFolder;

    public MGRecoveryHandler(PointRow pointRow, GroupRow sourceGroupRow) {
        this.pointRow = pointRow;
        this.sourceGroupRow = sourceGroupRow;
    }

    /**
     * All six permissions are required; if any is missing, NOT_ENOUGH_PERMISSION is thrown before
     * any worker starts.
     */
    @Override
    protected void voidHandle() {
        OAuth2Gate<TokenInfo> oAuth2Gate = getSessionFactory().getGateFactory().getOAuth2Gate();
        if (oAuth2Gate.hasPermission("Notes.ReadWrite.All") &&
                oAuth2Gate.hasPermission("Files.ReadWrite.All") &&
                oAuth2Gate.hasPermission("Group.ReadWrite.All") &&
                oAuth2Gate.hasPermission("Mail.ReadWrite") &&
                oAuth2Gate.hasPermission("Contacts.ReadWrite") &&
                oAuth2Gate.hasPermission("Calendars.ReadWrite")) {
            // Workers start before recover because the handlers it creates are offered to these
            // queues while it runs.
            List<Future<?>> driveItemFutures = createRecoveryDriveItemHandlers();
            List<Future<?>> msGraphItemFutures = createRecoveryMsGraphItemHandlers();
            try {
                recover();
            } finally {
                // Runs even when recover throws, so the processors always see the flag and the
                // waits below always happen; any exception from recover propagates after the
                // waits.
                finished.set(true);
                getSessionFactory().info("Waiting finished drive item recovery handlers...");
                // Drive item workers are waited on first, then the MsGraph item workers.
                ThreadUtils.waitCompleteFutures(driveItemFutures);
                getSessionFactory().info("Waiting finished MsGraph item recovery handlers...");
                ThreadUtils.waitCompleteFutures(msGraphItemFutures);
            }
        } else {
            throw CommonException.newBuilder().setId(PrimaryProtocolExtender.ErrorCode.NOT_ENOUGH_PERMISSION.getCode()).setMessage("The client doesn't have permissions to modify Groups info.").build();
        }
    }

    /**
     * The order matters: targetDriveEid and allPointIds must be set before process reads them, and
     * blobs are preloaded before any item is restored.
     */
    private void recover() {
        targetDriveEid = getTargetDriveEid();
        allPointIds = getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId());
        // Gives the recovery results a fresh random helper id for this run.
        getSessionFactory().getStatus().setOlr(PrimaryProtocol.Status.OlrResults.newBuilder().setHelper(StringUtils.uuid()));
        List<OlrProtocol.ExchangeExport> exchangeExports = ProtobufUtil.getExports(getSessionFactory());
        preloadRelatedDataFromStreamRepo(exchangeExports);
        // The source name is always cached; the source mail only when it is not empty.
        getSessionFactory().putCachedValue("SOURCE_MAILBOX_NAME_CACHE_KEY", sourceGroupRow.getDisplayName());
        if (StringUtils.notEmpty(sourceGroupRow.getMail())) {
            getSessionFactory().putCachedValue("SOURCE_MAILBOX_MAIL_CACHE_KEY", sourceGroupRow.getMail());
        }

        for (OlrProtocol.ExchangeExport exchangeExport : exchangeExports) {
            for (String pathToItem : exchangeExport.getObjectsList()) {
                // Strips every leading slash, so "//a/b" becomes "a/b".
                while (pathToItem.startsWith("/")) {
                    pathToItem = pathToItem.substring(1);
                }
                // An empty path, such as "/" alone, selects the whole group by falling back to the
                // group's own vid.
                if (StringUtils.isEmpty(pathToItem)) {
                    pathToItem = sourceGroupRow.toVid();
                }
                //vIds are ordered to build hierarchy of folders
                List<String> vIds = Stream.of(pathToItem.split("/")).toList();
                for (String vId : vIds) {
                    // For "G/F1/F2", process runs for G, F1 and F2 in that order, and only a vId
                    // equal to the final one gets lastItem true, so only the selected leaf
                    // triggers a full restore.
                    process(vId, Objects.equals(vId, vIds.get(vIds.size() - 1)));
                }
            }
        }
    }

    /**
     * The first call resolves the target user, which also caches its mail and name; later calls
     * reuse the stored id.
     */
    private String getTargetUserMailboxEid() {
        if (targetUserMailboxEid == null) {
            targetUserMailboxEid = retrieveTargetUser();
        }
        return targetUserMailboxEid;
    }

    /**
     * The folder path is MsgFolderRoot / Recovered Legacy Items / Group Mailboxes / <group display
     * name> / Inbox, fetched or created once and reused.
     */
    private Folder getGroupPostInboxFolder() {
        if (groupPostInboxFolder == null) {
            groupPostInboxFolder = OutlookUtil.getOrCreateTargetMailFolder(getSessionFactory(), getTargetUserMailboxEid(), getSessionFactory().getDetailedMailFolders(), "MsgFolderRoot", Arrays.asList("Recovered Legacy Items", "Group Mailboxes", sourceGroupRow.getDisplayName(), LEGACY_POST_INBOX_FOLDER_NAME));
        }
        return groupPostInboxFolder;
    }

    /**
     * The recovery target has the form "mailbox/drive"; only the first segment is used here as the
     * mailbox guid.
     */
    private String retrieveTargetUser() {
        String targetPath = ProtobufUtil.getRecoveryTarget(getSessionFactory());
        String[] targetPaths = targetPath.split("/");
        String mailboxGuid = targetPaths[0];
        UserRow targetUserRow = handleChild(new ObtainUserHandler(mailboxGuid));
        getSessionFactory().info("Recovery to user: \"{}\"", targetUserRow.getMail());
        // Stores the target mail and display name under cache keys that match the source keys set
        // in recover.
        getSessionFactory().putCachedValue("TARGET_MAILBOX_MAIL_CACHE_KEY", targetUserRow.getMail());
        getSessionFactory().putCachedValue("TARGET_MAILBOX_NAME_CACHE_KEY", targetUserRow.getDisplayName());
        return targetUserRow.getExternalId();
    }

    /**
     * Only the optional second target segment is used: "u1/d1" resolves drive d1, while "u1" and
     * "u1/" (split drops the trailing empty string) both give length 1 and return null.
     */
    private String getTargetDriveEid() {
        String targetPath = ProtobufUtil.getRecoveryTarget(getSessionFactory());
        String[] targetPaths = targetPath.split("/");
        if (targetPaths.length > 1) {
            String driveGuid = targetPaths[1];
            if (StringUtils.notEmpty(driveGuid)) {
                DriveRow targetDriveRow = handleChild(new ObtainDriveHandler(driveGuid));
                getSessionFactory().info("Recovery OneDrive data to drive: \"{}\" => \"{}\"", targetDriveRow.getExternalId(), targetDriveRow.getName());
                return targetDriveRow.getExternalId();
            }
        }
        getSessionFactory().info("Recovery OneDrive data skipped, no target drive EID");
        return null;
    }

    /**
     * Does nothing for a SaaS repository. Otherwise it gathers every post and message id named
     * anywhere in the export paths and prepares their blobs in two batches before recovery starts.
     */
    private void preloadRelatedDataFromStreamRepo(List<OlrProtocol.ExchangeExport> exchangeExports) {
        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(getSessionFactory())) {
            return;
        }
        List<String> postIds = new ArrayList<>();
        List<String> messageIds = new ArrayList<>();
        for (OlrProtocol.ExchangeExport exchangeExport : exchangeExports) {
            for (String pathToItem : exchangeExport.getObjectsList()) {
                //vIds are ordered to build hierarchy of folders
                List<String> vIds = Stream.of(pathToItem.split("/")).collect(Collectors.toList());
                for (String vId : vIds) {
                    if (Strings.isEmpty(vId)) {
                        continue;
                    }
                    // Group, folder and drive vIds on the path are ignored; only post and message
                    // ids are collected.
                    String prefix = RowUtils.getVidPrefix(vId);
                    if (Objects.equals("Office365Posts", prefix)) {
                        postIds.add(RowUtils.getVidId(vId));
                    } else if (Objects.equals("OutlookMessages", prefix)) {
                        messageIds.add(RowUtils.getVidId(vId));
                    }
                }
            }
        }
        if (!postIds.isEmpty()) {
            PostRow postFilter = new PostRow();
            // Column 0 of the filter row is set to the whole list of collected ids, so one query
            // fetches all rows.
            postFilter.setColumnValue(0, postIds);
            List<PostRow> postRows = getSessionFactory().getDaoFactory().getPostDao().getRows(postFilter);
            RepositoryUtil.prepareBlobsForRows(getSessionFactory(), postRows, pointRow, BlobPrefix.OFFICE365_POST);
        }
        if (!messageIds.isEmpty()) {
            MessageRow messageFilter = new MessageRow();
            messageFilter.setColumnValue(0, messageIds);
            List<MessageRow> messageRows = getSessionFactory().getDaoFactory().getMessageDao().getRows(messageFilter);
            // Messages need their related blobs as well, so they use the message-specific preload.
            OutlookUtil.preloadMessageRelatedBlobsForStreamRepo(getSessionFactory(), pointRow, messageRows);
        }
    }

    /**
     * Wraps a synthetic id in a FolderRow vid, as used for the pseudo-folder entries in process.
     */
    private String getVid(String id) {
        FolderRow folderRow = new FolderRow();
        folderRow.setId(id);
        return folderRow.toVid();
    }

    /**
     * Each branch that finds its row returns; a prefix with no matching branch, or a branch whose
     * row lookup gives null, falls through to the unknown vid exception at the end.
     */
    private void process(String vId, boolean lastItem) {
        String id = RowUtils.getVidId(vId);
        String prefix = RowUtils.getVidPrefix(vId);
        // A group vid does work only when it is the selected leaf: it expands into every drive,
        // when a target drive exists, and into the OneNote and mail pseudo-folders, each processed
        // as a leaf. Inside a longer path it is a no-op.
        if (Objects.equals("Office365Groups", prefix)) {
            if (lastItem) {
                if (targetDriveEid != null) {
                    List<DriveRow> driveRows = getSessionFactory().getDaoFactory().getDriveDao().getRecursiveFull(pointRow, DriveDao.EMPTY_CRITERIA);
                    for (DriveRow driveRow : driveRows) {
                        process(driveRow.toVid(), true);
                    }
                } else {
                    getSessionFactory().info("Recovery OneDrive data is not implemented yet, skip all OneDrive items!");
                }
                //pseudo-folders for OneNote and mail
                process(getVid("fake_one_notes_folder_id"), true);
                process(getVid("fake_mail_folder_id"), true);
            }
            return;
        }
        if (Objects.equals("OutlookFolders", prefix)) {
            //dummy root folders
            if (id.startsWith("fake_one_notes_folder_id")) {
                getSessionFactory().info("Recovery OneNote disabled by MS limitations, skip all OneNote items!");
                return;
            }
            // Only a selected mail pseudo-folder restores content; on an intermediate step it does
            // nothing, because the deeper steps restore their own items.
            if (id.startsWith("fake_mail_folder_id")) {
                if (lastItem) {
                    restoreMessageRecursive();
                }
                //else nothing in recursion
                return;
            }
            // The inbox pseudo-folder restores the group posts into the legacy post inbox folder,
            // again only when it is the leaf.
            if (id.startsWith("fake_inbox_mail_folder_id")) {
                if (lastItem) {
                    MGPostRecoveryHandler.restorePostRecursive(getSessionFactory(), getTargetUserMailboxEid(), pointRow, allPointIds, getGroupPostInboxFolder(), recoveryMsGraphItemQueue);
                }
                return;
            }
            FolderRow folderRow = getSessionFactory().getDaoFactory().getFolderDao().get(id);
            if (Objects.nonNull(folderRow)) {
                // The same call is made for intermediate and leaf folders, with lastItem passed
                // on, and it fills recoveredFolderPaths for the items that follow.
                MGFolderRecoveryHandler.recoveryContainer(getSessionFactory(), getTargetUserMailboxEid(), sourceGroupRow.getDisplayName(), pointRow, allPointIds, folderRow, recoveredFolderPaths, recoveryMsGraphItemQueue, lastItem);
                return;
            }
        }
        if (Objects.equals("Office365Drives", prefix)) {
            DriveRow driveRow = getSessionFactory().getDaoFactory().getDriveDao().get(id);
            if (Objects.nonNull(driveRow)) {
                if (targetDriveEid == null) {
                    getSessionFactory().info("Recovery OneDrive data of group not implemented yet, skipped item: {} \"{}\"!", driveRow.getType(), driveRow.getName());
                } else {
                    // Only a selected drive restores content: each active root item goes under
                    // "root" of drives/<target drive eid>. An intermediate drive step does
                    // nothing, because the item steps after it supply their own parent.
                    if (lastItem) {
                        String driveEidPath = String.join("/", "drives", targetDriveEid);
                        List<DriveItemRow> driveItemRows = getSessionFactory().getDaoFactory().getDriveItemDao().getActiveRootItemRows(pointRow, id);
                        for (DriveItemRow driveItemRow : driveItemRows) {
                            handleChild(new RecoveryDriveItemHandler(driveItemRow, driveEidPath, "root", true, recoveryDriveItemQueue));
                        }
                    }
                }
                return;
            }
        }
        if (Objects.equals("Office365DriveItems", prefix)) {
            DriveItemRow driveItemRow = getSessionFactory().getDaoFactory().getDriveItemDao().get(id);
            if (Objects.nonNull(driveItemRow)) {
                if (targetDriveEid == null) {
                    getSessionFactory().info("Recovery OneDrive data of group not implemented yet, skipped item: {} \"{}\"!", driveItemRow.getExternalId(), driveItemRow.getName());
                } else {
                    String driveEidPath = String.join("/", "drives", targetDriveEid);
                    // A top-level item goes under "root"; otherwise the parent's new id comes from
                    // an earlier step, so for G/D/I1/I2, I1 is placed under root and I2 under I1's
                    // recovered id. A parent not recovered in this run gives null.
                    String parentItemEid = Objects.isNull(driveItemRow.getParentId()) ? "root" : recoveredDriveItemIds.get(driveItemRow.getParentId());
                    String itemEid = handleChild(new RecoveryDriveItemHandler(driveItemRow, driveEidPath, parentItemEid, lastItem, recoveryDriveItemQueue, false));
                    // Stores the returned id so deeper items on the same path can find their
                    // parent.
                    recoveredDriveItemIds.put(driveItemRow.getId(), itemEid);
                }
                return;
            }
        }
        if (Objects.equals("Office365Posts", prefix)) {
            PostRow postRow = getSessionFactory().getDaoFactory().getPostDao().get(id);
            if (Objects.nonNull(postRow)) {
                //a single post is restored on its own
                MGPostRecoveryHandler handler = new MGPostRecoveryHandler(getTargetUserMailboxEid(), postRow, getGroupPostInboxFolder());
                // The handler is run once here with the session factory and then offered to the
                // MsGraph item queue for the worker processors.
                Handler.handle(handler, getSessionFactory());
                QueueUtils.offer(handler, recoveryMsGraphItemQueue);
                return;
            }
        }
        if (Objects.equals("OutlookMessages", prefix)) {
            MessageDao messageDao = getSessionFactory().getDaoFactory().getMessageDao();
            MessageRow messageRow = messageDao.get(id);
            if (Objects.nonNull(messageRow)) {
                // Null when the message's folder was not recovered earlier in this run.
                Folder targetParentFolder = recoveredFolderPaths.get(messageRow.getFolderId());
                FolderRow sourceParentFolderRow = getSessionFactory().getDaoFactory().getFolderDao().get(messageRow.getFolderId());
                MGMessageRecoveryHandler handler = new MGMessageRecoveryHandler(getTargetUserMailboxEid(), sourceParentFolderRow, targetParentFolder, messageRow);
                Handler.handle(handler, getSessionFactory());
                QueueUtils.offer(handler, recoveryMsGraphItemQueue);
                return;
            }
        }
        if (Objects.equals("OutlookContacts", prefix)) {
            ContactDao contactDao = getSessionFactory().getDaoFactory().getContactDao();
            ContactRow contactRow = contactDao.get(id);
            if (Objects.nonNull(contactRow)) {
                FolderRow sourceParentFolderRow = getSessionFactory().getDaoFactory().getFolderDao().get(contactRow.getFolderId());
                // A contact in a contact group folder is restored as a one-member contact group
                // inside a custom folder and is not queued; other contacts follow the message
                // pattern.
                if (Objects.equals(sourceParentFolderRow.getType(), FolderType.CONTACT_GROUP)) {
                    Folder customFolder = OutlookUtil.getOrCreateCustomMailFolderForContactGroups(getSessionFactory(), getTargetUserMailboxEid(), sourceGroupRow.getDisplayName());
                    MGContactGroupRecoveryHandler.restoreContactGroup(getSessionFactory(), getTargetUserMailboxEid(), customFolder.getId(), pointRow, sourceParentFolderRow, Collections.singletonList(contactRow));
                } else {
                    Folder targetParentFolder = recoveredFolderPaths.get(sourceParentFolderRow.getId());
                    MGContactRecoveryHandler handler = new MGContactRecoveryHandler(getTargetUserMailboxEid(), sourceParentFolderRow, targetParentFolder, contactRow);
                    Handler.handle(handler, getSessionFactory());
                    QueueUtils.offer(handler, recoveryMsGraphItemQueue);
                }
                return;
            }
        }
        if (Objects.equals("OutlookCalendars", prefix)) {
            CalendarDao calendarDao = getSessionFactory().getDaoFactory().getCalendarDao();
            CalendarRow calendarRow = calendarDao.get(id);
            if (Objects.nonNull(calendarRow)) {
                // Same pattern as messages: the target folder comes from an earlier folder step.
                Folder targetParentFolder = recoveredFolderPaths.get(calendarRow.getFolderId());
                FolderRow sourceParentFolderRow = getSessionFactory().getDaoFactory().getFolderDao().get(calendarRow.getFolderId());
                MGCalendarRecoveryHandler handler = new MGCalendarRecoveryHandler(getTargetUserMailboxEid(), sourceParentFolderRow, targetParentFolder, calendarRow);
                Handler.handle(handler, getSessionFactory());
                QueueUtils.offer(handler, recoveryMsGraphItemQueue);
                return;
            }
        }
        if (Objects.equals("Office365OneNotes", prefix)) {
            OneNoteRow oneNoteRow = getSessionFactory().getDaoFactory().getOneNoteDao().get(id);
            if (Objects.nonNull(oneNoteRow)) {
                // OneNote items are never restored; they are only logged, and only when selected.
                if (lastItem) {
                    getSessionFactory().info("Recovery OneNote disabled by MS limitations, skipped item: {} \"{}\"!", oneNoteRow.getType(), oneNoteRow.getDisplayName());
                }
                return;
            }
        }

        // Reached for any prefix without a branch and for a known prefix whose row is not found.
        throw CommonException.build("Unknown vid \"%s\"!", vId);
    }

    /**
     * Chooses by how the point stored the mailbox: a folder tree walk starting from the root, with
     * a null parent, or the legacy approach that puts every group post into the post inbox folder.
     */
    private void restoreMessageRecursive() {
        if (GroupsUtil.isAllMBDataViaEWSApproach(pointRow)) {
            MGFolderRecoveryHandler.restoreFolderRecursive(getSessionFactory(), getTargetUserMailboxEid(), sourceGroupRow.getDisplayName(), pointRow, allPointIds, null, recoveredFolderPaths, recoveryMsGraphItemQueue);
        } else {
            //legacy storage: restore from group posts
            MGPostRecoveryHandler.restorePostRecursive(getSessionFactory(), getTargetUserMailboxEid(), pointRow, allPointIds, getGroupPostInboxFolder(), recoveryMsGraphItemQueue);
        }
    }

    /**
     * Starts recoveryConcurrentCount async processors, all sharing the drive item queue, the
     * finished flag and an exception list local to this pool.
     */
    private List<Future<?>> createRecoveryDriveItemHandlers() {
        List<CommonException> ignorableExceptions = new CopyOnWriteArrayList<>();
        List<Future<?>> futures = new ArrayList<>();
        for (int i = 0; i < recoveryConcurrentCount; i++) {
            futures.add(SessionUtil.async(new ConcurrentHandleProcessor(getSessionFactory(), recoveryDriveItemQueue, finished, ignorableExceptions), ConcurrentHandleProcessor.class.getSimpleName(), getSessionFactory().getName()));
        }
        return futures;
    }

    /**
     * Same as the drive pool but for the MsGraph item queue; each pool has its own exception list.
     */
    private List<Future<?>> createRecoveryMsGraphItemHandlers() {
        List<CommonException> ignorableExceptions = new CopyOnWriteArrayList<>();
        List<Future<?>> futures = new ArrayList<>();
        for (int i = 0; i < recoveryMsGraphItemConcurrentProcessCount; i++) {
            futures.add(SessionUtil.async(new ConcurrentHandleProcessor(getSessionFactory(), recoveryMsGraphItemQueue, finished, ignorableExceptions), ConcurrentHandleProcessor.class.getSimpleName(), getSessionFactory().getName()));
        }
        return futures;
    }

}
