// Stand-in for the Office 365 modules' shared helpers: Graph request criteria, grant types and renaming.
package com.company.office365.util;

import com.company.core.data.GateCriteria;
import com.company.office365.outlook.dao.model.data.UserType;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public final class Office365Util {

    private static final DateTimeFormatter RENAME_SUFFIX = DateTimeFormatter.ofPattern("' ('yyyy-MM-dd HH-mm-ss.SSS')'");

    public static GateCriteria createCriteriaV1(String path) {
        return new GateCriteria(path, "v1.0");
    }

    public static GateCriteria createCriteriaV1(String path, int top) {
        return createCriteriaV1(path).setParam("$top", top);
    }

    public static GateCriteria createCriteriaBeta(String path) {
        return new GateCriteria(path, "beta");
    }

    public static GateCriteria createCriteriaBeta(String path, int top) {
        return createCriteriaBeta(path).setParam("$top", top);
    }

    // Owners and members are both listed with the application's own token.
    public static String getGrantType(UserType userType) {
        return "client_credentials";
    }

    // "Report" becomes "Report (2026-12-17 10-00-00)", cut to fit maxLength.
    public static String rename(String name, int maxLength) {
        String suffix = LocalDateTime.now(ZoneOffset.UTC).format(RENAME_SUFFIX);
        return StringUtils.left(StringUtils.left(Objects.toString(name, ""), maxLength - suffix.length()) + suffix, maxLength);
    }
}
