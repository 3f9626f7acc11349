/*
 * Sets outlook.ews, adds a message attachment and a second folder with one contact and one event
 * to the tenant, and backs up g1. It then checks the saved rows and blobs and the EWS point
 * attribute. Recovery first names the contact and the event by their own vids, then names the
 * whole group, the drive and the OneNote folder under SKIP.
 */
package com.company.office365.groups;

import static com.company.product.data.BlobPrefix.*;
import static org.junit.jupiter.api.Assertions.*;

import com.company.core.dao.Repository;
import com.company.core.dao.model.PointAttributeRow;
import com.company.office365.groups.dao.model.GroupRow;
import com.company.office365.onedrive.dao.model.*;
import com.company.office365.outlook.dao.model.*;
import com.fasterxml.jackson.databind.JsonNode;
import java.util.*;
import org.junit.jupiter.api.Test;

class EwsJobTest extends JobTestSupport {

    @Test
    void backupAndRecovery() throws Exception {
        // clearSettings removes this property after the test.
        System.setProperty("outlook.ews", "true");
        editTenant(t -> {
            // Gives the first message one file attachment, so the backup must save an attachment
            // row and blob for it.
            t.withObject("/groups/0/mailFolders/0/messages/0").putArray("attachments").addObject()
                    .put("@odata.type", "#microsoft.graph.fileAttachment").put("name", "a.txt").put("contentBytes", "SGk=");
            var p = t.withArray("/groups/0/mailFolders").addObject().put("id", "f2").put("displayName", "People");
            p.putArray("contacts").addObject().put("id", "c1").put("displayName", "Carl");
            p.putArray("events").addObject().put("id", "e1").put("subject", "Kickoff");
        });
        assertNull(json(run(BrowseJobTest.B)).get("error"));
        assertEquals("g1", rows(GroupRow.class).get(0).getExternalId());
        assertEquals(3, rows(UserRow.class).size());
        var f = rows(FolderRow.class).get(0);
        var m = rows(MessageRow.class).get(0);
        var a = rows(MailAttachmentRow.class).get(0);
        // Shows the links between rows: the message points to the folder's row id and the
        // attachment to the message's row id.
        assertEquals(List.of("Inbox", "m1", f.getId(), m.getId()), List.of(f.getDisplayName(), m.getExternalId(), m.getFolderId(), a.getMessageId()));
        assertNotNull(Repository.getBlob(OFFICE365_MAIL, m.getId()));
        assertNotNull(Repository.getBlob(OFFICE365_MAIL_ATTACHMENT, a.getId()));
        assertEquals(List.of("Hello", "Q1:"), rows(DriveItemRow.class).stream().map(i -> Repository.getBlob(OFFICE365_DRIVE_ITEM, i.getId()))
                .filter(Objects::nonNull).map(String::new).sorted().toList());
        assertTrue(rows(PointAttributeRow.class).stream().anyMatch(r -> "EWS".equals(r.getStringValue())));

        // A contact and an event named alone
        String p = "\"" + rows(GroupRow.class).get(0).toVid() + "/OutlookFolders:fake_mail_folder_id/" + rows(FolderRow.class).get(1).toVid() + "/";
        run(BrowseJobTest.rec("", p + rows(ContactRow.class).get(0).toVid() + "\"," + p + rows(CalendarRow.class).get(0).toVid() + "\""));
        assertEquals("Carl Kickoff", tenant().at("/users/0/mailFolders/1/contacts/0/displayName").asText() + " "
                + tenant().at("/users/0/mailFolders/1/events/0/subject").asText());
        String d = rows(DriveRow.class).get(0).toVid();
        // replaceFirst adds overwriteBehavior SKIP at the start of the request. After this
        // recovery u1's first folder holds one message with its attachment, and drive 1 has no
        // items.
        assertNull(json(run(BrowseJobTest.rec("", "\"\",\"" + d + "\",\"OutlookFolders:fake_one_notes_folder_id\"").replaceFirst("\\{", "{\"overwriteBehavior\":\"SKIP\","))).get("error"));
        JsonNode got = tenant().at("/users/0/mailFolders/0/messages");
        assertEquals(1, got.size());
        assertEquals(List.of("Welcome", "a.txt"), List.of(got.at("/0/subject").asText(), got.at("/0/attachments/0/name").asText()));
        assertTrue(tenant().at("/drives/1/items").isMissingNode());
    }
}
