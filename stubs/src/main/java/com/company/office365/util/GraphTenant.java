// Stand-in for Microsoft Graph and EWS: serves the tenant file named by the setting graph.tenant in process and writes back what is created.
package com.company.office365.util;

import com.company.core.data.GateCriteria;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tenant is one JSON object. An array-valued key is a collection of items with ids, an
 * object-valued key a single resource, so paths read collection/id/collection/id... Drives keep
 * their items in one list: "root/children" and "items/{id}/children" select them by parentId.
 */
public final class GraphTenant {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /** Relations Graph leaves out of an item unless $expand names them or the path lists them. */
    private static final Set<String> NAVIGATION = Set.of("owners", "members", "conversations", "threads", "posts",
            "attachments", "singleValueExtendedProperties", "mailFolders", "childFolders", "messages", "contacts",
            "events", "items");
    private static final Set<String> FOLDERS = Set.of("mailFolders", "childFolders");
    /** Collections whose new items record the folder they were created in. */
    private static final Set<String> FOLDER_CONTENT = Set.of("messages", "childFolders", "contacts");
    /** The one $filter form the code sends: an item with the extended property of that id and value. */
    private static final Pattern PROPERTY_FILTER = Pattern.compile(
            "singleValueExtendedProperties/Any\\(ep: ep/id eq '(.*?)' and ep/value eq '(.*)'\\)");
    private static final Pattern ID_FILTER = Pattern.compile("(?i)\\bid eq '([^']*)'");

    private static ObjectNode tenant;

    private GraphTenant() {
    }

    /**
     * Where a path leads. An item: item set, array the list that holds it. A collection: item
     * null, array the stored list, name its key, owner the object that holds it (the drive for
     * drive items), parentId the parent that drive children must have.
     */
    private record Target(ObjectNode item, ArrayNode array, String name, ObjectNode owner, String parentId) {
    }

    public static synchronized ObjectNode get(GateCriteria criteria) {
        Target target = resolve(criteria.getPath());
        if (target.item() == null) {
            throw notFound(criteria.getPath());
        }
        return shape(target.item(), param(criteria, "$select"), param(criteria, "$expand"));
    }

    /** The whole collection, filtered and shaped; the gate pages through it by $top. */
    public static synchronized ArrayNode list(GateCriteria criteria) {
        Target target = resolve(criteria.getPath());
        if (target.item() != null) {
            throw error(400, "Not a collection: " + criteria.getPath());
        }
        ArrayNode result = MAPPER.createArrayNode();
        for (ObjectNode item : members(target)) {
            if (matches(item, param(criteria, "$filter"))) {
                result.add(shape(item, param(criteria, "$select"), param(criteria, "$expand")));
            }
        }
        return result;
    }

    /** POST: adds the body to the collection with a new id, or removes the item of ".../permanentDelete". */
    public static synchronized JsonNode create(String path, JsonNode body) {
        if (path.endsWith("/permanentDelete")) {
            Target target = resolve(path.substring(0, path.length() - "/permanentDelete".length()));
            if (target.item() == null || target.array() == null) {
                throw error(400, "Cannot delete " + path);
            }
            for (int i = 0; i < target.array().size(); i++) {
                if (target.array().get(i) == target.item()) {
                    target.array().remove(i);
                    break;
                }
            }
            save();
            return null;
        }
        Target target = resolve(path);
        if (target.item() != null) {
            throw error(400, "Not a collection: " + path);
        }
        ObjectNode item = body instanceof ObjectNode object ? object.deepCopy() : MAPPER.createObjectNode();
        item.put("id", UUID.randomUUID().toString());
        if (target.name().equals("children")) {
            item.put("parentId", target.parentId());
        }
        if (FOLDER_CONTENT.contains(target.name())) {
            item.put("parentFolderId", target.owner().path("id").asText());
        }
        if (target.name().equals("attachments")) {
            limitSize(target.array(), item);
        }
        target.array().add(item);
        String key = target.name().equals("children") ? "items" : target.name();
        if (target.owner().get(key) != target.array()) {
            target.owner().set(key, target.array());
        }
        save();
        return item.deepCopy();
    }

    public static synchronized boolean hasScopes(String... scopes) {
        List<String> granted = new ArrayList<>();
        tenant().path("scopes").forEach(scope -> granted.add(scope.asText()));
        return granted.containsAll(Arrays.asList(scopes));
    }

    private static Target resolve(String path) {
        Target found = new Target(tenant(), null, null, null, null);
        Target collection = null;
        ObjectNode drive = null;
        String[] segments = path.split("/");
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            ObjectNode item = found.item();
            if (segment.isEmpty()) {
                continue;
            }
            if (collection != null) {
                found = find(collection, segment);
                if (found == null) {
                    throw notFound(path);
                }
                if (collection.name().equals("drives")) {
                    drive = found.item();
                }
                collection = null;
            } else if (drive != null && segment.equals("root")) {
                found = new Target(driveRoot(), null, null, null, null);
            } else if (drive != null && (segment.equals("items") || segment.equals("children"))) {
                // A drive keeps all its items in one list; children are those with the parent's id.
                ArrayNode items = drive.get("items") instanceof ArrayNode array ? array : MAPPER.createArrayNode();
                String parentId = segment.equals("children") && !item.path("id").asText().equals("root") ? item.path("id").asText() : null;
                collection = new Target(null, items, segment, drive, parentId);
            } else if (item.get(segment) instanceof ArrayNode array) {
                collection = new Target(null, array, segment, item, null);
            } else if (item.get(segment) instanceof ObjectNode object) {
                found = new Target(object, null, null, null, null);
            } else if (i == segments.length - 1 && !item.has(segment) && item != tenant) {
                // An item has every collection Graph knows of; one the file lacks is empty until a POST fills it.
                collection = new Target(null, MAPPER.createArrayNode(), segment, item, null);
            } else {
                throw notFound(path);
            }
        }
        return collection != null ? collection : found;
    }

    private static Target find(Target collection, String id) {
        if (collection.name().equals("items") && id.equals("root")) {
            return new Target(driveRoot(), null, null, null, null);
        }
        boolean folders = FOLDERS.contains(collection.name());
        for (ObjectNode item : members(collection)) {
            // Graph also finds a mail folder by its well-known name ("inbox").
            if (id.equals(item.path("id").asText()) || folders && id.equalsIgnoreCase(item.path("wellKnownName").asText())) {
                return new Target(item, collection.array(), null, null, null);
            }
        }
        if (!folders) {
            return null;
        }
        // mailFolders/{id} finds any folder of the mailbox, however deep.
        for (ObjectNode item : members(collection)) {
            if (item.get("childFolders") instanceof ArrayNode children) {
                Target found = find(new Target(null, children, "childFolders", item, null), id);
                if (found != null) {
                    return found;
                }
            }
        }
        if (collection.name().equals("mailFolders") && id.equalsIgnoreCase("msgfolderroot")) {
            // The top of the folder tree: its children are the mailbox's folders.
            ObjectNode root = MAPPER.createObjectNode().put("id", id);
            root.set("childFolders", collection.array());
            return new Target(root, null, null, null, null);
        }
        return null;
    }

    private static List<ObjectNode> members(Target collection) {
        List<ObjectNode> members = new ArrayList<>();
        for (JsonNode item : collection.array()) {
            String parentId = item.hasNonNull("parentId") ? item.get("parentId").asText() : null;
            if (!collection.name().equals("children") || Objects.equals(collection.parentId(), parentId)) {
                members.add((ObjectNode) item);
            }
        }
        return members;
    }

    private static ObjectNode driveRoot() {
        return MAPPER.createObjectNode().put("id", "root");
    }

    /** A copy with only the fields of $select (plus id) and the relations of $expand. */
    private static ObjectNode shape(ObjectNode item, String select, String expand) {
        List<String> fields = select == null ? null : Arrays.stream(select.split(",")).map(String::trim).toList();
        ObjectNode result = MAPPER.createObjectNode();
        for (Map.Entry<String, JsonNode> field : item.properties()) {
            String name = field.getKey();
            if (!NAVIGATION.contains(name) && (fields == null || fields.contains(name) || name.equals("id"))) {
                result.set(name, field.getValue().deepCopy());
            }
        }
        // e.g. posts($select=id,changeKey;$top=10) or singleValueExtendedProperties($filter=(Id eq '...')),attachments
        for (String part : splitTopLevel(expand)) {
            int open = part.indexOf('(');
            String name = open < 0 ? part : part.substring(0, open);
            Map<String, String> options = new HashMap<>();
            if (open >= 0) {
                for (String option : part.substring(open + 1, part.lastIndexOf(')')).split(";")) {
                    options.put(option.substring(0, option.indexOf('=')).trim(), option.substring(option.indexOf('=') + 1).trim());
                }
            }
            int top = Integer.parseInt(options.getOrDefault("$top", String.valueOf(Integer.MAX_VALUE)));
            List<String> ids = new ArrayList<>();
            Matcher idMatcher = ID_FILTER.matcher(options.getOrDefault("$filter", ""));
            while (idMatcher.find()) {
                ids.add(idMatcher.group(1));
            }
            ArrayNode expanded = result.putArray(name);
            for (JsonNode related : item.path(name)) {
                boolean idMatches = ids.isEmpty() || ids.stream().anyMatch(id -> id.equalsIgnoreCase(related.path("id").asText()));
                if (expanded.size() < top && idMatches) {
                    expanded.add(shape((ObjectNode) related, options.get("$select"), null));
                }
            }
        }
        return result;
    }

    private static List<String> splitTopLevel(String expand) {
        List<String> parts = new ArrayList<>();
        if (expand == null) {
            return parts;
        }
        int depth = 0;
        int start = 0;
        for (int i = 0; i < expand.length(); i++) {
            char c = expand.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                parts.add(expand.substring(start, i).trim());
                start = i + 1;
            }
        }
        parts.add(expand.substring(start).trim());
        return parts;
    }

    private static boolean matches(ObjectNode item, String filter) {
        if (filter == null) {
            return true;
        }
        Matcher matcher = PROPERTY_FILTER.matcher(filter);
        if (!matcher.matches()) {
            throw error(400, "Unsupported $filter: " + filter);
        }
        for (JsonNode property : item.path("singleValueExtendedProperties")) {
            if (property.path("id").asText().equalsIgnoreCase(matcher.group(1)) && property.path("value").asText().equals(matcher.group(2))) {
                return true;
            }
        }
        return false;
    }

    /** Refuses an attachment that takes the message's attachments over the tenant's maxMessageSize. */
    private static void limitSize(ArrayNode attachments, ObjectNode attachment) {
        // Large attachments come as raw bytes, which Jackson writes as base64 just like contentBytes.
        JsonNode raw = attachment.remove("rawContent");
        if (!attachment.hasNonNull("contentBytes") && raw != null && !raw.isNull()) {
            attachment.set("contentBytes", raw);
        }
        long size = attachment.hasNonNull("contentBytes")
                ? Base64.getDecoder().decode(attachment.get("contentBytes").asText()).length
                : attachment.path("size").asLong();
        attachment.put("size", size);
        long total = size;
        for (JsonNode existing : attachments) {
            total += existing.path("size").asLong();
        }
        if (total > tenant().path("maxMessageSize").asLong(Long.MAX_VALUE)) {
            throw error(ExceptionCode.MESSAGE_SIZE_EXCEEDED, "The message exceeds the maximum supported size");
        }
    }

    private static String param(GateCriteria criteria, String name) {
        Object value = criteria.getParam(name);
        return value == null ? null : value.toString();
    }

    private static ObjectNode tenant() {
        if (tenant == null) {
            String file = System.getProperty("graph.tenant");
            if (file == null) {
                throw CommonException.build("The setting graph.tenant (the tenant file) is not set");
            }
            try {
                tenant = (ObjectNode) MAPPER.readTree(new File(file));
            } catch (IOException e) {
                throw CommonException.build(e);
            }
        }
        return tenant;
    }

    private static void save() {
        try {
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(new File(System.getProperty("graph.tenant")), tenant);
        } catch (IOException e) {
            throw CommonException.build(e);
        }
    }

    private static CommonException notFound(String path) {
        return error(404, "Resource not found: " + path);
    }

    private static CommonException error(int id, String message) {
        return CommonException.newBuilder().setId(id).setMessage(message).build();
    }
}
