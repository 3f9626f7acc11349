/*
 * Checks how points are created and removed. A backup that fails partway leaves no point and no
 * rows. COPY yields a point with the same kinds of rows in the same order and as many blobs.
 * DELETE_BACKUP removes a point's rows and blobs but leaves its copy unchanged. Deleting a full
 * point that an incremental one depends on leaves the incremental as the only point, typed FULL,
 * with every remaining message still searchable.
 */
package com.company.office365.groups;

import static org.junit.jupiter.api.Assertions.*;

import com.company.core.dao.Repository;
import com.company.core.dao.model.*;
import com.company.office365.groups.dao.model.GroupRow;
import com.company.office365.onedrive.dao.model.*;
import com.company.office365.outlook.dao.model.*;
import com.company.product.data.BlobPrefix;
import com.company.product.row.AbstractRow;
import com.fasterxml.jackson.databind.JsonNode;
import java.util.*;
import org.junit.jupiter.api.Test;

class DeleteCopyJobTest extends JobTestSupport {

    /**
     * The row kinds that are compared. Their order fixes the order of at's output, which lets two
     * points be compared list against list.
     */
    static final List<Class<? extends AbstractRow>> K = List.of(PointAttributeRow.class, GroupRow.class, UserRow.class, FolderRow.class,
            MessageRow.class, MailAttachmentRow.class, DriveRow.class, DriveItemRow.class);

    JsonNode go(String type, String... kv) throws Exception {
        return json(run(BrowseJobTest.q(type, kv)));
    }

    String backup() throws Exception {
        return json(run(BrowseJobTest.B)).get("pointId").asText();
    }

    /**
     * rows is called only to reload the repository. The vids of every K row in point p are
     * returned, grouped by kind in K's order.
     */
    List<String> at(String p) {
        rows(PointRow.class);
        return K.stream().flatMap(k -> Repository.select(k, r -> p.equals(r.getPointId())).stream()).map(AbstractRow::toVid).toList();
    }

    /**
     * Looks up each vid's id under every blob prefix and counts the blobs found, so a row with
     * blobs under two prefixes counts twice.
     */
    long blobs(List<String> vids) {
        return vids.stream().flatMap(v -> Arrays.stream(BlobPrefix.values()).map(x -> Repository.getBlob(x, v.split(":")[1])))
                .filter(Objects::nonNull).count();
    }

    @Test
    void failedBackupIsRemoved() throws Exception {
        // "!!!" is not valid base64, so the backup fails while decoding this attachment.
        editTenant(t -> t.withObject("/groups/0/threads/1/posts/0/attachments/0").put("contentBytes", "!!!"));
        assertTrue(json(run(BrowseJobTest.B)).at("/error/message").asText().contains("base64"));
        assertTrue(rows(PointRow.class).isEmpty());
        K.forEach(k -> assertTrue(rows(k).isEmpty(), k.getSimpleName()));
    }

    @Test
    void copyAndDelete() throws Exception {
        String a = backup();
        String c = go("COPY", "savepointId", a).get("result").asText();
        List<String> ra = at(a), rc = at(c);
        long n = blobs(ra);
        assertTrue(n > 0);
        assertEquals(n, blobs(rc));
        // The kind part before ':' matches row for row while the ids differ, so the copy has new
        // rows rather than shared ones.
        assertEquals(ra.stream().map(v -> v.split(":")[0]).toList(), rc.stream().map(v -> v.split(":")[0]).toList());
        assertNull(go("DELETE_BACKUP", "savepointId", a).get("error"));
        assertEquals(0, blobs(ra));
        assertEquals(List.of(), at(a));
        assertEquals(rc, at(c));
        for (String t : List.of("OPEN", "LIST")) {
            assertTrue(go(t, "savepointId", a, "vid", "x").at("/error/message").asText().contains("not found"));
        }
        JsonNode g = go("OPEN", "savepointId", c).get("result");
        assertEquals(List.of("Documents", "OneNote", "Mail"), go("LIST", "savepointId", c, "vid", g.get("vid").asText()).get("result").findValuesAsText("name"));
        // Recovers the whole copy, which shows the copy alone still carries the data.
        assertNull(json(run(BrowseJobTest.rec(c, "\"\""))).get("error"));
        JsonNode m = tenant().at("/users/0/mailFolders/0/messages");
        assertEquals(12, m.size());
        assertEquals(List.of("QWdlbmRh"), m.findValuesAsText("contentBytes"));
        assertEquals(List.of("SGVsbG8=", "UTE6"), tenant().at("/drives/1/items").findValuesAsText("contentBytes").stream().sorted().toList());
    }

    @Test
    void deleteFullPointUnderIncremental() throws Exception {
        String a = backup();
        // Removing one post makes b an incremental point that holds a DELETE on top of a.
        editTenant(t -> t.withArray("/groups/0/threads/0/posts").remove(0));
        String b = backup();
        assertNull(go("DELETE_BACKUP", "savepointId", a).get("error"));
        assertEquals(List.of(), at(a));
        // Only b is left and it is now FULL. It still resolves 12 − 1 = 11 messages, so the rows
        // it needed from a were kept.
        PointRow p = rows(PointRow.class).get(0);
        assertEquals(List.of(b, "FULL"), List.of(p.getId(), p.getType().name()));
        assertEquals(11, json(run(BrowseJobTest.q("SEARCH", "query", ""))).get("result").findValues("vid").stream()
                .filter(v -> v.asText().startsWith("OutlookMessages")).count());
    }
}
