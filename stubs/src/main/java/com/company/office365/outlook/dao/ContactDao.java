// Stand-in for the Outlook module's ContactRow DAO.
package com.company.office365.outlook.dao;

import com.company.office365.outlook.dao.model.ContactRow;
import com.company.product.dao.AbstractDao;

public class ContactDao extends AbstractDao<ContactRow> {

    public ContactDao() {
        super(ContactRow.class);
    }
}
