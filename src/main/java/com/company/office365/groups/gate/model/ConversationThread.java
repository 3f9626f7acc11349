/*
 * Holds one thread of a group conversation as mapped from JSON by Jackson: its delivery time,
 * senders, lock flag, preview, posts, and To and Cc recipients as Contact objects. As in
 * Conversation, the topic is the label inherited from BaseResponse, read and written through
 * getTopic and setTopic. The Boolean fields are wrapper types, so each stays null when its key is
 * absent from the JSON. toString renders the fields by reflection.
 */
package com.company.office365.groups.gate.model;

import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.product.util.ReflectionUtils;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.Timestamp;
import java.util.List;

public class ConversationThread extends BaseResponse {

    private static final long serialVersionUID = -8573003763925410710L;

    /**
     * Uses the same pattern as Conversation, with no zone or fractional seconds, so both classes
     * read dates the same way.
     */
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Timestamp lastDeliveredDateTime;
    private List<String> uniqueSenders;
    private Boolean hasAttachments;
    /**
     * The JSON key is "isLocked", while the field and its accessors drop the "is" prefix.
     */
    @JsonProperty("isLocked")
    private Boolean locked;
    private String preview;
    /**
     * Holds the posts of the thread and stays null when the JSON has no posts key.
     */
    private List<Post> posts;
    private List<Contact> toRecipients;
    private List<Contact> ccRecipients;

    public Timestamp getLastDeliveredDateTime() {
        return lastDeliveredDateTime;
    }

    public void setLastDeliveredDateTime(Timestamp lastDeliveredDateTime) {
        this.lastDeliveredDateTime = lastDeliveredDateTime;
    }

    public List<String> getUniqueSenders() {
        return uniqueSenders;
    }

    public void setUniqueSenders(List<String> uniqueSenders) {
        this.uniqueSenders = uniqueSenders;
    }

    public Boolean getHasAttachments() {
        return hasAttachments;
    }

    public void setHasAttachments(Boolean hasAttachments) {
        this.hasAttachments = hasAttachments;
    }

    public Boolean getLocked() {
        return locked;
    }

    public void setLocked(Boolean locked) {
        this.locked = locked;
    }

    public String getTopic() {
        return super.getLabel();
    }

    public void setTopic(String topic) {
        super.setLabel(topic);
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public List<Post> getPosts() {
        return posts;
    }

    public void setPosts(List<Post> posts) {
        this.posts = posts;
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

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }

}
