// Stand-in for the Outlook module's Graph helpers: a body too large for a message goes in as a file attachment.
package com.company.office365.outlook.util;

import com.company.core.data.BodyFormat;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Attachment;
import com.company.office365.outlook.gate.model.item.Body;
import com.company.office365.outlook.gate.model.item.BodyType;
import com.company.office365.util.Office365Util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class MSGraphUtil {

    public static void recoverBodyContentAsAttachment(OutlookSessionFactory<?, ?> sessionFactory, String url, Body body) {
        boolean html = body.getContentType() == BodyType.HTML;
        byte[] content = (body.getContent() == null ? "" : body.getContent()).getBytes(StandardCharsets.UTF_8);
        Attachment<Object> attachment = new Attachment<>();
        attachment.setType("#microsoft.graph.fileAttachment");
        attachment.setName(html ? "body.html" : "body.txt");
        attachment.setContentType(html ? "text/html" : "text/plain");
        attachment.setSize((long) content.length);
        attachment.setContentBytes(Base64.getEncoder().encodeToString(content));
        sessionFactory.getGateFactory().getItemGate().create(Office365Util.createCriteriaV1(String.join("/", url, "attachments"))
                .setBody(attachment, BodyFormat.OBJECT));
        sessionFactory.info("Saved the message body as an attachment of \"{}\"", url);
    }
}
