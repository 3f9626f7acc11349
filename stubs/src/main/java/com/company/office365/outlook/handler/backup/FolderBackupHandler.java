// Stand-in for the Outlook module's folder backup: here only the columns a folder row's checksum covers.
package com.company.office365.outlook.handler.backup;

import com.company.office365.outlook.dao.model.FolderRow;

public final class FolderBackupHandler {

    // With the parent, a folder under a re-saved parent is saved again under the new parent row.
    public static final int[] FOLDER_CHECKSUM_INDEXES = {FolderRow.EXTERNAL_ID, FolderRow.DISPLAY_NAME,
            FolderRow.WELL_KNOWN_NAME, FolderRow.TYPE, FolderRow.PARENT_ID};
}
