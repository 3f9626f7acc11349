/*
 * Recovers selected group items into a target user's mailbox. voidHandle checks the application
 * permission, then picks the source point, the visible group row with the greatest id, the point's
 * parent ids and the target mailbox. It then walks each export path vid by vid through process.
 * process maps each vid prefix to a folder, message, post, contact or event handler: folders go
 * through MGFolderRecoveryHandler, which shares the recovered-folder map and the queue, while
 * single items are queued directly. Queued handlers run only after every path has been walked.
 */
package com.company.office365.groups.handler.recovery;

import com.company.core.dao.model.PointRow;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.handler.Handler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.worker.concurrent.ConcurrentHandleProcessor;
import com.company.core.worker.concurrent.ConcurrentHandler;
import com.company.office365.groups.dao.GroupsDaoFactory;
import com.company.office365.groups.dao.model.GroupRow;
import com.company.office365.groups.dao.model.PostRow;
import com.company.office365.groups.data.GroupsSessionFactory;
import com.company.office365.groups.handler.recovery.msgraph.MGPostRecoveryHandler;
import com.company.office365.groups.util.GroupsUtil;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.gate.model.item.Folder;
import com.company.office365.outlook.handler.ObtainUserHandler;
import com.company.office365.outlook.handler.recovery.msgraph.MGCalendarRecoveryHandler;
import com.company.office365.outlook.handler.recovery.msgraph.MGContactRecoveryHandler;
import com.company.office365.outlook.handler.recovery.msgraph.MGFolderRecoveryHandler;
import com.company.office365.outlook.handler.recovery.msgraph.MGMessageRecoveryHandler;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.exception.CommonException;
import com.company.product.util.RowUtils;
import com.nakivo.nbr.controller.remote.protocol.OlrProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Recovery of a group's mail items through EWS into a target mailbox: folders (with all they
 * hold), messages, contacts, events and posts, through the item handlers of the MS Graph recovery,
 * run one after another on the calling thread. Drive and OneNote items are skipped with a log line.
 */
public class RecoveryHandler extends AbstractVoidHandler<GroupsSessionFactory<?, ?>> {

    /**
     * Target folders keyed by folder row id, shared with the MG folder handler calls and read when
     * a message, contact or event is queued.
     */
    private final ConcurrentMap<String, Folder> recoveredFolders = new ConcurrentHashMap<>();
    /**
     * Handlers collect here while paths are walked and are run together at the end of voidHandle.
     */
    private final BlockingQueue<ConcurrentHandler> queue = new LinkedBlockingQueue<>();
    private PointRow pointRow;
    private GroupRow groupRow;
    private List<String> allPointIds;
    private String targetMailboxId;
    /**
     * Created on first use by getPostFolder and then shared by every post of the run.
     */
    private Folder postFolder;

    @Override
    protected void voidHandle() {
        // Checked before any point or group is read, so a missing permission fails with the
        // NOT_ENOUGH_PERMISSION code and no work done.
        if (!getSessionFactory().getGateFactory().getOAuth2Gate().hasPermission("full_access_as_app")) {
            throw CommonException.newBuilder().setId(PrimaryProtocolExtender.ErrorCode.NOT_ENOUGH_PERMISSION.getCode())
                    .setMessage("The client doesn't have permissions to modify mailbox items.").build();
        }
        pointRow = RepositoryUtil.getSourceSavepoint(getSessionFactory());
        // If the point shows several group rows, the one with the greatest id is used; none at all
        // gives an exception.
        groupRow = GroupsUtil.getVisibleRows(getSessionFactory().getDaoFactory().getGroupDao(), pointRow).stream()
                .max(Comparator.comparing(GroupRow::getId))
                .orElseThrow(() -> CommonException.build("Cannot detect group for recovery process"));
        // The parent point ids are handed to the folder and post restore calls.
        allPointIds = getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId());
        // As for MS Graph, the target is "mailboxId/driveId"; only the mailbox is used here.
        UserRow userRow = handleChild(new ObtainUserHandler(ProtobufUtil.getRecoveryTarget(getSessionFactory()).split("/")[0]));
        getSessionFactory().info("Recovery to user: \"{}\"", userRow.getMail());
        targetMailboxId = userRow.getExternalId();

        for (OlrProtocol.ExchangeExport exchangeExport : ProtobufUtil.getExports(getSessionFactory())) {
            for (String pathToItem : exchangeExport.getObjectsList()) {
                // An empty path means the whole group. Earlier vids of a path only establish the
                // folder hierarchy; the last one is recovered with everything under it.
                String path = pathToItem.replaceAll("^/+", "");
                // For "/a/b" the leading slash is stripped to "a/b", then process("a", false) and
                // process("b", true) run.
                String[] vIds = (path.isEmpty() ? groupRow.toVid() : path).split("/");
                for (int i = 0; i < vIds.length; i++) {
                    process(vIds[i], i == vIds.length - 1);
                }
            }
        }
        // A failed item is logged and skipped, as by the MS Graph workers.
        new ConcurrentHandleProcessor(getSessionFactory(), queue, new AtomicBoolean(true), new ArrayList<>()).run();
        // The message count read here is the messages counter's processed count after the queue
        // has run.
        getSessionFactory().info("Recovered {} folders and {} messages", recoveredFolders.size(),
                getSessionFactory().getDetailedMessages().getProcessedCount().get());
    }

    private void process(String vId, boolean lastItem) {
        String id = RowUtils.getVidId(vId);
        GroupsDaoFactory daoFactory = getSessionFactory().getDaoFactory();
        // A vid with no prefix becomes the empty string, falls to default and ends in the
        // exception below.
        switch (Objects.toString(RowUtils.getVidPrefix(vId), "")) {
            case "Office365Groups":
                if (lastItem) {
                    getSessionFactory().info("Recovery of OneDrive and OneNote data is not supported via EWS, skipped");
                    // The group is recovered only when it is the last vid; the point layout
                    // decides between folders and posts.
                    restoreMail(GroupsUtil.isAllMBDataViaEWSApproach(pointRow));
                }
                return;
            case "OutlookFolders":
                if (id.startsWith("fake_one_notes_folder_id")) {
                    getSessionFactory().info("Recovery of OneNote data is not supported via EWS, skipped");
                    return;
                }
                if (id.startsWith("fake_mail_folder_id") || id.startsWith("fake_inbox_mail_folder_id")) {
                    if (lastItem) {
                        // The inbox pseudo-folder always restores posts. The mail pseudo-folder
                        // restores folders only for points of the mailbox layout, and posts
                        // otherwise.
                        restoreMail(id.startsWith("fake_mail_folder_id") && GroupsUtil.isAllMBDataViaEWSApproach(pointRow));
                    }
                    return;
                }
                FolderRow folderRow = daoFactory.getFolderDao().get(id);
                if (folderRow != null) {
                    MGFolderRecoveryHandler.recoveryContainer(getSessionFactory(), targetMailboxId, groupRow.getDisplayName(), pointRow, allPointIds,
                            folderRow, recoveredFolders, queue, lastItem);
                    return;
                }
                // A vid whose row is not found breaks out of the switch and ends in the
                // unknown-vid exception.
                break;
            case "OutlookMessages":
                MessageRow messageRow = daoFactory.getMessageDao().get(id);
                if (messageRow != null) {
                    // A folder not recovered in this run is found or created by name.
                    queue(new MGMessageRecoveryHandler(targetMailboxId, daoFactory.getFolderDao().get(messageRow.getFolderId()),
                            recoveredFolders.get(messageRow.getFolderId()), messageRow));
                    return;
                }
                break;
            case "Office365Posts":
                PostRow postRow = daoFactory.getPostDao().get(id);
                if (postRow != null) {
                    // Posts all go to the one post folder, created on the first post.
                    queue(new MGPostRecoveryHandler(targetMailboxId, postRow, getPostFolder()));
                    return;
                }
                break;
            case "OutlookContacts":
                ContactRow contactRow = daoFactory.getContactDao().get(id);
                if (contactRow != null) {
                    queue(new MGContactRecoveryHandler(targetMailboxId, daoFactory.getFolderDao().get(contactRow.getFolderId()),
                            recoveredFolders.get(contactRow.getFolderId()), contactRow));
                    return;
                }
                break;
            case "OutlookCalendars":
                CalendarRow calendarRow = daoFactory.getCalendarDao().get(id);
                if (calendarRow != null) {
                    queue(new MGCalendarRecoveryHandler(targetMailboxId, daoFactory.getFolderDao().get(calendarRow.getFolderId()),
                            recoveredFolders.get(calendarRow.getFolderId()), calendarRow));
                    return;
                }
                break;
            // Drive and OneNote vids are skipped whether or not they are last, so a path through
            // them recovers nothing.
            case "Office365Drives", "Office365DriveItems", "Office365OneNotes":
                getSessionFactory().info("Recovery of \"{}\" is not supported via EWS, skipped", vId);
                return;
            default:
                break;
        }
        throw CommonException.build("Unknown vid \"%s\"!", vId);
    }

    /**
     * Points that hold the mailbox as folders are restored folder by folder; the others hold posts.
     */
    private void restoreMail(boolean asFolders) {
        if (asFolders) {
            MGFolderRecoveryHandler.restoreFolderRecursive(getSessionFactory(), targetMailboxId, groupRow.getDisplayName(), pointRow, allPointIds,
                    null, recoveredFolders, queue);
        } else {
            MGPostRecoveryHandler.restorePostRecursive(getSessionFactory(), targetMailboxId, pointRow, allPointIds, getPostFolder(), queue);
        }
    }

    private <H extends Handler<Void, ?> & ConcurrentHandler> void queue(H handler) {
        // Each handler goes through handleChild before it is queued, then waits in the queue until
        // the processor runs it.
        handleChild(handler);
        queue.add(handler);
    }

    private Folder getPostFolder() {
        if (postFolder == null) {
            // The folder path is Recovered Legacy Items, Group Mailboxes, the group's display name
            // and Inbox under MsgFolderRoot; it is looked up or created once per run.
            postFolder = OutlookUtil.getOrCreateTargetMailFolder(getSessionFactory(), targetMailboxId, getSessionFactory().getDetailedMailFolders(),
                    "MsgFolderRoot", List.of("Recovered Legacy Items", "Group Mailboxes", groupRow.getDisplayName(), "Inbox"));
        }
        return postFolder;
    }
}
