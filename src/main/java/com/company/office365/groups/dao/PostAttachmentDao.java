/*
 * Binds the generic row DAO to PostAttachmentRow, which is queried by post id when a post is
 * downloaded.
 */
package com.company.office365.groups.dao;

import com.company.office365.groups.dao.model.PostAttachmentRow;
import com.company.product.dao.AbstractDao;

public class PostAttachmentDao extends AbstractDao<PostAttachmentRow> {

    public PostAttachmentDao() {
        super(PostAttachmentRow.class);
    }
}
