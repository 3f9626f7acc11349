// Stand-in for the Outlook module's FolderRow DAO.
package com.company.office365.outlook.dao;

import com.company.office365.outlook.dao.model.FolderRow;
import com.company.product.dao.AbstractDao;

public class FolderDao extends AbstractDao<FolderRow> {

    public FolderDao() {
        super(FolderRow.class);
    }
}
