/*
 * Binds the generic row DAO to PostRow; browse handlers reach it through Office365Posts vids.
 */
package com.company.office365.groups.dao;

import com.company.office365.groups.dao.model.PostRow;
import com.company.product.dao.AbstractDao;

public class PostDao extends AbstractDao<PostRow> {

    public PostDao() {
        super(PostRow.class);
    }
}
