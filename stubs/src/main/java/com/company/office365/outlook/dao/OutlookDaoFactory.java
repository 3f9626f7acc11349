// Stand-in for the Outlook module's DAO factory: the mailbox DAOs over the core ones.
package com.company.office365.outlook.dao;

import com.company.core.dao.DaoFactory;
import com.company.product.dao.AbstractDao;

import java.util.List;

public class OutlookDaoFactory extends DaoFactory {

    private final MessageDao messageDao = new MessageDao();
    private final FolderDao folderDao = new FolderDao();
    private final UserDao userDao = new UserDao();
    private final MailAttachmentDao mailAttachmentDao = new MailAttachmentDao();
    private final ContactDao contactDao = new ContactDao();
    private final CalendarDao calendarDao = new CalendarDao();
    private final OneNoteDao oneNoteDao = new OneNoteDao();

    public MessageDao getMessageDao() { return messageDao; }

    public FolderDao getFolderDao() { return folderDao; }

    public UserDao getUserDao() { return userDao; }

    public MailAttachmentDao getMailAttachmentDao() { return mailAttachmentDao; }

    public ContactDao getContactDao() { return contactDao; }

    public CalendarDao getCalendarDao() { return calendarDao; }

    public OneNoteDao getOneNoteDao() { return oneNoteDao; }

    @Override
    public List<AbstractDao<?>> getDaos() {
        List<AbstractDao<?>> daos = super.getDaos();
        daos.addAll(List.of(messageDao, folderDao, userDao, mailAttachmentDao, contactDao, calendarDao, oneNoteDao));
        return daos;
    }
}
