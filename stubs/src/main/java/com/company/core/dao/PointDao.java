// Stand-in for the host's point DAO: points and their parent chains.
package com.company.core.dao;

import com.company.core.dao.model.PointRow;
import com.company.product.dao.AbstractDao;

import java.util.ArrayList;
import java.util.List;

public class PointDao extends AbstractDao<PointRow> {

    public PointDao() {
        super(PointRow.class);
    }

    public PointRow get(PointRow search) {
        return get(search.getId());
    }

    /** The id itself first, then the ids of its parent, grandparent and so on. */
    public List<String> getAllParentIds(String id) {
        List<String> ids = new ArrayList<>();
        while (id != null && !ids.contains(id)) {
            ids.add(id);
            PointRow point = get(id);
            id = point == null ? null : point.getParentId();
        }
        return ids;
    }
}
