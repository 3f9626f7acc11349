/*
 * Backs up one Microsoft 365 group through the MS Graph API by filling in the hooks of
 * AbstractBackupHandler, with DeleteBackupHandler passed to the base class. The group is resolved
 * from the session's source mailbox id. Its size is estimated by child calculation handlers that
 * add to the session's total size. Child handlers then back up the group, its members,
 * MGPostBackupHandler's items and the drive. Drive work happens only when request flag bit 0x2000
 * is set, as getDriveRow decides for both sizing and backup, and counters kept in the session
 * factory feed the point attributes and logged details.
 */
package com.company.office365.groups.handler.backup.msgraph;

import com.company.core.dao.model.PointAttributeRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.dao.model.data.Status;
import com.company.core.gate.OAuth2Gate;
import com.company.core.gate.model.TokenInfo;
import com.company.core.handler.AbstractBackupHandler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.office365.groups.dao.model.GroupRow;
import com.company.office365.groups.data.GroupType;
import com.company.office365.groups.data.GroupsSessionFactory;
import com.company.office365.groups.handler.DeleteBackupHandler;
import com.company.office365.groups.handler.ObtainGroupHandler;
import com.company.office365.groups.handler.backup.BackupGroupHandler;
import com.company.office365.groups.handler.backup.BackupGroupMemberHandler;
import com.company.office365.groups.util.GroupsUtil;
import com.company.office365.onedrive.dao.model.DriveRelationship;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.gate.model.item.Drive;
import com.company.office365.onedrive.handler.ObtainDriveHandler;
import com.company.office365.onedrive.handler.backup.BackupHandler;
import com.company.office365.onedrive.handler.backup.CalculateItemsHandler;
import com.company.office365.onedrive.handler.backup.DriveBackupHandler;
import com.company.office365.onedrive.handler.backup.DriveItemDeltaBackupHandler;
import com.company.office365.onedrive.handler.backup.RemoveMissingDriveHandler;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.util.Office365Util;
import com.company.product.dao.data.Condition;
import com.company.product.exception.CommonException;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class MGBackupHandler extends AbstractBackupHandler<Void, GroupsSessionFactory<?, ?>, GroupRow> {

    public MGBackupHandler() {
        super(new DeleteBackupHandler());
    }

    @Override
    protected boolean hasPermissions(GroupsSessionFactory<?, ?> sessionFactory) {
        getSessionFactory().putCachedValue(128, false);
        OAuth2Gate<TokenInfo> oAuth2Gate = sessionFactory.getGateFactory().getOAuth2Gate();
        // Both scopes must be granted, and the second check runs only if the first passes.
        return oAuth2Gate.hasPermission(new String[]{"Files.ReadWrite.All"})
                && oAuth2Gate.hasPermission(new String[]{"Group.ReadWrite.All"});
    }

    @Override
    protected GroupRow getBackupItem(GroupsSessionFactory<?, ?> sessionFactory) {
        // The group id comes from the first source mailbox entry of the request.
        String groupId = ProtobufUtil.getSourceOffice365Mailbox(sessionFactory, 0);
        GroupRow groupRow = handleChild(new ObtainGroupHandler(groupId));
        GroupType type = GroupsUtil.getGroupType(groupRow);
        // Only Microsoft 365 groups pass. Any other type, including null, fails with an
        // unsupported-type exception naming the type.
        if (!Objects.equals(GroupType.MICROSOFT_365, type)) {
            throw CommonException.unsupported(String.format("group type \"%s\"", type));
        }
        return groupRow;
    }

    @Override
    protected String getBackupName(GroupsSessionFactory<?, ?> sessionFactory, GroupRow groupRow) {
        return groupRow.getDisplayName();
    }

    @Override
    protected String getPointName(GroupsSessionFactory<?, ?> sessionFactory, GroupRow groupRow) {
        // The point is named by the group's external id, while the backup carries the display
        // name.
        return groupRow.getExternalId();
    }

    @Override
    protected Long getBackupSize(GroupsSessionFactory<?, ?> sessionFactory, GroupRow groupRow) {
        // The returned value is the session's running total after these child handlers.
        // MGCalculateItemsHandler adds an estimated 1 KB per conversation to it.
        handleChild(new MGCalculateItemsHandler(groupRow));
        if (!Objects.equals(GroupType.DISTRIBUTION, GroupsUtil.getGroupType(groupRow))) {
            // Passing true logs the skip message here, so backupItems can pass false and avoid
            // logging it twice.
            DriveRow driveRow = getDriveRow(groupRow, true);
            if (Objects.nonNull(driveRow)) {
                handleChild(new CalculateItemsHandler(driveRow));
            }
        }
        return sessionFactory.getTotalSize().get();
    }

    protected void createPointAttributes(PointRow pointRow) {
        // When request flag bit 0x800 is set, SessionUtil.acquireItemsCount is run on the message
        // and message attachment counters before any count is read.
        if (!Objects.equals(ProtobufUtil.getRequestFlags(getSessionFactory()) & 0x800, 0)) {
            SessionUtil.acquireItemsCount(getSessionFactory().getDetailedMessages());
            SessionUtil.acquireItemsCount(getSessionFactory().getDetailedMessageAttachments());
        }

        PointAttributeRow pointDetailsAttributeRow = RepositoryUtil.createStringPointAttribute(getSessionFactory(),
                pointRow, AttributeCode.BACKUP_INFO, "MS_GRAPH_API");
        getSessionFactory().getDaoFactory().getPointAttributeDao().save(pointDetailsAttributeRow);

        // Lets the OneDrive BackupHandler add its own attributes to the same point.
        BackupHandler.createPointAttributes(pointRow, getSessionFactory());

        // DRIVE_COUNT records drives saved in this run, DRIVE_COUNT_FULL records drives processed,
        // and MAIL_MESSAGE_COUNT records messages saved.
        PointAttributeRow pointDriveAttributeRow = RepositoryUtil.createLongPointAttribute(getSessionFactory(), pointRow, AttributeCode.DRIVE_COUNT,
                getSessionFactory().getDetailedDrives().getSavedCount().get());
        getSessionFactory().getDaoFactory().getPointAttributeDao().save(pointDriveAttributeRow);

        PointAttributeRow pointDriveFullAttributeRow = RepositoryUtil.createLongPointAttribute(getSessionFactory(), pointRow,
                AttributeCode.DRIVE_COUNT_FULL, getSessionFactory().getDetailedDrives().getProcessedCount().get());
        getSessionFactory().getDaoFactory().getPointAttributeDao().save(pointDriveFullAttributeRow);

        PointAttributeRow pointPostAttributeRow = RepositoryUtil.createLongPointAttribute(getSessionFactory(), pointRow,
                AttributeCode.MAIL_MESSAGE_COUNT, getSessionFactory().getDetailedMessages().getSavedCount().get());
        getSessionFactory().getDaoFactory().getPointAttributeDao().save(pointPostAttributeRow);

        // MAIL_MESSAGE_COUNT_FULL is taken from the message DAO rather than from session counters.
        // It counts messages over every point id returned by getAllParentIds for this point,
        // filtered by a status condition built from Status.DELETE.
        List<String> allPointIds = getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId());
        MessageRow messageFilter = new MessageRow();
        messageFilter.setColumnValue(MessageRow.STATUS, Condition.create(Status.DELETE));
        messageFilter.setColumnValue(MessageRow.POINT_ID, allPointIds);
        long countAllAliveMessages = getSessionFactory().getDaoFactory().getMessageDao().getRecursiveCount(messageFilter);
        PointAttributeRow pointPostFullAttributeRow = RepositoryUtil.createLongPointAttribute(getSessionFactory(), pointRow,
                AttributeCode.MAIL_MESSAGE_COUNT_FULL, countAllAliveMessages);
        getSessionFactory().getDaoFactory().getPointAttributeDao().save(pointPostFullAttributeRow);
    }

    /**
     * Returns null when flag bit 0x2000 is clear, so every caller must handle a missing drive.
     * Otherwise it fetches the group's drive from the Graph path groups/{externalId}/drive,
     * obtains its DriveRow through ObtainDriveHandler and marks it as a group drive.
     */
    protected DriveRow getDriveRow(GroupRow groupRow, boolean log) {
        int flags = ProtobufUtil.getRequestFlags(getSessionFactory());
        boolean backupDriveFlagEnabled = 0 != (flags & 0x2000);
        if(!backupDriveFlagEnabled) {
            if(log) {
                getSessionFactory().info("Skip backup drive files");
            }
            return null;
        }
        Drive drive = getSessionFactory().getGateFactory()
                .getDriveGate()
                .get(Office365Util.createCriteriaV1(String.join("/",
                        "groups", groupRow.getExternalId(), "drive")));
        DriveRow driveRow = handleChild(new ObtainDriveHandler(drive.getId()));
        driveRow.setRelationship(DriveRelationship.GROUP);
        return driveRow;
    }

    @Override
    protected void backupItems(GroupsSessionFactory<?, ?> sessionFactory, PointRow pointRow, GroupRow groupRow) {
        // The group and its members are backed up for every group, while distribution groups skip
        // posts and drive.
        handleChild(new BackupGroupHandler(pointRow, groupRow));
        handleChild(new BackupGroupMemberHandler(pointRow, groupRow));
        if (!Objects.equals(GroupType.DISTRIBUTION, GroupsUtil.getGroupType(groupRow))) {
            handleChild(new MGPostBackupHandler(pointRow));
            DriveRow driveRow = getDriveRow(groupRow, false);
            if (Objects.nonNull(driveRow)) {
                handleChild(new DriveBackupHandler(pointRow, driveRow));
                handleChild(new DriveItemDeltaBackupHandler(pointRow, groupRow.getDisplayName()));
            } else {
                handleChild(new RemoveMissingDriveHandler(pointRow, Collections.emptyList()));
            }
        }
    }

    @Override
    protected void logBackupDetails(GroupsSessionFactory<?, ?> sessionFactory, GroupRow groupRow) {
        // Group, attachment and user counters are logged for every group. Message and file
        // counters are logged only for groups that are not distribution groups, matching what
        // backupItems ran.
        logDetails("Groups", sessionFactory.getDetailedGroups());
        logDetails("Group attachments", sessionFactory.getDetailedGroupAttachments());
        logDetails("Users", sessionFactory.getDetailedUsers());
        if (!Objects.equals(GroupType.DISTRIBUTION, GroupsUtil.getGroupType(groupRow))) {
            logDetails("Message folders", sessionFactory.getDetailedMailFolders());
            logDetails("Message items", sessionFactory.getDetailedMessages());
            logDetails("Message attachments", sessionFactory.getDetailedMessageAttachments());
            logDetails("Folders", sessionFactory.getDetailedFolders());
            logDetails("Files", sessionFactory.getDetailedFiles());
        }
    }

}
