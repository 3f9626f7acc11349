/*
 * Holds one group conversation as read from JSON through Jackson annotations, with its threads
 * nested as ConversationThread objects. The topic has no field of its own: getTopic and setTopic
 * read and write the label inherited from BaseResponse, so topic and label are one value. toString
 * builds its text from the object's fields by reflection through ReflectionUtils.
 */
package com.company.office365.groups.gate.model;

import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.product.util.ReflectionUtils;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.Timestamp;
import java.util.List;

public class Conversation extends BaseResponse {

    private static final long serialVersionUID = -3191452236750646964L;

    private Boolean hasAttachments;
    /**
     * Parsed and written with this pattern, which has no zone offset or fractional seconds.
     */
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Timestamp lastDeliveredDateTime;
    private String preview;
    private List<String> uniqueSenders;
    /**
     * The JSON key is "threads", not the field name.
     */
    @JsonProperty("threads")
    private List<ConversationThread> conversationThreads;

    public Boolean getHasAttachments() {
        return hasAttachments;
    }

    public void setHasAttachments(Boolean hasAttachments) {
        this.hasAttachments = hasAttachments;
    }

    public Timestamp getLastDeliveredDateTime() {
        return lastDeliveredDateTime;
    }

    public void setLastDeliveredDateTime(Timestamp lastDeliveredDateTime) {
        this.lastDeliveredDateTime = lastDeliveredDateTime;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    /**
     * Stored as the inherited label, so calling setTopic replaces whatever label BaseResponse
     * held.
     */
    public String getTopic() {
        return super.getLabel();
    }

    public void setTopic(String topic) {
        super.setLabel(topic);
    }

    public List<String> getUniqueSenders() {
        return uniqueSenders;
    }

    public void setUniqueSenders(List<String> uniqueSenders) {
        this.uniqueSenders = uniqueSenders;
    }

    public List<ConversationThread> getConversationThreads() {
        return conversationThreads;
    }

    public void setConversationThreads(List<ConversationThread> conversationThreads) {
        this.conversationThreads = conversationThreads;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }

}
