// Stand-in for the Outlook module's MS Graph contact recovery: the stored contact into the target folder.
package com.company.office365.outlook.handler.recovery.msgraph;

import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Folder;
import com.company.product.data.BlobPrefix;

public class MGContactRecoveryHandler extends MGItemRecoveryHandler<ContactRow> {

    public MGContactRecoveryHandler(String targetMailboxId, FolderRow sourceParentFolderRow, Folder targetParentFolder, ContactRow contactRow) {
        super(targetMailboxId, sourceParentFolderRow, targetParentFolder, contactRow, "contacts", BlobPrefix.OFFICE365_CONTACT, "displayName",
                OutlookSessionFactory::getDetailedContacts);
    }
}
