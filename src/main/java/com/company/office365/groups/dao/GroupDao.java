/*
 * Binds the generic row DAO to GroupRow; all storage operations come from the base.
 */
package com.company.office365.groups.dao;

import com.company.office365.groups.dao.model.GroupRow;
import com.company.product.dao.AbstractDao;

public class GroupDao extends AbstractDao<GroupRow> {

    public GroupDao() {
        super(GroupRow.class);
    }
}
