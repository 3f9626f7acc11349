// Stand-in for the Outlook module's session: the mailbox counters and their backup details.
package com.company.office365.outlook.data;

import com.company.core.data.DetailedInfo;
import com.company.core.data.SessionFactory;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.gate.OutlookGateFactory;
import com.company.product.api.plugin.features.job.JobConstants.EXECUTION_LOGICAL_STEP;
import com.company.util.resources.SharedResourcesProducer;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.LinkedHashMap;
import java.util.Map;

import static com.company.product.api.plugin.features.job.JobConstants.EXECUTION_LOGICAL_STEP.*;

public class OutlookSessionFactory<D extends OutlookDaoFactory, G extends OutlookGateFactory> extends SessionFactory<D, G> {

    // The counters by their backup details key, in the order they are reported.
    private final Map<String, DetailedInfo> counters = new LinkedHashMap<>();

    public OutlookSessionFactory(PrimaryProtocol.Request request, SharedResourcesProducer<PrimaryProtocol.Status> resourcesProducer) {
        super(request, resourcesProducer);
        addCounters(MAILBOX_BACKUP_USER_DATA, "cnt_usr");
        addCounters(MAILBOX_BACKUP_FOLDER_STRUCTURE, "cnt_fld", "cnt_cnt_fld", "cnt_cal_fld");
        addCounters(MAILBOX_BACKUP_PROCESS_CONTENT, "cnt_msg", "cnt_cnt", "cnt_cal", "cnt_nbk", "cnt_sec", "cnt_pag");
        addCounters(MAILBOX_BACKUP_ATTACHMENT, "cnt_res", "cnt_att", "cnt_cnt_att", "cnt_cal_att");
    }

    protected void addCounters(EXECUTION_LOGICAL_STEP step, String... keys) {
        for (String key : keys) {
            counters.put(key, new DetailedInfo(step));
        }
    }

    protected DetailedInfo counter(String key) {
        return counters.get(key);
    }

    public DetailedInfo getDetailedUsers() { return counter("cnt_usr"); }
    public DetailedInfo getDetailedMailFolders() { return counter("cnt_fld"); }
    public DetailedInfo getDetailedContactFolders() { return counter("cnt_cnt_fld"); }
    public DetailedInfo getDetailedCalendarFolders() { return counter("cnt_cal_fld"); }
    public DetailedInfo getDetailedMessages() { return counter("cnt_msg"); }
    public DetailedInfo getDetailedContacts() { return counter("cnt_cnt"); }
    public DetailedInfo getDetailedCalendars() { return counter("cnt_cal"); }
    public DetailedInfo getDetailedNotebooks() { return counter("cnt_nbk"); }
    public DetailedInfo getDetailedSections() { return counter("cnt_sec"); }
    public DetailedInfo getDetailedPages() { return counter("cnt_pag"); }
    public DetailedInfo getDetailedResources() { return counter("cnt_res"); }
    public DetailedInfo getDetailedMessageAttachments() { return counter("cnt_att"); }
    public DetailedInfo getDetailedContactAttachments() { return counter("cnt_cnt_att"); }
    public DetailedInfo getDetailedCalendarAttachments() { return counter("cnt_cal_att"); }

    @Override
    protected void fillBackupDetails(Map<String, Object> backupDetails) {
        super.fillBackupDetails(backupDetails);
        counters.forEach((key, info) -> fillBackupDetails(backupDetails, key, info));
    }
}
