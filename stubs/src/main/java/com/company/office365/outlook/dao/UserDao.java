// Stand-in for the Outlook module's UserRow DAO.
package com.company.office365.outlook.dao;

import com.company.office365.outlook.dao.model.UserRow;
import com.company.product.dao.AbstractDao;

public class UserDao extends AbstractDao<UserRow> {

    public UserDao() {
        super(UserRow.class);
    }
}
