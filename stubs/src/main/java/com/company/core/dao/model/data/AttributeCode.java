// Stand-in for the host's point attribute names.
package com.company.core.dao.model.data;

public enum AttributeCode {
    BACKUP_INFO, DRIVE_COUNT, DRIVE_COUNT_FULL, MAIL_MESSAGE_COUNT, MAIL_MESSAGE_COUNT_FULL
}
