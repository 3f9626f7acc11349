/*
 * Recovers group data into user u1's mailbox and drive d2, either from real backups or from points
 * that legacy writes directly into the repository in the Post row layout. rec reads the mode and
 * target fields, so tests change them between calls. msgs walks u1's folders by display name, and
 * drive sums up the target drive so that overwrite modes can be compared. The tests cover
 * whole-group and single-vid recovery, legacy rows at two versions, SKIP, OVERWRITE and RENAME,
 * attachment warnings, and refused requests.
 */
package com.company.office365.groups;

import static com.company.product.data.BlobPrefix.*;
import static org.junit.jupiter.api.Assertions.*;

import com.company.core.dao.Repository;
import com.company.core.dao.model.PointRow;
import com.company.office365.groups.dao.model.*;
import com.company.office365.onedrive.dao.model.*;
import com.company.office365.outlook.dao.model.*;
import com.company.product.exception.ExceptionCode;
import com.company.product.row.AbstractRow;
import com.fasterxml.jackson.databind.JsonNode;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;
import java.sql.Timestamp;
import java.util.*;
import org.junit.jupiter.api.Test;

class RecoveryJobTest extends JobTestSupport {

    /**
     * BIG has (4 << 20) + 1 = 4,194,305 characters.
     */
    static final String INBOX = "OutlookFolders:fake_inbox_mail_folder_id", BIG = "x".repeat((4 << 20) + 1);

    String mode = "SKIP", target = "u1";

    JsonNode rec(String... vids) throws Exception {
        return json(run("{\"type\":\"RECOVERY\",\"recoveryType\":\"DIFFERENT_LOCATION\",\"overwriteBehavior\":\"" + mode
                + "\",\"recoveryTarget\":\"" + target + "\",\"exports\":[{\"objects\":" + MAPPER.writeValueAsString(vids) + "}]}"));
    }

    void backup() throws Exception {
        run("{\"type\":\"BACKUP\",\"flags\":8192,\"mailboxes\":[\"g1\"]}");
    }

    /**
     * Takes the first row of the type with that external id and throws if there is none.
     */
    String vid(Class<? extends AbstractRow> type, String id) {
        return rows(type).stream().filter(r -> id.equals(r.getExternalId())).findFirst().orElseThrow().toVid();
    }

    /**
     * Takes the first node whose text at the given path equals value and throws if none matches.
     */
    JsonNode pick(JsonNode nodes, String at, String value) {
        return nodes.valueStream().filter(n -> n.at(at).asText().equals(value)).findFirst().orElseThrow();
    }

    JsonNode item(String name) throws Exception {
        return pick(tenant().at("/drives/1/items"), "/name", name);
    }

    // u1's folder at a path.
    JsonNode msgs(String... path) throws Exception {
        JsonNode f = tenant().at("/users/0");
        for (String name : path) {
            // A node with a "mail" field is searched in mailFolders and any other node in
            // childFolders.
            f = pick(f.path(f.has("mail") ? "mailFolders" : "childFolders"), "/displayName", name);
        }
        return f.path("messages");
    }

    JsonNode inbox() throws Exception {
        // Legacy group data is recovered under this folder chain, with the group's display name
        // "G" as one level.
        return msgs("Recovered Legacy Items", "Group Mailboxes", "G", "Inbox");
    }

    // The target drive's items, their distinct parent and name pairs, and readme.txt's id.
    String drive() throws Exception {
        var items = tenant().at("/drives/1/items");
        // The result is the item count, "/", the number of distinct parent and name pairs, and
        // readme.txt's id. "3/3..." means three items with no duplicate names in one place.
        return items.size() + "/" + items.valueStream().map(i -> i.path("parentId") + i.path("name").asText()).distinct().count()
                + item("readme.txt").path("id");
    }

    <R extends AbstractRow> R put(R r, PointRow p) {
        // Gives the row a fresh id, uses that id as its external id, ties it to the point, and
        // stores it. Repository.save is left to the caller.
        r.setId(Repository.nextId());
        r.setPointId(p.getId());
        r.setExternalId(r.getId());
        Repository.put(r.getClass(), r);
        return r;
    }

    // A point as older versions wrote it; attachments on the first post.
    List<PostRow> legacy(boolean old, List<Long> sizes, String... bodies) {
        Repository.load(dir.resolve("repo"));
        PointRow p = new PointRow();
        p.setId(Repository.nextId());
        p.setVersion(old ? "10.5.0.1" : "11.0.0.5000");
        Repository.put(PointRow.class, p);
        GroupRow g = new GroupRow();
        g.setDisplayName("G");
        put(g, p);
        List<PostRow> posts = new ArrayList<>();
        for (String body : bodies) {
            PostRow r = new PostRow();
            r.setSubject("S");
            r.setColumnValue(PostRow.CREATED, new Timestamp(0));
            r.setColumnValue(PostRow.RECEIVED, new Timestamp(0));
            posts.add(put(r, p));
            // Post blobs lack isRead.
            Repository.putBlob(OFFICE365_POST, r.getId(), ("{" + (old ? "" : "\"isRead\":false,") + "\"body\":{\"content\":\"" + body + "\"}}").getBytes());
        }
        for (Long size : sizes) {
            PostAttachmentRow a = new PostAttachmentRow();
            a.setPostId(posts.get(0).getId());
            a.setColumnValue(PostAttachmentRow.SIZE, size);
            // A null size becomes an empty byte array, so the attachment still has a blob.
            Repository.putBlob(old ? OFFICE365_POST_ATTACHMENT : OFFICE365_POST_ATTACHMENT_CONTENT, put(a, p).getId(),
                    ("{\"name\":\"a" + size + "\",\"contentBytes\":\"" + Base64.getEncoder().encodeToString(new byte[size == null ? 0 : size.intValue()]) + "\"}").getBytes());
        }
        Repository.save();
        return posts;
    }

    /**
     * The first recovery targets u1 alone, so no drive items are written. The later calls target
     * u1/d2 and show that SKIP leaves the drive unchanged, OVERWRITE keeps 3 items but replaces
     * readme.txt's id, and RENAME adds 3 more for 6/6.
     */
    @Test void recoverWholeGroup() throws Exception {
        backup();
        rec("");
        assertFalse(tenant().at("/drives/1").has("items"));
        target = "u1/d2";
        rec("");
        var m = msgs("Inbox");
        assertEquals(12, m.size());
        assertEquals("agenda.txt", pick(m, "/body/content", "Agenda attached").at("/attachments/0/name").asText());
        String skip = drive();
        rec("");
        assertEquals(skip, drive());
        mode = "OVERWRITE";
        rec("");
        assertTrue(drive().startsWith("3/3") && !drive().equals(skip));
        assertEquals(item("Reports").path("id"), item("q1.txt").path("parentId"));
        mode = "RENAME";
        rec("");
        assertTrue(drive().startsWith("6/6"));
    }

    @Test void recoverSingleVids() throws Exception {
        backup();
        String g = vid(GroupRow.class, "g1") + "/";
        target = "u1/d2";
        // Naming Reports (i1) and q1.txt (i3) in one path recovers both, and q1.txt ends up under
        // the new Reports.
        rec(g + "OutlookFolders:fake_mail_folder_id/" + vid(FolderRow.class, "Inbox") + "/" + vid(MessageRow.class, "p11"),
                g + vid(DriveRow.class, "d1") + "/" + vid(DriveItemRow.class, "i1") + "/" + vid(DriveItemRow.class, "i3"));
        assertEquals("[Agenda attached]", msgs("Inbox").findValuesAsText("content").toString());
        assertEquals(2, tenant().at("/drives/1/items").size());
        assertEquals(item("Reports").path("id"), item("q1.txt").path("parentId"));
    }

    @Test void legacyPostRows() throws Exception {
        int n = 0;
        // Each pass adds a point. Under SKIP, messages recovered earlier are not added again, so
        // each recovery grows the inbox by one.
        for (boolean old : List.of(true, false)) {
            rec(legacy(old, List.of(3L), "hi", BIG).get(0).toVid());
            assertEquals(++n, inbox().size());
            var a = inbox().get(n - 1);
            assertEquals("hi", a.at("/body/content").asText());
            // Recovery marks the message read when the blob comes from the old version, which
            // wrote no isRead.
            assertEquals(old, a.path("isRead").asBoolean());
            assertEquals("a3", a.at("/attachments/0/name").asText());
            // The one new message is BIG's post. Its body starts with "Due to", and its first
            // attachment has BIG's length.
            rec(INBOX);
            assertEquals(++n, inbox().size());
            a = inbox().get(n - 1);
            assertTrue(a.at("/body/content").asText().startsWith("Due to"));
            assertEquals(BIG.length(), a.at("/attachments/0/size").asInt());
        }
    }

    @Test void overwriteBehaviours() throws Exception {
        legacy(false, List.of(), "hi");
        // With SKIP, a second recovery leaves the text unchanged. OVERWRITE replaces the message
        // in place, and RENAME adds a second copy whose subject starts "S (" and whose text has no
        // OriginalExternalId.
        rec("");
        String first = inbox().toString();
        rec(INBOX);
        assertEquals(first, inbox().toString());
        mode = "OVERWRITE";
        rec(INBOX);
        assertEquals(1, inbox().size());
        assertNotEquals(first, inbox().toString());
        mode = "RENAME";
        rec(INBOX);
        assertEquals(2, inbox().size());
        var m = inbox().get(1);
        assertTrue(m.path("subject").asText().startsWith("S ("));
        assertFalse(m.toString().contains("OriginalExternalId"));
    }

    @Test void attachmentWarnings() throws Exception {
        // Sizes 0, null, 20 and 5 against a maximum of 10 give three warnings. a5, the only
        // non-empty attachment within the limit, is the only one kept.
        legacy(false, Arrays.asList(0L, null, 20L, 5L), "hi");
        editTenant(t -> t.put("maxMessageSize", 10));
        assertEquals("[error3901, error390, error390]", rec(INBOX).path("warnings").findValuesAsText("id").toString());
        assertEquals("[a5]", inbox().get(0).path("attachments").findValuesAsText("name").toString());
    }

    @Test void refusedRecoveries() throws Exception {
        legacy(false, List.of(), "hi");
        // EXPORT is refused as unsupported before any vid is resolved.
        assertEquals(ExceptionCode.UNSUPPORTED, json(run("{\"type\":\"RECOVERY\",\"recoveryType\":\"EXPORT\"}")).at("/error/code").asInt());
        assertTrue(rec("Office365Posts:none").at("/error/message").asText().startsWith("Unknown vid"));
        // Without the scope at index 5 the recovery is refused, and u1 still has one mail folder,
        // so nothing was created.
        editTenant(t -> t.withArray("/scopes").remove(5));
        assertEquals(ErrorCode.NOT_ENOUGH_PERMISSION.getCode(), rec("").at("/error/code").asInt());
        assertEquals(1, tenant().at("/users/0/mailFolders").size());
    }
}
