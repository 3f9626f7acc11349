package com.company.office365.groups.handler.recovery;

import com.company.core.dao.model.PointRow;
import com.company.core.data.BodyFormat;
import com.company.core.gate.OAuth2Gate;
import com.company.core.gate.model.TokenInfo;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.handler.Handler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.office365.groups.dao.GroupsDaoFactory;
import com.company.office365.groups.dao.model.GroupRow;
import com.company.office365.groups.dao.model.PostRow;
import com.company.office365.groups.data.GroupsSessionFactory;
import com.company.office365.groups.handler.recovery.msgraph.MGPostRecoveryHandler;
import com.company.office365.groups.util.GroupsUtil;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.gate.model.item.Folder;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.handler.ObtainUserHandler;
import com.company.office365.outlook.handler.recovery.msgraph.MGAttachmentRecoveryHandler;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.nakivo.nbr.controller.remote.protocol.OlrProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Recovery of a group's mail items through EWS into a target mailbox: folders, messages and
 * posts, one after another on the calling thread. Drive, OneNote, contact and event items are not
 * recovered this way and are skipped with a log line.
 */
public class RecoveryHandler extends AbstractVoidHandler<GroupsSessionFactory<?, ?>> {

    private final Map<String, Folder> recoveredFolders = new HashMap<>();

    private PointRow pointRow;
    private GroupRow sourceGroupRow;
    private List<FolderRow> folderRows;
    private List<MessageRow> messageRows;
    private String targetMailboxEid;
    private Folder rootFolder;
    private Folder inboxFolder;

    @Override
    protected void voidHandle() {
        OAuth2Gate<TokenInfo> oAuth2Gate = getSessionFactory().getGateFactory().getOAuth2Gate();
        if (!oAuth2Gate.hasPermission("full_access_as_app")) {
            throw CommonException.newBuilder().setId(PrimaryProtocolExtender.ErrorCode.NOT_ENOUGH_PERMISSION.getCode())
                    .setMessage("The client doesn't have permissions to modify mailbox items.").build();
        }
        GroupsDaoFactory daoFactory = getSessionFactory().getDaoFactory();
        pointRow = RepositoryUtil.getSourceSavepoint(getSessionFactory());
        sourceGroupRow = GroupsUtil.getVisibleRows(daoFactory.getGroupDao(), pointRow).stream()
                .max(Comparator.comparing(GroupRow::getId))
                .orElseThrow(() -> CommonException.build("Cannot detect group for recovery process"));
        folderRows = GroupsUtil.getVisibleRows(daoFactory.getFolderDao(), pointRow);
        messageRows = GroupsUtil.getVisibleRows(daoFactory.getMessageDao(), pointRow);

        // As for MS Graph, the target is "mailboxId/driveId"; only the mailbox is used here.
        String mailboxId = ProtobufUtil.getRecoveryTarget(getSessionFactory()).split("/")[0];
        UserRow targetUserRow = (UserRow) handleChild(new ObtainUserHandler(mailboxId));
        getSessionFactory().info("Recovery to user: \"{}\"", targetUserRow.getMail());
        targetMailboxEid = targetUserRow.getExternalId();

        for (OlrProtocol.ExchangeExport exchangeExport : ProtobufUtil.getExports(getSessionFactory())) {
            for (String pathToItem : exchangeExport.getObjectsList()) {
                while (pathToItem.startsWith("/")) {
                    pathToItem = pathToItem.substring(1);
                }
                if (StringUtils.isEmpty(pathToItem)) {
                    pathToItem = sourceGroupRow.toVid();
                }
                // Earlier vids of a path only establish the folder hierarchy; the last one is
                // recovered with everything under it.
                List<String> vIds = Arrays.asList(pathToItem.split("/"));
                for (int i = 0; i < vIds.size(); i++) {
                    process(vIds.get(i), i == vIds.size() - 1);
                }
            }
        }
        getSessionFactory().info("Recovered {} folders and {} messages", recoveredFolders.size(),
                getSessionFactory().getDetailedMessages().getProcessedCount().get());
    }

    private void process(String vId, boolean lastItem) {
        String id = RowUtils.getVidId(vId);
        String prefix = Objects.toString(RowUtils.getVidPrefix(vId), "");
        switch (prefix) {
            case "Office365Groups":
                if (lastItem) {
                    getSessionFactory().info("Recovery of OneDrive and OneNote data is not supported via EWS, skipped");
                    restoreMail();
                }
                return;
            case "OutlookFolders":
                if (id.startsWith("fake_one_notes_folder_id")) {
                    getSessionFactory().info("Recovery of OneNote data is not supported via EWS, skipped");
                    return;
                }
                if (id.startsWith("fake_mail_folder_id")) {
                    if (lastItem) {
                        restoreMail();
                    }
                    return;
                }
                if (id.startsWith("fake_inbox_mail_folder_id")) {
                    if (lastItem) {
                        restorePosts();
                    }
                    return;
                }
                FolderRow folderRow = getSessionFactory().getDaoFactory().getFolderDao().get(id);
                if (folderRow != null) {
                    Folder targetFolder = restoreFolder(folderRow);
                    if (lastItem) {
                        restoreFolderContent(folderRow, targetFolder);
                    }
                    return;
                }
                break;
            case "OutlookMessages":
                MessageRow messageRow = getSessionFactory().getDaoFactory().getMessageDao().get(id);
                if (messageRow != null) {
                    FolderRow sourceFolderRow = getSessionFactory().getDaoFactory().getFolderDao().get(messageRow.getFolderId());
                    restoreMessage(messageRow, restoreFolder(sourceFolderRow));
                    return;
                }
                break;
            case "Office365Posts":
                PostRow postRow = getSessionFactory().getDaoFactory().getPostDao().get(id);
                if (postRow != null) {
                    restorePost(postRow);
                    return;
                }
                break;
            case "Office365Drives":
            case "Office365DriveItems":
            case "Office365OneNotes":
            case "OutlookContacts":
            case "OutlookCalendars":
                getSessionFactory().info("Recovery of \"{}\" is not supported via EWS, skipped", vId);
                return;
            default:
                break;
        }
        throw CommonException.build("Unknown vid \"%s\"!", vId);
    }

    /**
     * Points that hold the mailbox as folders are restored folder by folder; older points hold
     * posts only.
     */
    private void restoreMail() {
        if (GroupsUtil.isAllMBDataViaEWSApproach(pointRow)) {
            for (FolderRow folderRow : folderRows) {
                if (folderRow.getParentId() == null) {
                    restoreFolderContent(folderRow, restoreFolder(folderRow));
                }
            }
        } else {
            restorePosts();
        }
    }

    private void restorePosts() {
        for (PostRow postRow : GroupsUtil.getVisibleRows(getSessionFactory().getDaoFactory().getPostDao(), pointRow)) {
            restorePost(postRow);
        }
    }

    /**
     * The MS Graph post handler already turns a stored post of any backup format into a message;
     * here it runs at once instead of on a worker.
     */
    private void restorePost(PostRow postRow) {
        if (inboxFolder == null) {
            inboxFolder = getOrCreateFolder(getRootFolder(), "Inbox");
        }
        MGPostRecoveryHandler handler = new MGPostRecoveryHandler(targetMailboxEid, postRow, inboxFolder);
        Handler.handle(handler, getSessionFactory());
        handler.executeConcurrentProcess();
    }

    private Folder getRootFolder() {
        if (rootFolder == null) {
            rootFolder = OutlookUtil.getOrCreateTargetMailFolder(getSessionFactory(), targetMailboxEid, getSessionFactory().getDetailedMailFolders(),
                    "MsgFolderRoot", Arrays.asList("Recovered Items", "Group Mailboxes", sourceGroupRow.getDisplayName()));
        }
        return rootFolder;
    }

    private Folder getOrCreateFolder(Folder parentFolder, String name) {
        return OutlookUtil.getOrCreateTargetMailFolder(getSessionFactory(), targetMailboxEid, getSessionFactory().getDetailedMailFolders(),
                parentFolder.getId(), List.of(name));
    }

    /**
     * The target of a folder is created once, under the target of its parent when that was
     * recovered in this run, else under the recovery root.
     */
    private Folder restoreFolder(FolderRow folderRow) {
        Folder targetFolder = recoveredFolders.get(folderRow.getId());
        if (targetFolder == null) {
            Folder parentFolder = recoveredFolders.getOrDefault(Objects.toString(folderRow.getParentId(), ""), getRootFolder());
            targetFolder = getOrCreateFolder(parentFolder, folderRow.getDisplayName());
            recoveredFolders.put(folderRow.getId(), targetFolder);
        }
        return targetFolder;
    }

    private void restoreFolderContent(FolderRow folderRow, Folder targetFolder) {
        for (MessageRow messageRow : messageRows) {
            if (Objects.equals(folderRow.getId(), messageRow.getFolderId())) {
                restoreMessage(messageRow, targetFolder);
            }
        }
        for (FolderRow childRow : folderRows) {
            if (Objects.equals(folderRow.getId(), childRow.getParentId())) {
                restoreFolderContent(childRow, restoreFolder(childRow));
            }
        }
    }

    /**
     * Creates the stored message in the target folder, then its attachments one by one, so a
     * message over the size limit loses only the attachments that do not fit.
     */
    private void restoreMessage(MessageRow messageRow, Folder targetFolder) {
        PointRow messagePointRow = getSessionFactory().getDaoFactory().getPointDao().get(messageRow.getPointId());
        Message message = getSessionFactory().getDaoFactory().getFileDao().read(messageRow, messagePointRow, Message.class,
                SessionUtil.isV3(getSessionFactory(), messagePointRow), BlobPrefix.OFFICE365_MAIL);
        if (message == null) {
            throw CommonException.build("No stored message for \"%s\"", messageRow.toVid());
        }
        // The target mailbox gives the message its own id and folder.
        message.setId(null);
        message.setParentFolderId(null);
        message.setAttachments(null);

        String messagesUri = String.join("/", "users", targetMailboxEid, "mailFolders", targetFolder.getId(), "messages");
        Message responseMessage = getSessionFactory().getGateFactory().getMessageGate()
                .create(Office365Util.createCriteriaV1(messagesUri).setBody(message, BodyFormat.OBJECT));
        getSessionFactory().getDetailedMessages().getProcessedCount().incrementAndGet();
        getSessionFactory().info("Recovered message \"{}\" to folder \"{}\"", messageRow.getSubject(), targetFolder.getDisplayName());

        String attachmentsUri = String.join("/", messagesUri, responseMessage.getId(), "attachments");
        List<MailAttachmentRow> attachmentRows = getSessionFactory().getDaoFactory().getMailAttachmentDao().getRows(List.of(messageRow.getId()));
        for (MailAttachmentRow attachmentRow : attachmentRows) {
            try {
                handleChild((Handler) new MGAttachmentRecoveryHandler(attachmentsUri, messagePointRow, BlobPrefix.OFFICE365_MAIL_ATTACHMENT, attachmentRow));
                getSessionFactory().getDetailedMessageAttachments().getProcessedCount().incrementAndGet();
            } catch (CommonException e) {
                if (!Objects.equals(e.getCode(), ExceptionCode.MESSAGE_SIZE_EXCEEDED)) {
                    throw e;
                }
                getSessionFactory().warn("Skip attachment \"{}\": message exceeds the maximum supported size", attachmentRow.getName());
            }
        }
    }
}
