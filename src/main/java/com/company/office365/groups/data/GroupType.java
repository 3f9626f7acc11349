package com.company.office365.groups.data;

/**
 * The kinds of group Graph reports, told apart by groupTypes, mailEnabled and securityEnabled.
 */
public enum GroupType {
    MICROSOFT_365,
    DISTRIBUTION,
    SECURITY,
    MAIL_ENABLED_SECURITY
}
