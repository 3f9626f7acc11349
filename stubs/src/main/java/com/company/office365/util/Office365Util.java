// Stand-in for the Office 365 modules' shared helpers: Graph request criteria, grant types and renaming.
package com.company.office365.util;

import com.company.core.data.GateCriteria;
import com.company.office365.outlook.dao.model.data.UserType;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public final class Office365Util {

    private static final DateTimeFormatter RENAME_SUFFIX = DateTimeFormatter.ofPattern("' ('yyyy-MM-dd HH-mm-ss')'");

    private Office365Util() {
    }

    public static GateCriteria createCriteriaV1(String path) {
        return new GateCriteria(path, "v1.0");
    }

    /** top sets $top, the size of each page. */
    public static GateCriteria createCriteriaV1(String path, int top) {
        return createCriteriaV1(path).setParam("$top", top);
    }

    public static GateCriteria createCriteriaBeta(String path) {
        return new GateCriteria(path, "beta");
    }

    public static GateCriteria createCriteriaBeta(String path, int top) {
        return createCriteriaBeta(path).setParam("$top", top);
    }

    /** Owners and members are both listed with the application's own token; neither needs a signed-in user. */
    public static String getGrantType(UserType userType) {
        return "client_credentials";
    }

    /**
     * "Report" becomes "Report (2026-12-17 10-00-00)"; a name too long for the suffix is cut so
     * that the whole fits maxLength.
     */
    public static String rename(String name, int maxLength) {
        String suffix = LocalDateTime.now(ZoneOffset.UTC).format(RENAME_SUFFIX);
        String base = name == null ? "" : name;
        base = base.substring(0, Math.max(0, Math.min(base.length(), maxLength - suffix.length())));
        String renamed = base + suffix;
        return renamed.length() > maxLength ? renamed.substring(0, maxLength) : renamed;
    }
}
