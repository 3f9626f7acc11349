// Stand-in for the Outlook module's message persisting: the message row, its blob and its attachments' rows and blobs.
package com.company.office365.outlook.util;

import com.company.core.dao.FileDao;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.DetailedInfo;
import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Attachment;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.util.CommonUtils;

import java.util.List;

public final class MessageProcessHelper {

    // Returns the bytes written.
    public static long persistMessageData(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow, FolderType folderType,
                                          MessageWrapper messageWrapper, List<Attachment<?>> attachments) {
        MessageRow row = messageWrapper.getItem();
        Message message = messageWrapper.getMessage();
        if (message == null) {
            throw CommonException.build("Message \"%s\" was listed with minimal info only", row.getExternalId());
        }
        FileDao fileDao = sessionFactory.getDaoFactory().getFileDao();
        // The attachments are kept apart, one blob each.
        message.setAttachments(null);
        fileDao.write(row, BlobPrefix.OFFICE365_MAIL, message);
        long size = fileDao.readBytes(row, BlobPrefix.OFFICE365_MAIL).length;

        DetailedInfo attachmentInfo = sessionFactory.getDetailedMessageAttachments();
        for (Attachment<?> attachment : CommonUtils.valueOrEmpty(attachments)) {
            attachmentInfo.getDiscoveredCount().incrementAndGet();
            MailAttachmentRow attachmentRow = new MailAttachmentRow();
            attachmentRow.generateId(sessionFactory);
            attachmentRow.setExternalId(attachment.getId());
            attachmentRow.setMessageId(row.getId());
            attachmentRow.setName(attachment.getName());
            attachmentRow.setType(attachment.getType());
            attachmentRow.setSize(attachment.getSize());
            attachmentRow.setContentType(attachment.getContentType());
            attachmentRow.setPointId(pointRow.getId());
            attachmentRow.setStatus(Status.ACTIVE);
            fileDao.write(attachmentRow, BlobPrefix.OFFICE365_MAIL_ATTACHMENT, attachment);
            size += fileDao.readBytes(attachmentRow, BlobPrefix.OFFICE365_MAIL_ATTACHMENT).length;
            sessionFactory.getDaoFactory().getMailAttachmentDao().save(attachmentRow);
            attachmentInfo.getProcessedCount().incrementAndGet();
            attachmentInfo.getSavedCount().incrementAndGet();
        }
        row.setSize(size);
        sessionFactory.getDaoFactory().getMessageDao().save(row);
        return size;
    }
}
