// Stand-in for the Outlook module's session: the mailbox counters and their backup details.
package com.company.office365.outlook.data;

import com.company.core.data.DetailedInfo;
import com.company.core.data.SessionFactory;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.gate.OutlookGateFactory;
import com.company.util.resources.SharedResourcesProducer;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.Map;

import static com.company.product.api.plugin.features.job.JobConstants.EXECUTION_LOGICAL_STEP.*;

public class OutlookSessionFactory<D extends OutlookDaoFactory, G extends OutlookGateFactory> extends SessionFactory<D, G> {

    private final DetailedInfo detailedUsers = new DetailedInfo(MAILBOX_BACKUP_USER_DATA);
    private final DetailedInfo detailedMailFolders = new DetailedInfo(MAILBOX_BACKUP_FOLDER_STRUCTURE);
    private final DetailedInfo detailedContactFolders = new DetailedInfo(MAILBOX_BACKUP_FOLDER_STRUCTURE);
    private final DetailedInfo detailedCalendarFolders = new DetailedInfo(MAILBOX_BACKUP_FOLDER_STRUCTURE);
    private final DetailedInfo detailedMessages = new DetailedInfo(MAILBOX_BACKUP_PROCESS_CONTENT);
    private final DetailedInfo detailedContacts = new DetailedInfo(MAILBOX_BACKUP_PROCESS_CONTENT);
    private final DetailedInfo detailedCalendars = new DetailedInfo(MAILBOX_BACKUP_PROCESS_CONTENT);
    private final DetailedInfo detailedNotebooks = new DetailedInfo(MAILBOX_BACKUP_PROCESS_CONTENT);
    private final DetailedInfo detailedSections = new DetailedInfo(MAILBOX_BACKUP_PROCESS_CONTENT);
    private final DetailedInfo detailedPages = new DetailedInfo(MAILBOX_BACKUP_PROCESS_CONTENT);
    private final DetailedInfo detailedResources = new DetailedInfo(MAILBOX_BACKUP_ATTACHMENT);
    private final DetailedInfo detailedMessageAttachments = new DetailedInfo(MAILBOX_BACKUP_ATTACHMENT);
    private final DetailedInfo detailedContactAttachments = new DetailedInfo(MAILBOX_BACKUP_ATTACHMENT);
    private final DetailedInfo detailedCalendarAttachments = new DetailedInfo(MAILBOX_BACKUP_ATTACHMENT);

    public OutlookSessionFactory(PrimaryProtocol.Request request, SharedResourcesProducer<PrimaryProtocol.Status> resourcesProducer) {
        super(request, resourcesProducer);
    }

    public DetailedInfo getDetailedUsers() { return detailedUsers; }
    public DetailedInfo getDetailedMailFolders() { return detailedMailFolders; }
    public DetailedInfo getDetailedContactFolders() { return detailedContactFolders; }
    public DetailedInfo getDetailedCalendarFolders() { return detailedCalendarFolders; }
    public DetailedInfo getDetailedMessages() { return detailedMessages; }
    public DetailedInfo getDetailedContacts() { return detailedContacts; }
    public DetailedInfo getDetailedCalendars() { return detailedCalendars; }
    public DetailedInfo getDetailedNotebooks() { return detailedNotebooks; }
    public DetailedInfo getDetailedSections() { return detailedSections; }
    public DetailedInfo getDetailedPages() { return detailedPages; }
    public DetailedInfo getDetailedResources() { return detailedResources; }
    public DetailedInfo getDetailedMessageAttachments() { return detailedMessageAttachments; }
    public DetailedInfo getDetailedContactAttachments() { return detailedContactAttachments; }
    public DetailedInfo getDetailedCalendarAttachments() { return detailedCalendarAttachments; }

    @Override
    protected void fillBackupDetails(Map<String, Object> backupDetails) {
        super.fillBackupDetails(backupDetails);
        fillBackupDetails(backupDetails, "cnt_usr", detailedUsers);
        fillBackupDetails(backupDetails, "cnt_fld", detailedMailFolders);
        fillBackupDetails(backupDetails, "cnt_cnt_fld", detailedContactFolders);
        fillBackupDetails(backupDetails, "cnt_cal_fld", detailedCalendarFolders);
        fillBackupDetails(backupDetails, "cnt_msg", detailedMessages);
        fillBackupDetails(backupDetails, "cnt_cnt", detailedContacts);
        fillBackupDetails(backupDetails, "cnt_cal", detailedCalendars);
        fillBackupDetails(backupDetails, "cnt_nbk", detailedNotebooks);
        fillBackupDetails(backupDetails, "cnt_sec", detailedSections);
        fillBackupDetails(backupDetails, "cnt_pag", detailedPages);
        fillBackupDetails(backupDetails, "cnt_res", detailedResources);
        fillBackupDetails(backupDetails, "cnt_att", detailedMessageAttachments);
        fillBackupDetails(backupDetails, "cnt_cnt_att", detailedContactAttachments);
        fillBackupDetails(backupDetails, "cnt_cal_att", detailedCalendarAttachments);
    }
}
