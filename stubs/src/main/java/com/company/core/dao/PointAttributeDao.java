// Stand-in for the host's point attribute DAO.
package com.company.core.dao;

import com.company.core.dao.model.PointAttributeRow;
import com.company.product.dao.AbstractDao;

public class PointAttributeDao extends AbstractDao<PointAttributeRow> {

    public PointAttributeDao() {
        super(PointAttributeRow.class);
    }
}
