/*
 * Extends the OneDrive session factory with progress counters for group data: groups, group
 * attachments, plans, buckets and tasks. Each counter is a DetailedInfo tagged with a logical
 * execution step. getStepInfos combines the group counters with inherited mail, contact, calendar,
 * notebook and drive counters into five step entries. fillBackupDetails appends the new counts
 * after the parent's entries. getCorrectedLastPointRow decides whether the previous point may
 * serve as an incremental base: it drops the point to force a full run, or throws when the API
 * mode changed.
 */
package com.company.office365.groups.data;

import com.company.core.dao.model.PointRow;
import com.company.core.data.DetailedInfo;
import com.company.core.data.Version;
import com.company.core.util.SessionUtil;
import com.company.office365.groups.dao.GroupsDaoFactory;
import com.company.office365.groups.gate.GroupsGateFactory;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.exception.CommonException;
import com.company.product.util.Constants;
import com.company.util.resources.SharedResourcesProducer;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class GroupsSessionFactory<D extends GroupsDaoFactory, G extends GroupsGateFactory> extends OneDriveSessionFactory<D, G> {

    /**
     * Groups and group attachments share the GROUP_BACKUP_DATA step.
     */
    private final DetailedInfo detailedGroups = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.GROUP_BACKUP_DATA);
    private final DetailedInfo detailedGroupAttachments = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.GROUP_BACKUP_DATA);

    /**
     * Plans, buckets and tasks are tagged with the user-data step but appear in no getStepInfos
     * entry; they are reported only through fillBackupDetails.
     */
    private final DetailedInfo detailedPlans = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.MAILBOX_BACKUP_USER_DATA);
    private final DetailedInfo detailedBuckets = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.MAILBOX_BACKUP_USER_DATA);
    private final DetailedInfo detailedTasks = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.MAILBOX_BACKUP_USER_DATA);

    /**
     * Bounds of the window that forces a full run. Both bounds are exclusive, so a point whose
     * version equals either string is kept as a base.
     */
    private static final String VERSION_11 = "11.0.0.00000";
    private static final String VERSION_11_RERUN_FULL_BACKUP = "11.0.0.88341";

    public GroupsSessionFactory(PrimaryProtocol.Request request, SharedResourcesProducer<PrimaryProtocol.Status> resourcesProducer) {
        super(request, resourcesProducer);
    }

    public DetailedInfo getDetailedGroups() {
        return detailedGroups;
    }

    public DetailedInfo getDetailedGroupAttachments() {
        return detailedGroupAttachments;
    }

    public DetailedInfo getDetailedPlans() {
        return detailedPlans;
    }

    public DetailedInfo getDetailedBuckets() {
        return detailedBuckets;
    }

    public DetailedInfo getDetailedTasks() {
        return detailedTasks;
    }

    /**
     * Members have no counter of their own, so member counts accumulate in the inherited users
     * counter.
     */
    public DetailedInfo getDetailedMembers() {
        return getDetailedUsers();
    }

    /**
     * A null result means there is no usable previous point, and the caller must proceed as for a
     * first run.
     */
    public PointRow getCorrectedLastPointRow(PointRow lastPointRow) {
        // No previous point: nothing to correct, so null passes straight through.
        if (lastPointRow == null) {
            return lastPointRow;
        }
        Version version = Version.parse(lastPointRow.getVersion());
        boolean needToSaveFullData = version.compare(VERSION_11) > 0 &&
                version.compare(VERSION_11_RERUN_FULL_BACKUP) < 0;
        if (needToSaveFullData) {
            // The cached flag marks the diff base for removal within this session. Returning null
            // then discards the old point, so post data is saved in full.
            putCachedValue(Constants.NEED_TO_REMOVE_DIFF_BASE, true);
            this.info("Will be forced FULL backup for post data");
            return null;
        }
        // This check runs only after the version window, so a point inside the window is dropped
        // without it.
        if (OutlookUtil.apiModeChanged(this, lastPointRow)) {
            // Rather than silently running full, the job stops with FULL_ACTIVE_BACKUP_REQUIRED so
            // an active full backup is started explicitly.
            throw CommonException.newBuilder()
                    .setId(PrimaryProtocolExtender.ErrorCode.FULL_ACTIVE_BACKUP_REQUIRED.getCode())
                    .setMessage("Microsoft 365 API mode changed. Full Active backup is required.")
                    .build();
        }
        return lastPointRow;
    }

    /**
     * Builds five entries: groups alone, then merged folder structure, content, attachments and
     * drive items. Each merge is keyed by the step passed as its first argument, and group
     * attachments sit in the attachment step.
     */
    protected List<DetailedInfo> getStepInfos() {
        return Arrays.asList(detailedGroups,
                SessionUtil.mergeInfos(JobConstants.EXECUTION_LOGICAL_STEP.MAILBOX_BACKUP_FOLDER_STRUCTURE,
                        getDetailedMailFolders(),
                        getDetailedContactFolders(),
                        getDetailedCalendarFolders()),
                SessionUtil.mergeInfos(JobConstants.EXECUTION_LOGICAL_STEP.MAILBOX_BACKUP_PROCESS_CONTENT,
                        getDetailedMessages(),
                        getDetailedContacts(),
                        getDetailedCalendars(),
                        getDetailedNotebooks(),
                        getDetailedSections(),
                        getDetailedPages()),
                SessionUtil.mergeInfos(JobConstants.EXECUTION_LOGICAL_STEP.MAILBOX_BACKUP_ATTACHMENT,
                        detailedGroupAttachments,
                        getDetailedResources(),
                        getDetailedMessageAttachments(),
                        getDetailedContactAttachments(),
                        getDetailedCalendarAttachments()),
                SessionUtil.mergeInfos(JobConstants.EXECUTION_LOGICAL_STEP.ONEDRIVE_BACKUP_ITEM_METADATA_AND_CONTENT,
                        getDetailedDrives(),
                        getDetailedFolders(),
                        getDetailedFiles())
        );
    }

    @Override
    protected void fillBackupDetails(Map<String, Object> backupDetails) {
        // Parent keys go in first; the group keys follow under short names such as cnt_grp and
        // cnt_tks.
        super.fillBackupDetails(backupDetails);
        fillBackupDetails(backupDetails, "cnt_grp", detailedGroups);
        fillBackupDetails(backupDetails, "cnt_grp_att", detailedGroupAttachments);
        fillBackupDetails(backupDetails, "cnt_pln", detailedPlans);
        fillBackupDetails(backupDetails, "cnt_bkt", detailedBuckets);
        fillBackupDetails(backupDetails, "cnt_tks", detailedTasks);
    }
}
