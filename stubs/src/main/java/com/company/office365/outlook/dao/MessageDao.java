// Stand-in for the Outlook module's MessageRow DAO.
package com.company.office365.outlook.dao;

import com.company.office365.outlook.dao.model.MessageRow;
import com.company.product.dao.AbstractDao;

public class MessageDao extends AbstractDao<MessageRow> {

    public MessageDao() {
        super(MessageRow.class);
    }
}
