// Stand-in for the Outlook module's MS Graph attachment recovery: posts a stored attachment to the created item's attachments.
package com.company.office365.outlook.handler.recovery.msgraph;

import com.company.core.dao.model.PointRow;
import com.company.core.data.BodyFormat;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.util.SessionUtil;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.util.Office365Util;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.row.AbstractRow;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

// The row is a mail or a group post attachment; either way its blob is the attachment as Graph gave it.
public class MGAttachmentRecoveryHandler extends AbstractVoidHandler<OutlookSessionFactory<?, ?>> {

    private final String url;
    private final PointRow pointRow;
    private final BlobPrefix prefix;
    private final AbstractRow row;

    public MGAttachmentRecoveryHandler(String url, PointRow pointRow, BlobPrefix prefix, AbstractRow row) {
        this.url = url;
        this.pointRow = pointRow;
        this.prefix = prefix;
        this.row = row;
    }

    @Override
    protected void voidHandle() {
        ObjectNode attachment = getSessionFactory().getDaoFactory().getFileDao().read(row, pointRow, ObjectNode.class,
                SessionUtil.isV3(getSessionFactory(), pointRow), prefix);
        if (attachment == null) {
            throw CommonException.build("No stored attachment for \"%s\"", row.toVid());
        }
        attachment.remove("id");
        // A large attachment was kept decoded; Graph takes the content as contentBytes only.
        JsonNode rawContent = attachment.remove("rawContent");
        if (!attachment.hasNonNull("contentBytes") && rawContent != null) {
            attachment.set("contentBytes", rawContent);
        }
        getSessionFactory().getGateFactory().getItemGate().create(Office365Util.createCriteriaV1(url).setBody(attachment, BodyFormat.OBJECT));
        getSessionFactory().debug("Recovered attachment \"{}\" to \"{}\"", attachment.path("name").asText(), url);
    }
}
