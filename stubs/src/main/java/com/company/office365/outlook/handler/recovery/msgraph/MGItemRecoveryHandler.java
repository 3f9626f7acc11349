// Stand-in for the Outlook module's common MS Graph item recovery: the stored item is created again in the target folder.
package com.company.office365.outlook.handler.recovery.msgraph;

import com.company.core.dao.model.PointRow;
import com.company.core.data.BodyFormat;
import com.company.core.data.DetailedInfo;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.VoidHandler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.core.worker.concurrent.ConcurrentHandler;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.Office365Gate;
import com.company.office365.outlook.gate.model.item.Folder;
import com.company.office365.outlook.util.EwsUtil;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.features.itemrestore.data.OverwriteBehaviour;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.row.AbstractRow;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.function.Function;

// Handled on the producer's thread (which binds the session), executed by a worker. The item is
// read as plain JSON, so one flow serves messages, contacts and events.
abstract class MGItemRecoveryHandler<R extends AbstractRow> extends VoidHandler<OutlookSessionFactory<?, ?>> implements ConcurrentHandler {

    protected final String targetMailboxId;
    protected final R row;
    private final FolderRow sourceParentFolderRow;
    private final Folder targetParentFolder;
    private final String collection;
    private final BlobPrefix prefix;
    private final String nameField;
    private final Function<OutlookSessionFactory<?, ?>, DetailedInfo> counter;
    protected PointRow pointRow;

    MGItemRecoveryHandler(String targetMailboxId, FolderRow sourceParentFolderRow, Folder targetParentFolder, R row, String collection,
                          BlobPrefix prefix, String nameField, Function<OutlookSessionFactory<?, ?>, DetailedInfo> counter) {
        this.targetMailboxId = targetMailboxId;
        this.sourceParentFolderRow = sourceParentFolderRow;
        this.targetParentFolder = targetParentFolder;
        this.row = row;
        this.collection = collection;
        this.prefix = prefix;
        this.nameField = nameField;
        this.counter = counter;
    }

    protected void restoreAttachments(String itemUri) {
    }

    @Override
    public void executeConcurrentProcess() {
        pointRow = getSessionFactory().getDaoFactory().getPointDao().get(row.getPointId());
        ObjectNode item = getSessionFactory().getDaoFactory().getFileDao().read(row, pointRow, ObjectNode.class,
                SessionUtil.isV3(getSessionFactory(), pointRow), prefix);
        if (item == null) {
            throw CommonException.build("No stored item for \"%s\"", row.toVid());
        }
        // A folder not recovered in this run is found or created by name under the mailbox root.
        Folder folder = targetParentFolder != null ? targetParentFolder : OutlookUtil.getOrCreateTargetMailFolder(getSessionFactory(),
                targetMailboxId, getSessionFactory().getDetailedMailFolders(), "MsgFolderRoot", List.of(sourceParentFolderRow.getDisplayName()));
        String itemsUri = String.join("/", "users", targetMailboxId, "mailFolders", folder.getId(), collection);
        String originalId = EwsUtil.convertToMsGraphFormat(row.getExternalId());
        Office365Gate<ObjectNode> itemGate = getSessionFactory().getGateFactory().getItemGate();

        boolean renamed = false;
        ObjectNode existing = findByOriginalId(itemGate, itemsUri, originalId);
        if (existing != null) {
            OverwriteBehaviour behaviour = OverwriteBehaviour.valueOf(ProtobufUtil.getRecoveryOverwriteBehavior(getSessionFactory()));
            if (behaviour == OverwriteBehaviour.SKIP) {
                getSessionFactory().info("Skip existing item \"{}\"", row.toVid());
                return;
            }
            renamed = behaviour == OverwriteBehaviour.RENAME || !delete(itemGate, String.join("/", itemsUri, existing.path("id").asText(), "permanentDelete"));
            if (renamed) {
                item.put(nameField, Office365Util.rename(item.path(nameField).asText(""), 255));
            }
        }
        // The target gives its own id and folder; attachments follow on their own.
        item.remove(List.of("id", "@odata.etag", "changeKey", "parentFolderId", "attachments", "singleValueExtendedProperties"));
        // A renamed copy carries no original id, so a later run does not take it for the original.
        if (!renamed) {
            item.putArray("singleValueExtendedProperties").addObject()
                    .put("id", OutlookUtil.getOriginalExternalIdPropertyId())
                    .put("value", originalId);
        }
        ObjectNode created = itemGate.create(Office365Util.createCriteriaV1(itemsUri).setBody(item, BodyFormat.OBJECT));
        counter.apply(getSessionFactory()).getProcessedCount().incrementAndGet();
        getSessionFactory().info("Recovered \"{}\" to folder \"{}\"", item.path(nameField).asText(), folder.getDisplayName());
        restoreAttachments(String.join("/", itemsUri, created.path("id").asText()));
        RepositoryUtil.deletedPreparedBlobs(getSessionFactory(), List.of(row), prefix);
    }

    private ObjectNode findByOriginalId(Office365Gate<ObjectNode> itemGate, String itemsUri, String originalId) {
        String filter = String.format("singleValueExtendedProperties/Any(ep: ep/id eq '%s' and ep/value eq '%s')",
                OutlookUtil.getOriginalExternalIdPropertyId(), originalId);
        IteratorGate<ObjectNode> iterator = itemGate.bind(Office365Util.createCriteriaV1(itemsUri).setParam("$filter", filter));
        List<ObjectNode> items = iterator.hasNext() ? iterator.next() : List.of();
        return items.isEmpty() ? null : items.get(0);
    }

    // False when the existing item could not be removed; the copy is renamed then.
    private boolean delete(Office365Gate<ObjectNode> itemGate, String deleteUri) {
        try {
            itemGate.create(Office365Util.createCriteriaV1(deleteUri));
            getSessionFactory().info("Removed existing item of \"{}\"", row.toVid());
            return true;
        } catch (CommonException e) {
            getSessionFactory().warn("Unable to remove existing item of \"{}\", go to rename: {}", row.toVid(), e.getMessage());
            return false;
        }
    }
}
