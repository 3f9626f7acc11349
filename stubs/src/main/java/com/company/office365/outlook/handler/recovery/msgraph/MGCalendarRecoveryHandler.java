// Stand-in for the Outlook module's MS Graph calendar event recovery: the stored event into the target folder.
package com.company.office365.outlook.handler.recovery.msgraph;

import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Folder;
import com.company.product.data.BlobPrefix;

public class MGCalendarRecoveryHandler extends MGItemRecoveryHandler<CalendarRow> {

    public MGCalendarRecoveryHandler(String targetMailboxId, FolderRow sourceParentFolderRow, Folder targetParentFolder, CalendarRow calendarRow) {
        super(targetMailboxId, sourceParentFolderRow, targetParentFolder, calendarRow, "events", BlobPrefix.OFFICE365_CALENDAR, "subject",
                OutlookSessionFactory::getDetailedCalendars);
    }
}
