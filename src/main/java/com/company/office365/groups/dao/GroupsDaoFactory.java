package com.company.office365.groups.dao;

import com.company.office365.onedrive.dao.OneDriveDaoFactory;
import com.company.product.dao.AbstractDao;

import org.springframework.stereotype.Component;

import java.util.List;

/**
 * Adds the group, post and post attachment DAOs to the OneDrive ones, which already hold the
 * Outlook and core DAOs.
 */
@Component
public class GroupsDaoFactory extends OneDriveDaoFactory {

    private final GroupDao groupDao = new GroupDao();
    private final PostDao postDao = new PostDao();
    private final PostAttachmentDao postAttachmentDao = new PostAttachmentDao();

    public GroupDao getGroupDao() {
        return groupDao;
    }

    public PostDao getPostDao() {
        return postDao;
    }

    public PostAttachmentDao getPostAttachmentDao() {
        return postAttachmentDao;
    }

    /**
     * Delete and copy walk this list, so every DAO of the module must be in it.
     */
    @Override
    public List<AbstractDao<?>> getDaos() {
        List<AbstractDao<?>> daos = super.getDaos();
        daos.addAll(List.of(groupDao, postDao, postAttachmentDao));
        return daos;
    }
}
