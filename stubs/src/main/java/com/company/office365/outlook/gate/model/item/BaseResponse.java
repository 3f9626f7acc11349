// Stand-in for the Outlook module's Graph model base: the fields the Graph resources read here share.
package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.sql.Timestamp;

public class BaseResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    // A display text that subclasses name after their own field, e.g. a conversation's topic.
    private String label;
    private String changeKey;
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Timestamp createdDateTime;
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Timestamp lastModifiedDateTime;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getChangeKey() { return changeKey; }
    public void setChangeKey(String changeKey) { this.changeKey = changeKey; }
    public Timestamp getCreatedDateTime() { return createdDateTime; }
    public void setCreatedDateTime(Timestamp createdDateTime) { this.createdDateTime = createdDateTime; }
    public Timestamp getLastModifiedDateTime() { return lastModifiedDateTime; }
    public void setLastModifiedDateTime(Timestamp lastModifiedDateTime) { this.lastModifiedDateTime = lastModifiedDateTime; }
}
