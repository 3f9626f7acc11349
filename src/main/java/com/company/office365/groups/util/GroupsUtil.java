package com.company.office365.groups.util;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.Version;
import com.company.office365.groups.dao.model.GroupRow;
import com.company.office365.groups.data.GroupType;
import com.company.office365.outlook.dao.model.data.UserType;
import com.company.product.dao.AbstractDao;
import com.company.product.exception.CommonException;
import com.company.product.row.AbstractRow;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class GroupsUtil {

    /**
     * Points from this version on store posts as Message blobs instead of Post blobs.
     */
    private static final String VERSION_11 = "11.0.0.00000";
    /**
     * Points from this version on hold the group mailbox as folders and messages.
     */
    private static final String VERSION_11_RERUN_FULL_BACKUP = "11.0.0.88341";

    private GroupsUtil() {
    }

    /**
     * Graph marks a Microsoft 365 group with "Unified" in groupTypes. The other kinds follow from
     * the two flags; a group with neither flag has no known type and null is returned.
     */
    public static GroupType getGroupType(GroupRow groupRow) {
        String groupTypes = Objects.toString(groupRow.getGroupTypes(), "");
        if (Arrays.asList(groupTypes.split(",")).contains("Unified")) {
            return GroupType.MICROSOFT_365;
        }
        boolean mailEnabled = Boolean.TRUE.equals(groupRow.getMailEnabled());
        boolean securityEnabled = Boolean.TRUE.equals(groupRow.getSecurityEnabled());
        if (securityEnabled) {
            return mailEnabled ? GroupType.MAIL_ENABLED_SECURITY : GroupType.SECURITY;
        }
        return mailEnabled ? GroupType.DISTRIBUTION : null;
    }

    /**
     * The Graph collection of a group that holds users of this type, e.g. groups/{id}/owners.
     */
    public static String getMemberPathByType(UserType userType) {
        switch (userType) {
            case OWNER:
                return "owners";
            case MEMBER:
                return "members";
            default:
                throw CommonException.unsupported(String.format("member type \"%s\"", userType));
        }
    }

    public static boolean isOldMsGraphVersionGroupBackup(PointRow pointRow) {
        return Version.parse(pointRow.getVersion()).compare(VERSION_11) < 0;
    }

    public static boolean isAllMBDataViaEWSApproach(PointRow pointRow) {
        return Version.parse(pointRow.getVersion()).compare(VERSION_11_RERUN_FULL_BACKUP) >= 0;
    }

    /**
     * The rows a point shows: for each item the row of the nearest point in its chain, unless that
     * row marks the item deleted.
     */
    public static <R extends AbstractRow> List<R> getVisibleRows(AbstractDao<R> dao, PointRow pointRow) {
        return dao.getRecursiveFull(pointRow, AbstractDao.EMPTY_CRITERIA).stream()
                .filter(row -> !Objects.equals(Status.DELETE, row.getStatus()))
                .toList();
    }
}
