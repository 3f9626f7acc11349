// Stand-in for the Outlook module's message backup: here only the columns a message row's checksum covers.
package com.company.office365.outlook.handler.backup;

import com.company.office365.outlook.dao.model.MessageRow;

public final class MessageBackupHandler {

    // Only what a lightweight listing carries, so a listed and a fully fetched message compare equal.
    public static final int[] MESSAGE_CHECKSUM_INDEXES = {MessageRow.EXTERNAL_ID, MessageRow.CHANGE_KEY, MessageRow.MODIFIED};
}
