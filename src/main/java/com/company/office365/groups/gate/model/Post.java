package com.company.office365.groups.gate.model;

import com.company.office365.outlook.gate.model.item.Attachment;
import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.office365.outlook.gate.model.item.Body;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.extendedproperty.ExtendedProperty;
import com.company.product.util.ReflectionUtils;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.sql.Timestamp;
import java.util.List;

/**
 * Post of a conversation thread. Created and last modified times come from the base response.
 * Graph sends attachments and extended properties only when the request expands them.
 */
public class Post extends BaseResponse {

    private static final long serialVersionUID = -4385305466406637203L;

    /**
     * Same pattern as ConversationThread, so the last post's value equals the thread's
     * lastDeliveredDateTime.
     */
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Timestamp receivedDateTime;
    private String conversationId;
    private Boolean hasAttachments;
    private String importance;
    private List<String> categories;
    private Body body;
    private Contact sender;
    private Contact from;
    private List<Contact> newParticipants;
    private List<Contact> toRecipients;
    private List<Contact> ccRecipients;
    private List<Contact> bccRecipients;
    private List<Attachment<?>> attachments;
    private List<ExtendedProperty> singleValueExtendedProperties;

    public Timestamp getReceivedDateTime() {
        return receivedDateTime;
    }

    public void setReceivedDateTime(Timestamp receivedDateTime) {
        this.receivedDateTime = receivedDateTime;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public Boolean getHasAttachments() {
        return hasAttachments;
    }

    public void setHasAttachments(Boolean hasAttachments) {
        this.hasAttachments = hasAttachments;
    }

    public String getImportance() {
        return importance;
    }

    public void setImportance(String importance) {
        this.importance = importance;
    }

    public List<String> getCategories() {
        return categories;
    }

    public void setCategories(List<String> categories) {
        this.categories = categories;
    }

    public Body getBody() {
        return body;
    }

    public void setBody(Body body) {
        this.body = body;
    }

    public Contact getSender() {
        return sender;
    }

    public void setSender(Contact sender) {
        this.sender = sender;
    }

    public Contact getFrom() {
        return from;
    }

    public void setFrom(Contact from) {
        this.from = from;
    }

    public List<Contact> getNewParticipants() {
        return newParticipants;
    }

    public void setNewParticipants(List<Contact> newParticipants) {
        this.newParticipants = newParticipants;
    }

    public List<Contact> getToRecipients() {
        return toRecipients;
    }

    public void setToRecipients(List<Contact> toRecipients) {
        this.toRecipients = toRecipients;
    }

    public List<Contact> getCcRecipients() {
        return ccRecipients;
    }

    public void setCcRecipients(List<Contact> ccRecipients) {
        this.ccRecipients = ccRecipients;
    }

    public List<Contact> getBccRecipients() {
        return bccRecipients;
    }

    public void setBccRecipients(List<Contact> bccRecipients) {
        this.bccRecipients = bccRecipients;
    }

    public List<Attachment<?>> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<Attachment<?>> attachments) {
        this.attachments = attachments;
    }

    public List<ExtendedProperty> getSingleValueExtendedProperties() {
        return singleValueExtendedProperties;
    }

    public void setSingleValueExtendedProperties(List<ExtendedProperty> singleValueExtendedProperties) {
        this.singleValueExtendedProperties = singleValueExtendedProperties;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }

}
