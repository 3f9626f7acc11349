// Stand-in for the Outlook module's Graph attachment model: a file, item or reference attachment of a message or post.
package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class Attachment<T> extends BaseResponse {

    private static final long serialVersionUID = 1L;

    @JsonProperty("@odata.type")
    private String type;
    private String name;
    private String contentType;
    private Long size;
    private String contentBytes;
    // The decoded content, in place of contentBytes for large attachments.
    private byte[] rawContent;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getContentType() { return contentType; }
    public void setContentType(String contentType) { this.contentType = contentType; }
    public Long getSize() { return size; }
    public void setSize(Long size) { this.size = size; }
    public String getContentBytes() { return contentBytes; }
    public void setContentBytes(String contentBytes) { this.contentBytes = contentBytes; }
    public void setRawContent(byte[] rawContent) { this.rawContent = rawContent; }
}
