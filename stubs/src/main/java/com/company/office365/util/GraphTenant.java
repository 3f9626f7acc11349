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
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// An array-valued key is a collection, an object-valued key a single resource, so paths read collection/id/...
// A drive keeps all its items in one list; "children" selects them by parentId.
public final class GraphTenant {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    // Relations Graph leaves out of an item unless $expand names them.
    private static final Set<String> NAVIGATION = Set.of("owners", "members", "conversations", "threads", "posts", "attachments",
            "singleValueExtendedProperties", "mailFolders", "childFolders", "messages", "contacts", "events", "items");
    private static final Pattern PROPERTY_FILTER = Pattern.compile(
            "singleValueExtendedProperties/Any\\(ep: ep/id eq '(.*?)' and ep/value eq '(.*)'\\)");
    private static final Pattern ID_FILTER = Pattern.compile("(?i)\\bid eq '([^']*)'");

    private static ObjectNode tenant;
    private static File tenantFile;
    private static long tenantModified;
    private static long tenantLength;

    // An item (array: the list that holds it) or a collection (item null: array is owner's list "name").
    private record Target(ObjectNode item, ArrayNode array, String name, ObjectNode owner, String parentId) {
        List<ObjectNode> members() {
            return array.valueStream().filter(node -> !name.equals("children") || Objects.equals(parentId, node.path("parentId").textValue()))
                    .map(ObjectNode.class::cast).toList();
        }
    }

    public static synchronized ObjectNode get(GateCriteria criteria) {
        return shape(resolve(criteria.getPath(), false).item(), param(criteria, "$select"), param(criteria, "$expand"));
    }

    // The whole collection; the gate pages through it by $top.
    public static synchronized ArrayNode list(GateCriteria criteria) {
        ArrayNode result = MAPPER.createArrayNode();
        resolve(criteria.getPath(), true).members().stream().filter(item -> matches(item, param(criteria, "$filter")))
                .forEach(item -> result.add(shape(item, param(criteria, "$select"), param(criteria, "$expand"))));
        return result;
    }

    // POST: adds the body to the collection with a new id, or removes the item of ".../permanentDelete".
    public static synchronized JsonNode create(String path, JsonNode body) {
        if (path.endsWith("/permanentDelete")) {
            Target target = resolve(path.substring(0, path.lastIndexOf('/')), false);
            target.array().removeIf(node -> node == target.item());
            save();
            return null;
        }
        Target target = resolve(path, true);
        ObjectNode item = body instanceof ObjectNode object ? object.deepCopy() : MAPPER.createObjectNode();
        item.put("id", UUID.randomUUID().toString());
        switch (target.name()) {
            case "children" -> item.put("parentId", target.parentId());
            case "messages", "childFolders", "contacts" -> item.put("parentFolderId", target.owner().path("id").asText());
            case "attachments" -> limitSize(target.owner(), target.array(), item);
            default -> { }
        }
        target.array().add(item);
        // A collection the file lacked is kept from its first item on.
        target.owner().set(target.name().equals("children") ? "items" : target.name(), target.array());
        save();
        return item.deepCopy();
    }

    public static synchronized boolean hasScopes(String... scopes) {
        return tenant().path("scopes").valueStream().map(JsonNode::asText).toList().containsAll(List.of(scopes));
    }

    private static Target resolve(String path, boolean collection) {
        Target found = new Target(tenant(), null, null, null, null);
        Target list = null;
        ObjectNode drive = null;
        String[] segments = path.split("/");
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            ObjectNode item = found.item();
            if (list != null) {
                found = find(list, segment);
                if (found == null) {
                    throw error(404, "Resource not found: " + path);
                }
                drive = list.name().equals("drives") ? found.item() : drive;
                list = null;
            } else if (drive != null && segment.equals("root")) {
                found = new Target(MAPPER.createObjectNode().put("id", "root"), null, null, null, null);
            } else if (drive != null && (segment.equals("items") || segment.equals("children"))) {
                ArrayNode items = drive.get("items") instanceof ArrayNode array ? array : MAPPER.createArrayNode();
                String id = item.path("id").asText();
                list = new Target(null, items, segment, drive, segment.equals("children") && !id.equals("root") ? id : null);
            } else if (item.get(segment) instanceof ArrayNode array) {
                list = new Target(null, array, segment, item, null);
            } else if (item.get(segment) instanceof ObjectNode object) {
                found = new Target(object, null, null, null, null);
            } else if (i == segments.length - 1 && item != tenant && !item.has(segment)) {
                // An item has every collection Graph knows of; one the file lacks is empty.
                list = new Target(null, MAPPER.createArrayNode(), segment, item, null);
            } else {
                throw error(404, "Resource not found: " + path);
            }
        }
        Target target = list != null ? list : found;
        if (collection != (target.item() == null)) {
            throw error(404, "Resource not found: " + path);
        }
        return target;
    }

    // mailFolders/{id} finds any folder of the mailbox, however deep; "msgfolderroot" is the top of the tree.
    private static Target find(Target list, String id) {
        boolean folders = list.name().equals("mailFolders") || list.name().equals("childFolders");
        for (ObjectNode item : list.members()) {
            Target found = id.equals(item.path("id").asText()) ? new Target(item, list.array(), null, null, null)
                    : folders && item.get("childFolders") instanceof ArrayNode children ? find(new Target(null, children, "childFolders", item, null), id) : null;
            if (found != null) {
                return found;
            }
        }
        if (!list.name().equals("mailFolders") || !id.equalsIgnoreCase("msgfolderroot")) {
            return null;
        }
        ObjectNode root = MAPPER.createObjectNode().put("id", id);
        root.set("childFolders", list.array());
        return new Target(root, null, null, null, null);
    }

    // A copy with the fields of $select (plus id) and the relations of $expand,
    // e.g. posts($select=id,changeKey;$top=10) or singleValueExtendedProperties($filter=(Id eq '...')),attachments.
    private static ObjectNode shape(ObjectNode item, String select, String expand) {
        List<String> fields = select == null ? null : List.of(select.replace(" ", "").split(","));
        ObjectNode result = MAPPER.createObjectNode();
        item.properties().stream().filter(field -> !NAVIGATION.contains(field.getKey())
                        && (fields == null || fields.contains(field.getKey()) || field.getKey().equals("id")))
                .forEach(field -> result.set(field.getKey(), field.getValue().deepCopy()));
        // Split at the commas outside parentheses.
        for (String part : expand == null ? new String[0] : expand.split(",(?![^(]*\\))")) {
            String name = part.replaceAll("\\(.*", "").trim();
            String top = option(part, "top");
            List<String> ids = ID_FILTER.matcher(part).results().map(match -> match.group(1).toLowerCase()).toList();
            ArrayNode expanded = result.putArray(name);
            item.path(name).valueStream().filter(related -> ids.isEmpty() || ids.contains(related.path("id").asText().toLowerCase()))
                    .limit(top == null ? Long.MAX_VALUE : Long.parseLong(top))
                    .forEach(related -> expanded.add(shape((ObjectNode) related, option(part, "select"), null)));
        }
        return result;
    }

    private static String option(String expandPart, String name) {
        Matcher matcher = Pattern.compile("\\$" + name + "=([^;)]*)").matcher(expandPart);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static boolean matches(ObjectNode item, String filter) {
        if (filter == null) {
            return true;
        }
        Matcher matcher = PROPERTY_FILTER.matcher(filter);
        if (!matcher.matches()) {
            throw error(400, "Unsupported $filter: " + filter);
        }
        return item.path("singleValueExtendedProperties").valueStream().anyMatch(property ->
                property.path("id").asText().equalsIgnoreCase(matcher.group(1)) && property.path("value").asText().equals(matcher.group(2)));
    }

    // Refuses an attachment that takes the message's attachments over the tenant's maxMessageSize.
    private static void limitSize(ObjectNode message, ArrayNode attachments, ObjectNode attachment) {
        long size = attachment.hasNonNull("contentBytes") ? Base64.getDecoder().decode(attachment.get("contentBytes").asText()).length
                : attachment.path("size").asLong();
        attachment.put("size", size);
        // The message's body counts towards its size as well as its attachments.
        if (size + message.at("/body/content").asText().length() + attachments.valueStream().mapToLong(existing -> existing.path("size").asLong()).sum()
                > tenant().path("maxMessageSize").asLong(Long.MAX_VALUE)) {
            throw error(ExceptionCode.MESSAGE_SIZE_EXCEEDED, "The message exceeds the maximum supported size");
        }
    }

    private static String param(GateCriteria criteria, String name) {
        return Objects.toString(criteria.getParam(name), null);
    }

    private static ObjectNode tenant() {
        try {
            File file = new File(Objects.requireNonNull(System.getProperty("graph.tenant"), "graph.tenant is not set"));
            // Read again when another file is named or the file was changed since it was read.
            if (tenant == null || !file.equals(tenantFile) || file.lastModified() != tenantModified || file.length() != tenantLength) {
                tenant = (ObjectNode) MAPPER.readTree(file);
                tenantFile = file;
                tenantModified = file.lastModified();
                tenantLength = file.length();
            }
            return tenant;
        } catch (IOException e) {
            throw CommonException.build(e);
        }
    }

    private static void save() {
        try {
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(tenantFile, tenant);
            tenantModified = tenantFile.lastModified();
            tenantLength = tenantFile.length();
        } catch (IOException e) {
            throw CommonException.build(e);
        }
    }

    private static CommonException error(int id, String message) {
        return CommonException.newBuilder().setId(id).setMessage(message).build();
    }
}
