/*
 * Restores deleted Microsoft 365 group posts into one folder of a target mailbox through Microsoft
 * Graph. restorePostRecursive pages through the post rows, prepares their blobs when the
 * repository is a stream, and queues one handler per post. Each queued handler loads its recovery
 * point in executeConcurrentProcess and then calls restoreData. restoreData looks for an earlier
 * restored copy, applies the overwrite behaviour, builds a Message from the stored blob, creates
 * it, and restores the attachments. checkBehavior sets the renamed flag and the subject, and
 * preparePostMessageItem reads both later, so the two must run in that order.
 */
package com.company.office365.groups.handler.recovery.msgraph;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.Handler;
import com.company.core.handler.VoidHandler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.core.worker.concurrent.ConcurrentHandler;
import com.company.office365.groups.dao.model.PostAttachmentRow;
import com.company.office365.groups.dao.model.PostRow;
import com.company.office365.groups.data.GroupsSessionFactory;
import com.company.office365.groups.gate.model.Post;
import com.company.office365.groups.util.GroupsUtil;
import com.company.office365.outlook.gate.model.item.Body;
import com.company.office365.outlook.gate.model.item.BodyType;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.EmailAddress;
import com.company.office365.outlook.gate.model.item.Folder;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.gate.model.item.extendedproperty.ExtendedProperty;
import com.company.office365.outlook.handler.recovery.msgraph.MGAttachmentRecoveryHandler;
import com.company.office365.outlook.util.EwsUtil;
import com.company.office365.outlook.util.MSGraphUtil;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.features.itemrestore.data.OverwriteBehaviour;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.CommonUtils;
import com.company.product.util.Constants;
import com.company.product.util.QueueUtils;
import com.nakivo.nbr.controller.data.ExtendedInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;

import org.joda.time.DateTime;

public class MGPostRecoveryHandler extends VoidHandler<GroupsSessionFactory<?, ?>> implements ConcurrentHandler {

    /**
     * Message type given to posts read from old-format backups, which are stored as Post objects
     * rather than Message objects.
     */
    private static final String LEGACY_POST_AS_NOTE_CLASS = "IPM.Note";
    private final String targetMailboxId;
    private final PostRow sourcePostRow;
    private final Folder targetParentFolder;
    /**
     * Set in executeConcurrentProcess before restoreData runs. The blob reads and the
     * backup-format checks all depend on it being non-null.
     */
    private PointRow pointRow;
    /**
     * Set only by the RENAME branch of checkBehavior, and read when the extended properties are
     * built.
     */
    private boolean renamed = false;

    public MGPostRecoveryHandler(final String targetMailboxId, PostRow postRow, Folder targetParentFolder) {
        this.targetMailboxId = targetMailboxId;
        this.sourcePostRow = postRow;
        this.targetParentFolder = targetParentFolder;
    }

    @Override
    public void executeConcurrentProcess() {
        // The point is looked up by id alone. If no row comes back, an exception is thrown before
        // any restore work starts.
        PointRow searchRow = new PointRow();
        searchRow.setId(sourcePostRow.getPointId());
        pointRow = getSessionFactory().getDaoFactory().getPointDao().get(searchRow);

        if (Objects.isNull(pointRow)) {
            throw CommonException.build("RecoveryPoint not received \"%s\".", sourcePostRow.getPointId());
        }

        // The prepared post blob is dropped also when restoreData throws.
        try {
            restoreData();
        } finally {
            RepositoryUtil.deletedPreparedBlobs(getSessionFactory(), Collections.singletonList(sourcePostRow), BlobPrefix.OFFICE365_POST);
        }
    }

    /**
     * Pages through the post rows that match the status condition and the given point ids. It
     * creates one handler per row and offers each handler to the queue.
     */
    public static void restorePostRecursive(GroupsSessionFactory<?, ?> sessionFactory,
                                            String targetMailboxId,
                                            PointRow pointRow,
                                            List<String> pointIds,
                                            Folder postsTargetRoot,
                                            BlockingQueue<ConcurrentHandler> queue) {

        // The filter combines the status condition with the list of point ids. Every page below is
        // fetched with this same filter.
        PostRow filter = new PostRow();
        filter.setColumnValue(PostRow.STATUS, Condition.create(Status.DELETE));
        filter.setColumnValue(PostRow.POINT_ID, pointIds);

        // Stream repositories fetch pages of 100 rows, and all other repositories fetch pages of
        // 500.
        int limit = ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(sessionFactory) ? 100 : 500;
        DaoCriteria.Builder criteria = DaoCriteria.newBuilder().setOffset(0).setLimit(limit);

        List<PostRow> posts;
        int postsCount = 0;
        do {
            posts = sessionFactory.getDaoFactory().getPostDao().getRecursive(filter, criteria);
            // The offset is advanced right after the fetch. With a limit of 100, the pages start
            // at offsets 0, 100, 200 and so on.
            criteria.setOffset(criteria.getOffset().longValue() + criteria.getLimit().longValue());

            // Blobs are prepared one page at a time. Each post's blob is deleted later, in the
            // finally block of that post's own handler.
            if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(sessionFactory)) {
                RepositoryUtil.prepareBlobsForRows(sessionFactory, posts, pointRow, BlobPrefix.OFFICE365_POST);
            }

            for (PostRow post : posts) {
                MGPostRecoveryHandler postRestore = new MGPostRecoveryHandler(targetMailboxId, post, postsTargetRoot);
                // Each handler goes through Handler.handle with this session factory before it is
                // queued. The restore itself runs later, in executeConcurrentProcess.
                Handler.handle(postRestore, sessionFactory);
                QueueUtils.offer(postRestore, queue);
            }

            postsCount += posts.size();
        } while (!posts.isEmpty());

        sessionFactory.info("Run recovery for {} posts", postsCount);
    }

    private void restoreData() {
        getSessionFactory().info("Original item: id=\"{}\", subject=\"{}\"",
                sourcePostRow.getExternalId(),
                sourcePostRow.getSubject());

        // Builds a path such as users/<mailbox>/mailFolders/<folder>/messages. The same path is
        // used for the lookup, the delete and the create.
        final String postsUri = String.join("/", "users", targetMailboxId, "mailFolders", targetParentFolder.getId(), "messages");
        Message postRecoveryMessage = findPostRecoveryMessageByOriginalExternalIdProperty(postsUri, targetParentFolder.getId());
        // checkBehavior returns true only for SKIP when a copy already exists. It must run before
        // the message is built, because RENAME changes the subject of sourcePostRow.
        if (checkBehavior(postsUri, postRecoveryMessage)) {
            return;
        }

        // preparePostMessageItem receives sourcePostRow itself, so a subject changed by RENAME is
        // carried into the new message.
        Message messageRestoreItem = preparePostMessageItem(sourcePostRow);
        Body bodyToSendAsAttachment = null;
        // The threshold is 4 * 1024 * 1024 = 4,194,304 bytes, and null content counts as empty. A
        // 5 MB body is replaced by a short text note, and the original body is uploaded as an
        // attachment once the message exists.
        if (Objects.nonNull(messageRestoreItem.getBody()) && CommonUtils.valueOrEmpty(messageRestoreItem.getBody().getContent()).getBytes().length > 4 * 1024 * 1024) {
            bodyToSendAsAttachment = messageRestoreItem.getBody();
            Body body = new Body();
            body.setContent("Due to technical limitations the text was saved into an attachment.");
            body.setContentType(BodyType.TEXT);
            messageRestoreItem.setBody(body);
        }

        // The create call uses a read timeout of one minute.
        GateCriteria uploadCriteria = Office365Util.createCriteriaV1(postsUri)
                .setReadTimeout((int) Constants.MILLIS_IN_MINUTE)
                .setBody(messageRestoreItem, BodyFormat.OBJECT);

        // The response carries the id of the new message. Both the body-attachment URL and the
        // attachments URL are built from that id.
        Message responseMessage = getSessionFactory().getGateFactory().getMessageGate().create(uploadCriteria);

        // The processed count goes up once the message is created, before any attachment is
        // restored.
        getSessionFactory().getDetailedMessages().getProcessedCount().incrementAndGet();
        getSessionFactory().info("Successfully saved post/email \"{}\" to folder \"{}\"",
                responseMessage.getId(), targetParentFolder.getId());

        // Forms the message URL, that is, postsUri followed by /<new message id>.
        String requestUrl = String.join("/", postsUri, responseMessage.getId());
        if (bodyToSendAsAttachment != null) {
            MSGraphUtil.recoverBodyContentAsAttachment(getSessionFactory(), requestUrl, bodyToSendAsAttachment);
        }

        String attachmentsRequestUrl = String.join("/", requestUrl, "attachments");
        restoreAttachment(attachmentsRequestUrl);
    }

    /**
     * Returns true only when an existing copy is found and the behaviour is SKIP. OVERWRITE
     * deletes the copy through a permanentDelete call and returns false. If that delete throws,
     * control falls through into RENAME. RENAME gives sourcePostRow a new subject of at most 255
     * characters and sets renamed. When no copy exists, or for any other behaviour, the method
     * returns false and nothing changes.
     */
    private boolean checkBehavior(String postsUri, Message postRecoveryMessage) {
        if (Objects.nonNull(postRecoveryMessage)) {
            getSessionFactory().info("Destination post recovery email exists!");

            OverwriteBehaviour overwriteBehaviour = OverwriteBehaviour.valueOf(ProtobufUtil.getRecoveryOverwriteBehavior(getSessionFactory()));
            switch (overwriteBehaviour) {
                case SKIP: {
                    getSessionFactory().info("Skip post!");
                    return true;
                }
                case OVERWRITE: {
                    try {
                        getSessionFactory().info("Remove post recovery email!");
                        // The permanentDelete request is sent through the gate's create call, with
                        // a one-minute read timeout.
                        GateCriteria deleteCriteria = Office365Util.createCriteriaV1(String.join("/", postsUri, postRecoveryMessage.getId(), "permanentDelete"))
                                .setReadTimeout((int) Constants.MILLIS_IN_MINUTE);

                        getSessionFactory().getGateFactory().getMessageGate().create(deleteCriteria);
                        return false;
                    } catch (Exception e) {
                        CommonException.ignore(e);
                        getSessionFactory().warn("Unable to delete post recovery email, go to rename");
                        //fall to rename behaviour
                    }
                }
                case RENAME: {
                    String newSubject = Office365Util.rename(sourcePostRow.getSubject(), 255);
                    getSessionFactory().info("Rename post \"{}\" => \"{}\"!", sourcePostRow.getSubject(), newSubject);
                    sourcePostRow.setSubject(newSubject);
                    renamed = true;
                }
            }
        } else {
            getSessionFactory().info("Destination post recovery email NOT exists!");
        }
        return false;
    }

    /**
     * Searches the target folder's messages with an OData $filter on the extended property that
     * stores the source external id, converted to Graph id format. Only the first page from the
     * iterator is checked. A match counts only if its parent folder equals destinationFolderId;
     * otherwise the method returns null.
     */
    private Message findPostRecoveryMessageByOriginalExternalIdProperty(final String uri, String destinationFolderId) {
        getSessionFactory().info("Try to find original post recovery email by \"pid\" property: {}", sourcePostRow.getExternalId());
        String filter = String.format("singleValueExtendedProperties/Any(ep: ep/id eq '%s' and ep/value eq '%s')",
                OutlookUtil.getOriginalExternalIdPropertyId(),
                EwsUtil.convertToMsGraphFormat(sourcePostRow.getExternalId())
        );
        GateCriteria criteria = Office365Util.createCriteriaV1(uri).setParam("$filter", filter);
        IteratorGate<Message> iterator = getSessionFactory().getGateFactory().getMessageGate().bind(criteria);
        if (iterator.hasNext()) {
            List<Message> items = iterator.next();
            for (Message item : items) {
                if (Objects.equals(destinationFolderId, item.getParentFolderId())) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Backups in the old Graph format hold Post objects, which readPostInfo converts. Newer
     * backups hold Message objects, which readMessageInfo reads. Both results then get a
     * guaranteed body and a list of extended properties.
     */
    private Message preparePostMessageItem(PostRow postRow) {
        Message messageRestoreItem;
        if (GroupsUtil.isOldMsGraphVersionGroupBackup(pointRow)) {
            messageRestoreItem = readPostInfo(postRow);
        } else {
            messageRestoreItem = readMessageInfo(postRow);
        }

        correctBody(messageRestoreItem);
        List<ExtendedProperty> singleValueExtendedProperties = new ArrayList<>();
        // A null draft flag counts as not a draft, so both of these properties are added in that
        // case.
        if (!Boolean.TRUE.equals(messageRestoreItem.getDraft())) {
            getSessionFactory().info("Set pid tag properties to message!");
            singleValueExtendedProperties.add(new ExtendedProperty(OutlookUtil.pidTag(3591), 1));
            singleValueExtendedProperties.add(new ExtendedProperty(OutlookUtil.pidTag(57, "SystemTime"), new DateTime(sourcePostRow.getCreated().getTime())));
        }
        // This property is added for every post, whether it is a draft or not.
        singleValueExtendedProperties.add(new ExtendedProperty(OutlookUtil.pidTag(3590, "SystemTime"), new DateTime(sourcePostRow.getReceived().getTime())));

        // Only a copy that was not renamed is marked with the original external id. A renamed copy
        // is therefore never matched by findPostRecoveryMessageByOriginalExternalIdProperty on a
        // later run.
        if (!renamed) {
            singleValueExtendedProperties.add(new ExtendedProperty(OutlookUtil.getOriginalExternalIdPropertyId(), EwsUtil.convertToMsGraphFormat(sourcePostRow.getExternalId())));
        } else {
            singleValueExtendedProperties.removeIf(property -> Objects.equals(OutlookUtil.getOriginalExternalIdPropertyId(), property.getId()));
        }

        if (singleValueExtendedProperties.isEmpty()) {
            singleValueExtendedProperties = null;
        }

        messageRestoreItem.setSingleValueExtendedProperties(singleValueExtendedProperties);
        return messageRestoreItem;
    }

    /**
     * Reads the full post row by id, then the Message stored in its blob, using the V3 flag for
     * this point.
     */
    private Message readMessageInfo(PostRow postRow) {
        Message item = getSessionFactory().getDaoFactory().getFileDao().read(
                getSessionFactory().getDaoFactory().getPostDao().get(postRow.getId()),
                pointRow,
                Message.class,
                SessionUtil.isV3(getSessionFactory(), pointRow),
                BlobPrefix.OFFICE365_POST);

        // Event message types are not kept on the restored item.
        if (Objects.equals(item.getType(), "#microsoft.graph.eventMessageRequest") || Objects.equals(item.getType(), "#microsoft.graph.eventMessage")) {
            item.setType(null);
        }

        // The subject, importance and attachment flag come from the database row and replace the
        // values from the blob. This is how a renamed subject reaches the new message.
        item.setSubject(postRow.getSubject());
        item.setImportance(postRow.getImportance());
        item.setHasAttachments(postRow.hasAttachment());

        applySenderFallbackFromPostRow(item);
        clearGraphMessageIdentity(item);
        return item;
    }

    /**
     * Builds a fresh Message from the legacy Post blob and copies across only the fields listed
     * here. The restored item is marked as read, not a draft, and with no read or delivery
     * receipts requested.
     */
    private Message readPostInfo(PostRow postRow) {
        Post sourcePostItem = getSessionFactory().getDaoFactory().getFileDao().read(
                getSessionFactory().getDaoFactory().getPostDao().get(postRow.getId()),
                pointRow,
                Post.class,
                SessionUtil.isV3(getSessionFactory(), pointRow),
                BlobPrefix.OFFICE365_POST);

        Message messageRestoreItem = new Message();
        messageRestoreItem.setType(LEGACY_POST_AS_NOTE_CLASS);
        messageRestoreItem.setBody(sourcePostItem.getBody());
        messageRestoreItem.setImportance(sourcePostItem.getImportance());
        messageRestoreItem.setCategories(sourcePostItem.getCategories());
        // The blob's attachment flag is preferred. The row's flag is used only when the blob has
        // none.
        messageRestoreItem.setHasAttachments(sourcePostItem.getHasAttachments() != null
                ? sourcePostItem.getHasAttachments()
                : postRow.hasAttachment());
        // Empty recipient lists are stored as null, and non-empty ones as copies.
        messageRestoreItem.setToRecipients(emptyOrNewList(sourcePostItem.getToRecipients()));
        messageRestoreItem.setCcRecipients(emptyOrNewList(sourcePostItem.getCcRecipients()));
        messageRestoreItem.setBccRecipients(emptyOrNewList(sourcePostItem.getBccRecipients()));
        messageRestoreItem.setFrom(sourcePostItem.getFrom());
        messageRestoreItem.setSender(sourcePostItem.getSender());
        messageRestoreItem.setRead(Boolean.TRUE);
        messageRestoreItem.setDraft(Boolean.FALSE);
        messageRestoreItem.setReadReceiptRequested(Boolean.FALSE);
        messageRestoreItem.setDeliveryReceiptRequested(Boolean.FALSE);
        messageRestoreItem.setSubject(postRow.getSubject());

        // Both conversion paths finish with the same sender fallback and the same clearing of
        // server-assigned fields.
        applySenderFallbackFromPostRow(messageRestoreItem);
        clearGraphMessageIdentity(messageRestoreItem);
        return messageRestoreItem;
    }

    /**
     * Fills a missing {@code from}/{@code sender} with the sender stored on the source {@link PostRow}.
     */
    private void applySenderFallbackFromPostRow(Message messageRestoreItem) {
        // Nothing happens when the row has no sender address (null counts as empty), or when both
        // fields are already set.
        if (CommonUtils.valueOrEmpty(sourcePostRow.getSenderAddress()).isEmpty()) {
            return;
        }
        if (messageRestoreItem.getFrom() != null && messageRestoreItem.getSender() != null) {
            return;
        }
        EmailAddress emailAddress = new EmailAddress();
        emailAddress.setAddress(sourcePostRow.getSenderAddress());
        emailAddress.setName(sourcePostRow.getSenderName());
        Contact contact = new Contact();
        contact.setEmailAddress(emailAddress);
        // The same Contact instance fills whichever of from and sender is missing.
        if (messageRestoreItem.getFrom() == null) {
            messageRestoreItem.setFrom(contact);
        }
        if (messageRestoreItem.getSender() == null) {
            messageRestoreItem.setSender(contact);
        }
    }

    /**
     * Returns null for both null and empty input, and otherwise a new ArrayList with the same
     * contacts.
     */
    private static List<Contact> emptyOrNewList(List<Contact> recipients) {
        if (recipients == null || recipients.isEmpty()) {
            return null;
        }
        return new ArrayList<>(recipients);
    }

    /**
     * Clears ids, timestamps and other server-assigned fields so they are not sent when the message is created.
     */
    private void clearGraphMessageIdentity(Message messageRestoreItem) {
        messageRestoreItem.setLastModifiedDateTime(null);
        messageRestoreItem.setInternetMessageId(null);
        messageRestoreItem.setReceivedDateTime(null);
        messageRestoreItem.setCreatedDateTime(null);
        messageRestoreItem.setConversationId(null);
        messageRestoreItem.setParentFolderId(null);
        messageRestoreItem.setSentDateTime(null);
        messageRestoreItem.setBodyPreview(null);
        messageRestoreItem.setUniqueBody(null);
        messageRestoreItem.setChangeKey(null);
        messageRestoreItem.setInReplyTo(null);
        messageRestoreItem.setWebLink(null);
        messageRestoreItem.seteTag(null);
        messageRestoreItem.setId(null);
        messageRestoreItem.setImmutableId(null);
        // Attachments are cleared here because restoreAttachment uploads them separately, after
        // the message has been created.
        messageRestoreItem.setAttachments(null);
    }

    /**
     * A missing body becomes an empty text body, so the created message always has one.
     */
    private void correctBody(Message messageRestoreItem) {
        Body body = messageRestoreItem.getBody();
        if (Objects.isNull(body)) {
            body = new Body();
            body.setContentType(BodyType.TEXT);
            body.setContent("");
        }
        messageRestoreItem.setBody(body);
    }

    /**
     * Restores attachments from largest to smallest, a missing size counting as 0. Their prepared
     * blobs are deleted when the loop ends, also on a failure.
     */
    private void restoreAttachment(String requestUrl) {
        PostAttachmentRow attachmentFilter = new PostAttachmentRow();
        // Selects the attachment rows that belong to this post by its row id.
        attachmentFilter.setPostId(sourcePostRow.getId());

        List<PostAttachmentRow> rows = getSessionFactory().getDaoFactory().getPostAttachmentDao().getRows(attachmentFilter);
        rows.sort(Comparator.comparingLong((PostAttachmentRow row) -> CommonUtils.valueOrDefault(row.getSize(), 0L)).reversed());
        getSessionFactory().info("Message has {} attachment items!", rows.size());
        if (rows.isEmpty()) {
            return;
        }

        // The blob prefix follows the backup format of the point. The same prefix is used to
        // prepare, read and delete the blobs.
        BlobPrefix fileBlobPrefix = GroupsUtil.isOldMsGraphVersionGroupBackup(this.pointRow)
                ? BlobPrefix.OFFICE365_POST_ATTACHMENT
                : BlobPrefix.OFFICE365_POST_ATTACHMENT_CONTENT;
        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
            RepositoryUtil.prepareBlobsForRows(getSessionFactory(), rows, pointRow, fileBlobPrefix);
        }
        try {
            for (PostAttachmentRow sourceRow : rows) {
                // A non-reference attachment with a null or non-positive size is skipped and
                // reported as error390. For example, a file attachment with a null size counts as
                // 0 and is skipped, while a reference attachment is restored whatever its size.
                if (!Objects.equals(sourceRow.getType(), "#microsoft.graph.referenceAttachment")
                        && CommonUtils.valueOrDefault(sourceRow.getSize(), 0L) <= 0L) {

                    getSessionFactory().warn("Skip {} attachment with empty content. Name=\"{}\", id={}, size={}",
                            sourceRow.getType(), sourceRow.getName(), sourceRow.getId(), sourceRow.getSize());

                    getSessionFactory().addWarning(NotificationService.ID.error390, new ExtendedInfo()
                            .setLocation(requestUrl)
                            .setInternalId(sourceRow.getId())
                            .setDateTime(DateTime.now())
                            .setSourceObject(sourcePostRow.getSubject())
                            .setSystemErrorCode(NotificationService.ID.error390.name())
                            .setErrorDescription("Impossible to recovery attachment: with empty content")
                    );
                    continue;
                }

                try {
                    handleChild(new MGAttachmentRecoveryHandler(requestUrl, pointRow, fileBlobPrefix, sourceRow));
                } catch (CommonException e) {
                    // Only an oversized message is tolerated, and in that case the attachment is
                    // skipped with a warning. Any other failure propagates and ends this post.
                    if (!Objects.equals(e.getCode(), ExceptionCode.MESSAGE_SIZE_EXCEEDED)) {
                        throw e;
                    }

                    getSessionFactory().warn("Skip {} attachment: " +
                                    "message exceeds the maximum supported size. Name=\"{}\", id={}, size={}",
                            sourceRow.getType(), sourceRow.getName(), sourceRow.getId(), sourceRow.getSize());

                    getSessionFactory().addWarning(NotificationService.ID.error3901, new ExtendedInfo()
                            .setLocation(requestUrl)
                            .setInternalId(sourceRow.getId())
                            .setDateTime(DateTime.now())
                            .setSourceObject(sourcePostRow.getSubject())
                            .setSystemErrorCode(NotificationService.ID.error3901.name())
                            .setErrorDescription("Impossible to recovery attachment: message exceeds the maximum supported size")
                    );

                    continue;
                }

                // The count goes up only for attachments that were restored, not for skipped ones.
                getSessionFactory().getDetailedMessageAttachments().getProcessedCount().incrementAndGet();
            }
        } finally {
            RepositoryUtil.deletedPreparedBlobs(getSessionFactory(), rows, fileBlobPrefix);
        }
    }

}
