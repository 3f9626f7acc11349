// Stand-in for the Outlook module's MS Graph message recovery: the stored message, then its attachments, into the target folder.
package com.company.office365.outlook.handler.recovery.msgraph;

import com.company.core.util.RepositoryUtil;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Folder;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;

import java.util.List;

public class MGMessageRecoveryHandler extends MGItemRecoveryHandler<MessageRow> {

    public MGMessageRecoveryHandler(String targetMailboxId, FolderRow sourceParentFolderRow, Folder targetParentFolder, MessageRow messageRow) {
        super(targetMailboxId, sourceParentFolderRow, targetParentFolder, messageRow, "messages", BlobPrefix.OFFICE365_MAIL, "subject",
                OutlookSessionFactory::getDetailedMessages);
    }

    // An attachment that takes the message over the size limit is skipped; the others still go in.
    @Override
    protected void restoreAttachments(String itemUri) {
        List<MailAttachmentRow> rows = getSessionFactory().getDaoFactory().getMailAttachmentDao().getRows(List.of(row.getId()));
        for (MailAttachmentRow attachmentRow : rows) {
            try {
                handleChild(new MGAttachmentRecoveryHandler(String.join("/", itemUri, "attachments"), pointRow,
                        BlobPrefix.OFFICE365_MAIL_ATTACHMENT, attachmentRow));
                getSessionFactory().getDetailedMessageAttachments().getProcessedCount().incrementAndGet();
            } catch (CommonException e) {
                if (e.getCode() != ExceptionCode.MESSAGE_SIZE_EXCEEDED) {
                    throw e;
                }
                getSessionFactory().warn("Skip attachment \"{}\": message exceeds the maximum supported size", attachmentRow.getName());
            }
        }
        RepositoryUtil.deletedPreparedBlobs(getSessionFactory(), rows, BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
    }
}
