// Stand-in for the Outlook module's Graph item body model: the content and its type.
package com.company.office365.outlook.gate.model.item;

import java.io.Serializable;

public class Body implements Serializable {

    private static final long serialVersionUID = 1L;

    private String content;
    private BodyType contentType;

    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public BodyType getContentType() { return contentType; }
    public void setContentType(BodyType contentType) { this.contentType = contentType; }
}
