/*
 * Runs the group mailbox backup through run and checks what it saves: step counters, point
 * attributes, and the group, user, folder, message, attachment and drive item rows of a point,
 * together with their blob text. backup captures System.out into log so tests can match log lines,
 * and list, posts and blob reduce one point's rows to sorted strings that compare in one
 * assertion. The tests cover a full backup followed by an incremental one after the tenant is
 * edited, runs without drives, refusal for a group type or a missing scope, the point type chosen
 * from the last point's version and the EWS setting, and GroupsUtil's type and version rules.
 */
package com.company.office365.groups;

import static com.company.product.data.BlobPrefix.*;
import static java.util.stream.Collectors.joining;
import static org.junit.jupiter.api.Assertions.*;

import com.company.core.dao.Repository;
import com.company.core.dao.model.*;
import com.company.office365.groups.dao.model.GroupRow;
import com.company.office365.groups.util.GroupsUtil;
import com.company.office365.onedrive.dao.model.*;
import com.company.office365.outlook.dao.model.*;
import com.company.product.data.BlobPrefix;
import com.company.product.row.AbstractRow;
import com.fasterxml.jackson.databind.JsonNode;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;
import java.io.*;
import java.util.function.Function;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

class BackupJobTest extends JobTestSupport {

    /**
     * A backup request for the one group g1. backupWithoutDriveFlag shows that with flags 0 in
     * place of 8192 no drive or drive item rows are saved.
     */
    static final String REQ = "{\"type\":\"BACKUP\",\"flags\":8192,\"mailboxes\":[\"g1\"]}";
    /**
     * req is the request that backupAt sends; lastPointRules swaps it for one with fullActive and
     * then restores it. log holds the output of the latest backup call.
     */
    String log, req = REQ;

    /**
     * Output is collected in a buffer with autoflush. The finally block puts System.out back and
     * sets log even when run throws, so a failed call never leaves the test's output redirected.
     */
    JsonNode backup(String req) throws Exception {
        var out = System.out;
        var buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try { return json(run(req)); } finally { System.setOut(out); log = buf.toString(); }
    }

    /**
     * Keeps only digits and commas. For example, a printed list "[1, 2]" becomes "1,2", so each
     * step or counter contributes its three numbers in order.
     */
    static String c(Object counters) { // discovered,processed,saved
        return counters.toString().replaceAll("[^0-9,]", "");
    }

    /**
     * replaceFirst turns a blob holding a "content" or "contentBytes" string into ":" plus that
     * value, so {"body":{"content":"Hi"}} becomes ":Hi". A blob without either key comes back
     * whole, and a missing blob gives "".
     */
    static String blob(BlobPrefix p, AbstractRow r) { // a JSON blob's text, else the blob
        byte[] b = Repository.getBlob(p, r.getId());
        return b == null ? "" : new String(b).replaceFirst(".*\"content(Bytes)?\":\"([^\"]*)\".*", ":$2");
    }

    <R extends AbstractRow> String list(Class<R> type, String point, Function<R, Object> f) {
        // Each row of the type in the point is mapped by f, and the results are sorted and joined
        // with spaces, so the output does not depend on the order the repository returns rows in.
        return rows(type).stream().filter(r -> point.equals(r.getPointId())).map(r -> "" + f.apply(r)).sorted().collect(joining(" "));
    }

    /**
     * Messages read as external id, status and blob text. Each attachment follows as a space, its
     * message's external id and its blob, so "p11:..." marks an attachment of p11. The leading
     * space also separates the first attachment from the message list.
     */
    String posts(String point) {
        return list(MessageRow.class, point, m -> m.getExternalId() + m.getStatus() + blob(OFFICE365_MAIL, m))
                + list(MailAttachmentRow.class, point, a -> " " + Repository.get(MessageRow.class, a.getMessageId()).getExternalId()
                + blob(OFFICE365_MAIL_ATTACHMENT, a));
    }

    @Test
    void fullThenIncrementalBackup() throws Exception {
        var s = backup(REQ);
        String p1 = s.path("pointId").asText();
        assertTrue(log.contains("(2057 bytes)")); // 2 conversations x 1 KB + 9 B of files
        // Five steps, each as discovered,processed,saved. The step that handles messages reports
        // 12 of each.
        assertEquals("1,1,1,1,1,1,2,12,12,1,1,1,4,4,4", c(s.path("steps").findValues("items")));
        // Three numbers for each of the six cnt_ entries. Only grp (one group) and usr (three
        // users) are non-zero here.
        assertEquals("1,1,1,0,0,0,0,0,0,0,0,0,0,0,0,3,3,3", c(Stream.of("grp", "grp_att", "pln", "bkt", "tks", "usr")
                .map(k -> s.at("/backupDetails/cnt_" + k)).toList()));
        // An attribute with a string value is read from column 3, and any other from column 4.
        assertEquals("BACKUP_INFO=MS_GRAPH_API DRIVE_COUNT=1 DRIVE_COUNT_FULL=1 MAIL_MESSAGE_COUNT=12 MAIL_MESSAGE_COUNT_FULL=12",
                list(PointAttributeRow.class, p1, a -> a.getColumnValue(2) + "=" + a.getColumnValue(a.getStringValue() == null ? 4 : 3)));
        assertEquals("g1 Inbox d1GROUP", list(GroupRow.class, p1, GroupRow::getExternalId) + " " + list(FolderRow.class, p1,
                FolderRow::getDisplayName) + " " + list(DriveRow.class, p1, r -> r.getExternalId() + r.getRelationship()));
        assertEquals("a1MEMBER a1OWNER a2MEMBER", list(UserRow.class, p1, u -> u.getExternalId() + u.getType()));
        // Sorting puts p10, p11 and p12 first, because '0', '1' and '2' sort before the 'A' of
        // "p1ACTIVE". Then p1 to p9 follow, where \2 requires each post n to carry "Note n". The
        // attachment of p11 comes last.
        assertTrue(posts(p1).matches("p10ACTIVE:Note 10 p11ACTIVE:Agenda attached p12ACTIVE:Looks good( p(\\d)ACTIVE:Note \\2){9} p11:QWdlbmRh"));
        assertEquals("i1 i2Hello i3Q1:", list(DriveItemRow.class, p1, r -> r.getExternalId() + blob(OFFICE365_DRIVE_ITEM, r)));

        editTenant(t -> {
            t.withObject("/groups/0/threads/1/posts/0").put("changeKey", "2").with("body").put("content", "Agenda v2");
            t.withArray("/groups/0/threads/1/posts").remove(1);
            t.withArray("/groups/0/threads/0/posts").addObject().put("id", "p13").putObject("body").put("content", "Note 13");
        });
        String p2 = backup(REQ).path("pointId").asText();
        // t1 (11 posts) is listed, t2 (1 post) comes with the thread listing
        assertTrue(log.contains("threadsQueuedForListing=1 postsEnqueuedInline=1 threadsFallenBackToListing=1"));
        // The incremental point holds only the changed rows: a MODIFY, a DELETE with no blob, a
        // new ACTIVE message, and p11's attachment saved again with its modified message.
        assertEquals("p11MODIFY:Agenda v2 p12DELETE p13ACTIVE:Note 13 p11:QWdlbmRh", posts(p2));
        // The full count stays at 12 − 1 deleted + 1 added = 12.
        assertTrue(list(PointAttributeRow.class, p2, a -> a.getColumnValue(2) + "=" + a.getColumnValue(4)).contains("COUNT_FULL=12"));
    }

    @Test
    void backupWithoutDriveFlag() throws Exception {
        backup(REQ.replace("8192", "0"));
        assertEquals(12, rows(MessageRow.class).size());
        assertEquals(0, rows(DriveRow.class).size() + rows(DriveItemRow.class).size());
    }

    @Test
    void refusedBackups() throws Exception {
        // An empty groupTypes removes "Unified", so the sample group is typed from its flags alone
        // and is refused as DISTRIBUTION.
        editTenant(t -> t.withObject("/groups/0").putArray("groupTypes"));
        assertEquals("Unsupported group type \"DISTRIBUTION\"", backup(REQ).at("/error/message").asText());
        editTenant(t -> t.withObject("/groups/0").putArray("groupTypes").add("Unified"));
        // On each pass the scopes list is rebuilt from both scopes with one of them removed, so
        // each scope is shown to be required on its own.
        for (int missing : new int[]{0, 1}) {
            editTenant(t -> t.putArray("scopes").add("Files.ReadWrite.All").add("Group.ReadWrite.All").remove(missing));
            assertEquals(ErrorCode.NOT_ENOUGH_PERMISSION.getCode(), backup(REQ).at("/error/code").asInt());
        }
    }

    /**
     * Sets the EWS mode and the product version before the run, and returns either the error code
     * or the type of the saved point. clearSettings removes both properties after each test.
     */
    String backupAt(boolean ews, String version) throws Exception {
        System.setProperty("outlook.ews", "" + ews);
        System.setProperty("product.version", version);
        var s = backup(req);
        return s.has("error") ? s.at("/error/code").asText() : "" + Repository.get(PointRow.class, s.path("pointId").asText()).getType();
    }

    @Test
    void lastPointRules() throws Exception {
        // Each result below depends on the point that the earlier calls left as the last one. This
        // first call only sets up an EWS point at version 11.0.0.00000.
        backupAt(true, "11.0.0.00000");
        // Moving from EWS to the Graph mode at a later version is refused.
        assertEquals("" + ErrorCode.FULL_ACTIVE_BACKUP_REQUIRED.getCode(), backupAt(false, "11.0.1.90000"));
        assertEquals("INCREMENTAL", backupAt(true, "11.0.0.88340"));
        // From 11.0.0.88341 on, the version rule forces a FULL point even though the mode also
        // changed.
        assertEquals("FULL", backupAt(false, "11.0.0.88341")); // before the API mode check
        assertEquals("INCREMENTAL", backupAt(false, "11.0.1.90000"));
        req = REQ.replace("]", "],\"fullActive\":true");
        // With fullActive there is no last point to compare against, so changing the mode back to
        // EWS is allowed.
        assertEquals("FULL", backupAt(true, "11.0.1.90000")); // no last point, so no API mode check
        req = REQ;
        assertEquals("INCREMENTAL", backupAt(true, "11.0.1.90000"));
    }

    /**
     * Only the three type fields are set. "" + null gives "null" when no type applies.
     */
    static String group(String types, Boolean mail, Boolean security) {
        GroupRow g = new GroupRow();
        g.setGroupTypes(types);
        g.setMailEnabled(mail);
        g.setSecurityEnabled(security);
        return "" + GroupsUtil.getGroupType(g);
    }

    @Test
    void groupsUtilRules() {
        // "DynamicMembership,Unified" is split on commas and contains Unified. For the rest,
        // Boolean.TRUE.equals treats a null flag as false, so all nulls give null.
        assertEquals("MICROSOFT_365 DISTRIBUTION MAIL_ENABLED_SECURITY SECURITY null", String.join(" ", group("DynamicMembership,Unified",
                true, true), group(null, true, false), group("", true, true), group(null, false, true), group(null, null, null)));
        PointRow p = new PointRow();
        // The boundaries: 10.9.9.99999 is below 11.0.0.00000 and so is old, 11.0.0.88340 is
        // neither, and 11.0.0.88341 is the first version for which the >= check holds.
        assertEquals("true/false false/false false/false false/true", Stream.of("10.9.9.99999", "11.0.0.00000", "11.0.0.88340",
                "11.0.0.88341").map(v -> { p.setVersion(v); return GroupsUtil.isOldMsGraphVersionGroupBackup(p) + "/"
                + GroupsUtil.isAllMBDataViaEWSApproach(p); }).collect(joining(" ")));
    }
}
