// Stand-in for the host's DAO factory: the point, attribute and blob DAOs that every module shares.
package com.company.core.dao;

import com.company.product.dao.AbstractDao;

import java.util.ArrayList;
import java.util.List;

public class DaoFactory {

    private final PointDao pointDao = new PointDao();
    private final PointAttributeDao pointAttributeDao = new PointAttributeDao();
    private final FileDao fileDao = new FileDao();

    public PointDao getPointDao() { return pointDao; }
    public PointAttributeDao getPointAttributeDao() { return pointAttributeDao; }
    public FileDao getFileDao() { return fileDao; }

    /** Every row DAO of the factory; subclasses add theirs. */
    public List<AbstractDao<?>> getDaos() {
        return new ArrayList<>(List.of(pointDao, pointAttributeDao));
    }
}
