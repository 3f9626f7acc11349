// Stand-in for the Outlook module's OneNoteRow DAO.
package com.company.office365.outlook.dao;

import com.company.office365.outlook.dao.model.OneNoteRow;
import com.company.product.dao.AbstractDao;

public class OneNoteDao extends AbstractDao<OneNoteRow> {

    public OneNoteDao() {
        super(OneNoteRow.class);
    }
}
