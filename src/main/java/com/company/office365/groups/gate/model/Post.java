/*
 * Exposes one group post read-only, with getters and no setters. Its timestamp is parsed with a
 * fixed pattern that carries no zone or fraction. Its recipient, category and attachment lists
 * stay null, not empty, when the response leaves them out, so callers must check them before
 * iterating.
 */
package com.company.office365.groups.gate.model;

import com.company.office365.outlook.gate.model.item.Attachment;
import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.office365.outlook.gate.model.item.Body;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.extendedproperty.ExtendedProperty;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.sql.Timestamp;
import java.util.List;

/**
 * Post of a conversation thread; Jackson fills the fields. Graph sends attachments and extended
 * properties only when the request expands them.
 */
public class Post extends BaseResponse {

    // The pattern of ConversationThread, so the last post's value equals the thread's lastDeliveredDateTime.
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Timestamp receivedDateTime;
    private String conversationId;
    /**
     * Boxed flag that is null when Graph omits it, so unboxing it directly can throw
     * NullPointerException.
     */
    private Boolean hasAttachments;
    private String importance;
    private List<String> categories;
    /**
     * The body object of the Outlook model, reused as it is for posts.
     */
    private Body body;
    private Contact sender;
    private Contact from;
    private List<Contact> newParticipants;
    private List<Contact> toRecipients;
    private List<Contact> ccRecipients;
    private List<Contact> bccRecipients;
    /**
     * The element type is a wildcard, so one list can hold attachments of differing kinds; callers
     * must check each element's kind before reading its content.
     */
    private List<Attachment<?>> attachments;
    private List<ExtendedProperty> singleValueExtendedProperties;

    public Timestamp getReceivedDateTime() {
        return receivedDateTime;
    }

    public String getConversationId() {
        return conversationId;
    }

    public Boolean getHasAttachments() {
        return hasAttachments;
    }

    public String getImportance() {
        return importance;
    }

    public List<String> getCategories() {
        return categories;
    }

    public Body getBody() {
        return body;
    }

    public Contact getSender() {
        return sender;
    }

    public Contact getFrom() {
        return from;
    }

    public List<Contact> getNewParticipants() {
        return newParticipants;
    }

    public List<Contact> getToRecipients() {
        return toRecipients;
    }

    public List<Contact> getCcRecipients() {
        return ccRecipients;
    }

    public List<Contact> getBccRecipients() {
        return bccRecipients;
    }

    public List<Attachment<?>> getAttachments() {
        return attachments;
    }

    public List<ExtendedProperty> getSingleValueExtendedProperties() {
        return singleValueExtendedProperties;
    }
}
