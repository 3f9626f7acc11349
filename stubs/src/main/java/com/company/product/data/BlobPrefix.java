// Stand-in for the host's blob kinds: a row's blobs are keyed by one of these and the row id.
package com.company.product.data;

public enum BlobPrefix {
    OFFICE365_POST, OFFICE365_POST_ATTACHMENT, OFFICE365_POST_ATTACHMENT_CONTENT, OFFICE365_MAIL,
    OFFICE365_MAIL_ATTACHMENT, OFFICE365_CONTACT, OFFICE365_CALENDAR, OFFICE365_DRIVE_ITEM
}
