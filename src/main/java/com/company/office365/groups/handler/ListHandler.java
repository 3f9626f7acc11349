/*
 * Builds the child list shown when a savepoint is browsed at a given vid. Three pseudo-folder vids
 * are matched first and listed straight from a DAO. Any other vid is resolved to a row, and the
 * row's type decides which DAOs are read and how their visible rows are filtered. Entries are
 * appended in a fixed order for each parent type, and any other row type ends in an exception.
 */
package com.company.office365.groups.handler;

import com.company.core.dao.model.PointRow;
import com.company.office365.groups.dao.model.GroupRow;
import com.company.office365.groups.util.GroupsUtil;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.product.exception.CommonException;
import com.company.product.row.AbstractRow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Lists the children of the request's vid in the savepoint, in the order recovery walks them.
 */
public class ListHandler extends AbstractBrowseHandler<List<Map<String, Object>>> {

    @Override
    protected List<Map<String, Object>> handle() {
        String vid = getRequestVid();
        PointRow pointRow = getPointRow();
        // Objects.equals compares the whole vid, so a null vid matches none of the pseudo-folders
        // and goes on to getRow.
        if (Objects.equals(vid, ONE_NOTES_FOLDER_VID)) {
            return entries(GroupsUtil.getVisibleRows(getDaoFactory().getOneNoteDao(), pointRow));
        }
        if (Objects.equals(vid, MAIL_FOLDER_VID)) {
            // Older points hold posts only, shown under one Inbox pseudo-folder.
            if (!GroupsUtil.isAllMBDataViaEWSApproach(pointRow)) {
                return List.of(pseudoFolderEntry(INBOX_MAIL_FOLDER_VID));
            }
            // Only folders with a null parent id are top level here. A folder whose parent id
            // names another folder row is listed when that folder is opened instead.
            return entries(GroupsUtil.getVisibleRows(getDaoFactory().getFolderDao(), pointRow).stream()
                    .filter(folderRow -> folderRow.getParentId() == null)
                    .toList());
        }
        if (Objects.equals(vid, INBOX_MAIL_FOLDER_VID)) {
            return entries(GroupsUtil.getVisibleRows(getDaoFactory().getPostDao(), pointRow));
        }

        AbstractRow row = getRow(vid);
        List<Map<String, Object>> result = new ArrayList<>();
        // A group lists its drives first and the two pseudo-folders last, so a group with two
        // drives gives drive, drive, OneNote folder, mail folder.
        if (row instanceof GroupRow) {
            result.addAll(entries(GroupsUtil.getVisibleRows(getDaoFactory().getDriveDao(), pointRow)));
            result.add(pseudoFolderEntry(ONE_NOTES_FOLDER_VID));
            result.add(pseudoFolderEntry(MAIL_FOLDER_VID));
        } else if (row instanceof FolderRow) {
            String folderId = row.getId();
            // Each of the four reads loads every visible row of the point and filters it in memory
            // by this folder's row id. The result holds subfolders, then messages, contacts and
            // events.
            result.addAll(entries(GroupsUtil.getVisibleRows(getDaoFactory().getFolderDao(), pointRow).stream()
                    .filter(folderRow -> Objects.equals(folderId, folderRow.getParentId())).toList()));
            result.addAll(entries(GroupsUtil.getVisibleRows(getDaoFactory().getMessageDao(), pointRow).stream()
                    .filter(messageRow -> Objects.equals(folderId, messageRow.getFolderId())).toList()));
            result.addAll(entries(GroupsUtil.getVisibleRows(getDaoFactory().getContactDao(), pointRow).stream()
                    .filter(contactRow -> Objects.equals(folderId, contactRow.getFolderId())).toList()));
            result.addAll(entries(GroupsUtil.getVisibleRows(getDaoFactory().getCalendarDao(), pointRow).stream()
                    .filter(calendarRow -> Objects.equals(folderId, calendarRow.getFolderId())).toList()));
        } else if (row instanceof DriveRow) {
            // Root items come from a DAO query on the drive id, not from a parent-id filter.
            result.addAll(entries(getDaoFactory().getDriveItemDao().getActiveRootItemRows(pointRow, row.getId())));
        } else if (row instanceof DriveItemRow) {
            result.addAll(entries(GroupsUtil.getVisibleRows(getDaoFactory().getDriveItemDao(), pointRow).stream()
                    .filter(itemRow -> Objects.equals(row.getId(), itemRow.getParentId())).toList()));
        } else {
            // Reached for any other row type and for a null row, since instanceof is false for
            // null.
            throw CommonException.build("Item \"%s\" has no children", vid);
        }
        return result;
    }
}
