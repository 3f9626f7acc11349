package com.company.office365.groups.handler;

import com.company.core.util.ProtobufUtil;
import com.company.core.util.SessionUtil;
import com.company.office365.groups.dao.model.PostAttachmentRow;
import com.company.office365.groups.dao.model.PostRow;
import com.company.office365.groups.util.GroupsUtil;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.row.AbstractRow;
import com.company.product.util.StringUtils;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Writes the stored content of the request's item into the request's target folder: a message,
 * post, contact or event as its blob was stored (JSON), a file as its content, and each attachment
 * of a message or post as its content.
 */
public class DownloadHandler extends AbstractBrowseHandler<List<String>> {

    @Override
    protected List<String> handle() {
        String target = ProtobufUtil.getTarget(getSessionFactory());
        if (StringUtils.isEmpty(target)) {
            throw CommonException.build("The request names no target folder");
        }
        AbstractRow row = getRow(getRequestVid());
        String name = Objects.toString(entry(row).get("name"), row.getId());
        BlobPrefix prefix;
        // A message or post comes with its attachments, stored as their own rows and blobs.
        List<? extends AbstractRow> attachmentRows = List.of();
        BlobPrefix attachmentPrefix = null;
        if (row instanceof MessageRow) {
            prefix = BlobPrefix.OFFICE365_MAIL;
            attachmentRows = getDaoFactory().getMailAttachmentDao().getRows(List.of(row.getId()));
            attachmentPrefix = BlobPrefix.OFFICE365_MAIL_ATTACHMENT;
        } else if (row instanceof PostRow) {
            prefix = BlobPrefix.OFFICE365_POST;
            PostAttachmentRow filter = new PostAttachmentRow();
            filter.setPostId(row.getId());
            attachmentRows = getDaoFactory().getPostAttachmentDao().getRows(filter);
            attachmentPrefix = GroupsUtil.isOldMsGraphVersionGroupBackup(getPointRow())
                    ? BlobPrefix.OFFICE365_POST_ATTACHMENT : BlobPrefix.OFFICE365_POST_ATTACHMENT_CONTENT;
        } else if (row instanceof ContactRow) {
            prefix = BlobPrefix.OFFICE365_CONTACT;
        } else if (row instanceof CalendarRow) {
            prefix = BlobPrefix.OFFICE365_CALENDAR;
        } else if (row instanceof DriveItemRow driveItemRow && !driveItemRow.isFolder()) {
            prefix = BlobPrefix.OFFICE365_DRIVE_ITEM;
        } else {
            throw CommonException.build("Item \"%s\" has no content to download", row.toVid());
        }
        byte[] content = getDaoFactory().getFileDao().readBytes(row, prefix);
        if (content == null) {
            throw CommonException.build("No stored content for item \"%s\"", row.toVid());
        }
        // A file keeps its own name. Stored items are JSON, named with their row id as well since
        // subjects repeat. Characters a file name cannot hold are replaced.
        String fileName = prefix == BlobPrefix.OFFICE365_DRIVE_ITEM ? name : name + "_" + row.getId() + ".json";
        try {
            Path folder = Files.createDirectories(Path.of(target));
            List<String> paths = new ArrayList<>(List.of(write(row, folder, fileName, content)));
            for (AbstractRow attachmentRow : attachmentRows) {
                // An attachment file holds the decoded content; a large one was stored as rawContent.
                ObjectNode attachment = getDaoFactory().getFileDao().read(attachmentRow, getPointRow(), ObjectNode.class,
                        SessionUtil.isV3(getSessionFactory(), getPointRow()), attachmentPrefix);
                byte[] bytes = attachment.path(attachment.hasNonNull("contentBytes") ? "contentBytes" : "rawContent").binaryValue();
                paths.add(write(attachmentRow, folder, attachment.path("name").asText(), Objects.requireNonNullElse(bytes, new byte[0])));
            }
            return paths;
        } catch (IOException e) {
            throw CommonException.build(e);
        }
    }

    private String write(AbstractRow row, Path folder, String fileName, byte[] content) throws IOException {
        Path path = folder.resolve(fileName.replaceAll("[\\\\/:*?\"<>|]", "_"));
        Files.write(path, content);
        getSessionFactory().info("Downloaded \"{}\" to \"{}\"", row.toVid(), path);
        return path.toString();
    }
}
