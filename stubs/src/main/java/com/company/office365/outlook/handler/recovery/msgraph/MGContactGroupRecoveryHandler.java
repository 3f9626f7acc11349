// Stand-in for the Outlook module's MS Graph contact group recovery: Graph cannot create contact groups, so one becomes a message listing its members.
package com.company.office365.outlook.handler.recovery.msgraph;

import com.company.core.dao.model.PointRow;
import com.company.core.data.BodyFormat;
import com.company.core.util.SessionUtil;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.util.Office365Util;
import com.company.product.data.BlobPrefix;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

public final class MGContactGroupRecoveryHandler {

    // folderRow is the contact group; each contact becomes a line "name <address>".
    public static void restoreContactGroup(OutlookSessionFactory<?, ?> sessionFactory, String targetMailboxId, String folderId, PointRow pointRow,
                                           FolderRow folderRow, List<ContactRow> contactRows) {
        StringBuilder members = new StringBuilder();
        for (ContactRow contactRow : contactRows) {
            ObjectNode contact = sessionFactory.getDaoFactory().getFileDao().read(contactRow, pointRow, ObjectNode.class,
                    SessionUtil.isV3(sessionFactory, pointRow), BlobPrefix.OFFICE365_CONTACT);
            String address = contact == null ? "" : contact.path("emailAddresses").path(0).path("address").asText("");
            members.append(contactRow.getDisplayName()).append(" <").append(address).append(">\n");
        }
        ObjectNode message = JsonNodeFactory.instance.objectNode().put("subject", folderRow.getDisplayName());
        message.putObject("body").put("contentType", "text").put("content", members.toString());
        sessionFactory.getGateFactory().getItemGate().create(Office365Util.createCriteriaV1(
                String.join("/", "users", targetMailboxId, "mailFolders", folderId, "messages")).setBody(message, BodyFormat.OBJECT));
        sessionFactory.getDetailedContacts().getProcessedCount().addAndGet(contactRows.size());
        sessionFactory.info("Recovered contact group \"{}\" with {} contacts as a message", folderRow.getDisplayName(), contactRows.size());
    }
}
