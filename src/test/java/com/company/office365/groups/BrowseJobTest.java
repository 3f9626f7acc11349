/*
 * Backs up g1 and walks the result with browse requests (OPEN, LIST, DETAIL, DOWNLOAD, SEARCH,
 * COPY), each sent through run and each entry found by the vid that the previous result carried.
 * q, B and rec build requests that DeleteCopyJobTest and EwsJobTest reuse.
 */
package com.company.office365.groups;

import static org.junit.jupiter.api.Assertions.*;

import com.company.core.dao.Repository;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.product.data.BlobPrefix;
import com.fasterxml.jackson.databind.*;
import com.fasterxml.jackson.databind.node.*;
import java.nio.file.*;
import java.util.List;
import org.junit.jupiter.api.Test;

class BrowseJobTest extends JobTestSupport {

    static final String B = "{\"type\":\"BACKUP\",\"flags\":8192,\"mailboxes\":[\"g1\"]}";

    /**
     * The objects text is inserted raw, so callers pass already quoted JSON strings; "\"\"" names
     * the whole point.
     */
    static String rec(String point, String objects) {
        return "{\"type\":\"RECOVERY\",\"savepointId\":\"" + point + "\",\"recoveryType\":\"DIFFERENT_LOCATION\","
                + "\"recoveryTarget\":\"u1/d2\",\"exports\":[{\"objects\":[" + objects + "]}]}";
    }

    /**
     * kv holds keys and values in turn. An odd count makes kv[i + 1] throw for the last key.
     */
    static String q(String type, String... kv) {
        ObjectNode r = MAPPER.createObjectNode().put("type", type);
        for (int i = 0; i < kv.length; i += 2) {
            r.put(kv[i], kv[i + 1]);
        }
        return r.toString();
    }

    JsonNode go(String type, String... kv) throws Exception {
        return json(run(q(type, kv)));
    }

    JsonNode list(JsonNode e) throws Exception {
        return go("LIST", "vid", e.get("vid").asText()).get("result");
    }

    Path down(JsonNode e) throws Exception {
        return Path.of(go("DOWNLOAD", "vid", e.get("vid").asText(), "target", dir + "/dl").at("/result/0").asText());
    }

    @Test
    void walk() throws Exception {
        run(B);
        JsonNode g = go("OPEN").get("result");
        assertEquals("Project Team", g.get("name").asText());
        // The group's children come in the order Documents, OneNote, Mail, so index 2 leads to the
        // mail folders and index 0 to the drive.
        JsonNode l = list(g), f = list(l.get(2)), m = list(f.get(0)), d = list(l.get(0));
        assertEquals(List.of("Documents", "OneNote", "Mail"), l.findValuesAsText("name"));
        assertEquals(List.of("Inbox"), f.findValuesAsText("name"));
        assertEquals(12, m.size());
        assertEquals(List.of("Reports", "readme.txt"), d.findValuesAsText("name"));
        assertEquals(List.of("q1.txt"), list(d.get(0)).findValuesAsText("name"));

        String mv = m.at("/0/vid").asText();
        assertEquals(m.at("/0/name").asText(), go("DETAIL", "vid", mv).at("/result/fields/subject").asText());
        assertEquals("i2", go("DETAIL", "vid", d.at("/1/vid").asText()).at("/result/fields/externalId").asText());

        Path pm = down(m.get(0)), pf = down(d.get(1));
        assertEquals(dir.resolve("dl"), pf.getParent());
        assertEquals("Hello", Files.readString(pf));
        // Reloads the repository so that getBlob reads what the backup saved. The part of a vid
        // after ':' is the row id.
        rows(MessageRow.class);
        assertArrayEquals(Repository.getBlob(BlobPrefix.OFFICE365_MAIL, mv.split(":")[1]), Files.readAllBytes(pm));
        // Counts the files each message's DOWNLOAD returns, so a message with an attachment adds
        // two.
        int n = 0;
        for (JsonNode e : m) {
            n += go("DOWNLOAD", "vid", e.get("vid").asText(), "target", dir + "/dl").get("result").size();
        }
        assertEquals(13, n); // 12 messages, one with an attachment
        assertEquals("Agenda", Files.readString(dir.resolve("dl/agenda.txt")));

        // The result keeps this order and lists "Meeting" twice.
        assertEquals(List.of("Meeting", "Meeting", "Documents", "Reports", "readme.txt"), go("SEARCH", "query", "E").get("result").findValuesAsText("name"));
    }

    @Test
    void vidOfOtherPoint() throws Exception {
        // The COPY makes a second point. An OPEN without a savepointId returns a vid that the
        // checks below show is not in point a, so LIST, DETAIL and DOWNLOAD under a must each
        // fail.
        String a = json(run(B)).get("pointId").asText();
        go("COPY", "savepointId", a);
        String v = go("OPEN").at("/result/vid").asText();
        for (String t : List.of("LIST", "DETAIL", "DOWNLOAD")) {
            assertTrue(go(t, "savepointId", a, "vid", v, "target", dir + "").at("/error/message").asText().contains("is not in point"), t);
        }
    }
}
