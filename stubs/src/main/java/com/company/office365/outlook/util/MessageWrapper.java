// Stand-in for the Outlook module's message wrapper: a new MessageRow built from a Graph message, and the message to persist.
package com.company.office365.outlook.util;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.SessionFactory;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.handler.backup.MessageBackupHandler;
import com.company.product.util.RowUtils;

public class MessageWrapper {

    private final MessageRow item;
    // Null for a message listed with minimal info: it is only compared, never persisted.
    private final Message message;

    private MessageWrapper(MessageRow item, Message message) {
        this.item = item;
        this.message = message;
    }

    public static MessageWrapper wrap(SessionFactory<?, ?> sessionFactory, PointRow pointRow, String folderId, boolean minimalInfo,
                                      Message message, boolean deleted) {
        MessageRow row = new MessageRow();
        row.generateId(sessionFactory);
        row.setExternalId(message.getId());
        row.setChangeKey(message.getChangeKey());
        row.setFolderId(folderId);
        row.setPointId(pointRow.getId());
        row.setSubject(message.getSubject());
        row.setCreated(message.getCreatedDateTime());
        row.setModified(message.getLastModifiedDateTime());
        row.setReceived(message.getReceivedDateTime());
        row.setImportance(message.getImportance());
        row.setHasAttachments(message.getHasAttachments());
        Contact sender = message.getFrom() != null ? message.getFrom() : message.getSender();
        if (sender != null && sender.getEmailAddress() != null) {
            row.setSenderAddress(sender.getEmailAddress().getAddress());
            row.setSenderName(sender.getEmailAddress().getName());
        }
        row.setStatus(deleted ? Status.DELETE : Status.ACTIVE);
        row.setChecksum(RowUtils.checksum(row, MessageBackupHandler.MESSAGE_CHECKSUM_INDEXES));
        return new MessageWrapper(row, minimalInfo ? null : message);
    }

    public MessageRow getItem() {
        return item;
    }

    public Message getMessage() {
        return message;
    }
}
