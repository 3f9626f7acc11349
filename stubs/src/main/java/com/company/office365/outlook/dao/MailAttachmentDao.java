// Stand-in for the Outlook module's mail attachment DAO.
package com.company.office365.outlook.dao;

import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.product.dao.AbstractDao;

import java.util.Collection;
import java.util.List;

public class MailAttachmentDao extends AbstractDao<MailAttachmentRow> {

    public MailAttachmentDao() {
        super(MailAttachmentRow.class);
    }

    public List<MailAttachmentRow> getRows(Collection<String> messageIds) {
        MailAttachmentRow filter = new MailAttachmentRow();
        filter.setColumnValue(MailAttachmentRow.MESSAGE_ID, messageIds);
        return getRows(filter);
    }
}
