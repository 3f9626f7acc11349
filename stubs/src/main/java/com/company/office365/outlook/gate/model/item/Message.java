// Stand-in for the Outlook module's Graph message model: a mail message as Graph reads and creates it.
package com.company.office365.outlook.gate.model.item;

import com.company.office365.outlook.gate.model.item.extendedproperty.ExtendedProperty;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.Timestamp;
import java.util.List;

// Fields the code only sets still reach the stored message through Jackson.
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class Message extends BaseResponse {

    private static final long serialVersionUID = 1L;

    private String subject;
    private Body body;
    private String importance;
    private List<String> categories;
    private Boolean hasAttachments;
    private List<Contact> toRecipients;
    private List<Contact> ccRecipients;
    private List<Contact> bccRecipients;
    private Contact from;
    private Contact sender;
    @JsonProperty("isRead")
    private Boolean read;
    @JsonProperty("isDraft")
    private Boolean draft;
    @JsonProperty("isReadReceiptRequested")
    private Boolean readReceiptRequested;
    @JsonProperty("isDeliveryReceiptRequested")
    private Boolean deliveryReceiptRequested;
    @JsonProperty("@odata.type")
    private String type;
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Timestamp receivedDateTime;
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Timestamp sentDateTime;
    private String internetMessageId;
    private String conversationId;
    private String parentFolderId;
    private String bodyPreview;
    private Body uniqueBody;
    private String inReplyTo;
    private String webLink;
    @JsonProperty("@odata.etag")
    private String eTag;
    private String immutableId;
    private List<Attachment<?>> attachments;
    private List<ExtendedProperty> singleValueExtendedProperties;

    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }
    public Body getBody() { return body; }
    public void setBody(Body body) { this.body = body; }
    public String getImportance() { return importance; }
    public void setImportance(String importance) { this.importance = importance; }
    public void setCategories(List<String> categories) { this.categories = categories; }
    public Boolean getHasAttachments() { return hasAttachments; }
    public void setHasAttachments(Boolean hasAttachments) { this.hasAttachments = hasAttachments; }
    public void setToRecipients(List<Contact> toRecipients) { this.toRecipients = toRecipients; }
    public void setCcRecipients(List<Contact> ccRecipients) { this.ccRecipients = ccRecipients; }
    public void setBccRecipients(List<Contact> bccRecipients) { this.bccRecipients = bccRecipients; }
    public Contact getFrom() { return from; }
    public void setFrom(Contact from) { this.from = from; }
    public Contact getSender() { return sender; }
    public void setSender(Contact sender) { this.sender = sender; }
    public void setRead(Boolean read) { this.read = read; }
    public Boolean getDraft() { return draft; }
    public void setDraft(Boolean draft) { this.draft = draft; }
    public void setReadReceiptRequested(Boolean readReceiptRequested) { this.readReceiptRequested = readReceiptRequested; }
    public void setDeliveryReceiptRequested(Boolean deliveryReceiptRequested) { this.deliveryReceiptRequested = deliveryReceiptRequested; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public Timestamp getReceivedDateTime() { return receivedDateTime; }
    public void setReceivedDateTime(Timestamp receivedDateTime) { this.receivedDateTime = receivedDateTime; }
    public void setSentDateTime(Timestamp sentDateTime) { this.sentDateTime = sentDateTime; }
    public void setInternetMessageId(String internetMessageId) { this.internetMessageId = internetMessageId; }
    public void setConversationId(String conversationId) { this.conversationId = conversationId; }
    public String getParentFolderId() { return parentFolderId; }
    public void setParentFolderId(String parentFolderId) { this.parentFolderId = parentFolderId; }
    public void setBodyPreview(String bodyPreview) { this.bodyPreview = bodyPreview; }
    public void setUniqueBody(Body uniqueBody) { this.uniqueBody = uniqueBody; }
    public void setInReplyTo(String inReplyTo) { this.inReplyTo = inReplyTo; }
    public void setWebLink(String webLink) { this.webLink = webLink; }
    public void seteTag(String eTag) { this.eTag = eTag; }
    public void setImmutableId(String immutableId) { this.immutableId = immutableId; }
    public List<Attachment<?>> getAttachments() { return attachments; }
    public void setAttachments(List<Attachment<?>> attachments) { this.attachments = attachments; }
    public void setSingleValueExtendedProperties(List<ExtendedProperty> singleValueExtendedProperties) { this.singleValueExtendedProperties = singleValueExtendedProperties; }
}
