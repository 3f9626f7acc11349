/*
 * Gives browse handlers a view of the stored rows as the request's savepoint shows them.
 * getPointRow fetches the source savepoint once and caches it, getDao picks a DAO from a vid's
 * prefix, and getRow searches that DAO's rows visible in the point for the vid's id. The entry
 * methods turn a row or a pseudo-folder vid into an ordered map of vid, name and type, which
 * subclasses return or extend.
 */
package com.company.office365.groups.handler;

import com.company.core.dao.model.PointRow;
import com.company.core.handler.Handler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.office365.groups.dao.GroupsDaoFactory;
import com.company.office365.groups.dao.model.GroupRow;
import com.company.office365.groups.dao.model.PostRow;
import com.company.office365.groups.data.GroupsSessionFactory;
import com.company.office365.groups.util.GroupsUtil;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.OneNoteRow;
import com.company.product.dao.AbstractDao;
import com.company.product.exception.CommonException;
import com.company.product.row.AbstractRow;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Base of the handlers that browse the request's savepoint. They see the tree that
 * MGRecoveryHandler walks: the group, its drives, and the OneNote and mail pseudo-folders.
 */
public abstract class AbstractBrowseHandler<R> extends Handler<R, GroupsSessionFactory<?, ?>> {

    /**
     * The pseudo-folders have no rows: they are folder vids with fixed ids.
     */
    protected static final String ONE_NOTES_FOLDER_VID = "OutlookFolders:fake_one_notes_folder_id";
    protected static final String MAIL_FOLDER_VID = "OutlookFolders:fake_mail_folder_id";
    protected static final String INBOX_MAIL_FOLDER_VID = "OutlookFolders:fake_inbox_mail_folder_id";

    /**
     * Stays null until getPointRow runs; a null lookup result is not cached, so the next call
     * repeats the lookup.
     */
    private PointRow pointRow;

    protected PointRow getPointRow() {
        if (pointRow == null) {
            pointRow = RepositoryUtil.getSourceSavepoint(getSessionFactory());
        }
        return pointRow;
    }

    protected String getRequestVid() {
        String vid = ProtobufUtil.getVid(getSessionFactory());
        // Fails before any prefix parsing, so a missing vid is reported as such instead of as an
        // unknown vid.
        if (StringUtils.isEmpty(vid)) {
            throw CommonException.build("The request names no vid");
        }
        return vid;
    }

    protected GroupsDaoFactory getDaoFactory() {
        return getSessionFactory().getDaoFactory();
    }

    protected AbstractDao<? extends AbstractRow> getDao(String vid) {
        // A null prefix becomes the empty string and reaches the default error, since a switch on
        // a null String throws NullPointerException. Only these nine prefixes resolve; any other,
        // post attachment vids included, throws.
        return switch (Objects.toString(RowUtils.getVidPrefix(vid), "")) {
            case "Office365Groups" -> getDaoFactory().getGroupDao();
            case "OutlookFolders" -> getDaoFactory().getFolderDao();
            case "OutlookMessages" -> getDaoFactory().getMessageDao();
            case "OutlookContacts" -> getDaoFactory().getContactDao();
            case "OutlookCalendars" -> getDaoFactory().getCalendarDao();
            case "Office365OneNotes" -> getDaoFactory().getOneNoteDao();
            case "Office365Posts" -> getDaoFactory().getPostDao();
            case "Office365Drives" -> getDaoFactory().getDriveDao();
            case "Office365DriveItems" -> getDaoFactory().getDriveItemDao();
            default -> throw CommonException.build("Unknown vid \"%s\"!", vid);
        };
    }

    /**
     * The row of the vid as the savepoint shows it. A row of another backup, one replaced by a
     * newer row in the point chain, or one marked deleted is not in the point.
     */
    protected AbstractRow getRow(String vid) {
        // Scans every row the point shows in that DAO and keeps the first whose id equals the
        // vid's id, so the cost grows with the point's row count.
        String id = RowUtils.getVidId(vid);
        return GroupsUtil.getVisibleRows(getDao(vid), getPointRow()).stream()
                .filter(row -> Objects.equals(id, row.getId()))
                .findFirst()
                .orElseThrow(() -> CommonException.build("Item \"%s\" is not in point \"%s\"", vid, getPointRow().getId()));
    }

    /**
     * Fails when the point shows no group row at all.
     */
    protected GroupRow getGroupRow() {
        // As in recovery, the group with the greatest id is the savepoint's group.
        return GroupsUtil.getVisibleRows(getDaoFactory().getGroupDao(), getPointRow()).stream()
                .max(Comparator.comparing(GroupRow::getId))
                .orElseThrow(() -> CommonException.build("Cannot detect group of point \"%s\"", getPointRow().getId()));
    }

    /**
     * The entry of a pseudo-folder, or null when the vid is none of them.
     */
    protected static Map<String, Object> pseudoFolderEntry(String vid) {
        // A null vid throws here, as any switch on a null String does; any other unknown vid gets
        // null.
        return switch (vid) {
            case ONE_NOTES_FOLDER_VID -> entry(vid, "OneNote", "folder");
            case MAIL_FOLDER_VID -> entry(vid, "Mail", "folder");
            case INBOX_MAIL_FOLDER_VID -> entry(vid, "Inbox", "folder");
            default -> null;
        };
    }

    protected static Map<String, Object> entry(String vid, String name, String type) {
        // LinkedHashMap keeps vid, name and type in that order when serialized. The map stays
        // mutable, which DetailHandler relies on to add its fields.
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("vid", vid);
        entry.put("name", name);
        entry.put("type", type);
        return entry;
    }

    protected static Map<String, Object> entry(AbstractRow row) {
        if (row instanceof GroupRow groupRow) {
            // A name column may be unset, giving a null name, which the map accepts;
            // DownloadHandler then falls back to the row id.
            return entry(row.toVid(), groupRow.getDisplayName(), "group");
        }
        if (row instanceof FolderRow folderRow) {
            return entry(row.toVid(), folderRow.getDisplayName(), "folder");
        }
        if (row instanceof MessageRow messageRow) {
            return entry(row.toVid(), messageRow.getSubject(), "message");
        }
        if (row instanceof PostRow postRow) {
            return entry(row.toVid(), postRow.getSubject(), "post");
        }
        if (row instanceof ContactRow contactRow) {
            return entry(row.toVid(), contactRow.getDisplayName(), "contact");
        }
        if (row instanceof CalendarRow calendarRow) {
            return entry(row.toVid(), calendarRow.getSubject(), "calendar");
        }
        if (row instanceof OneNoteRow oneNoteRow) {
            return entry(row.toVid(), oneNoteRow.getDisplayName(), "onenote");
        }
        if (row instanceof DriveRow driveRow) {
            return entry(row.toVid(), driveRow.getName(), "drive");
        }
        if (row instanceof DriveItemRow driveItemRow) {
            // Drive items split on isFolder, so a folder item gets the same type as a mail folder.
            return entry(row.toVid(), driveItemRow.getName(), driveItemRow.isFolder() ? "folder" : "file");
        }
        // Fallback for other row types: a PostAttachmentRow, for example, shows its external id as
        // its name and Office365PostAttachments as its type.
        return entry(row.toVid(), row.getExternalId(), row.getVidPrefix());
    }

    protected static List<Map<String, Object>> entries(List<? extends AbstractRow> rows) {
        // Stream.toList returns an unmodifiable list, though each entry map in it can still be
        // changed.
        return rows.stream().map(AbstractBrowseHandler::entry).toList();
    }
}
