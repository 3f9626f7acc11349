package com.company.office365.groups.dao.model;

import com.company.product.row.AbstractRow;

/**
 * An attachment of a post row. Its content is the blob of this row.
 */
public class PostAttachmentRow extends AbstractRow {

    private static final long serialVersionUID = 6622081347160370129L;

    public static final int EXTERNAL_ID = 1, POST_ID = 2, NAME = 3, TYPE = 4, SIZE = 5, POINT_ID = 6, STATUS = 7;

    public PostAttachmentRow() {
        super(8, POINT_ID, STATUS, EXTERNAL_ID, -1);
    }

    @Override
    public String getVidPrefix() {
        return "Office365PostAttachments";
    }

    public void setPostId(String postId) {
        setColumnValue(POST_ID, postId);
    }

    public String getName() {
        return (String) getColumnValue(NAME);
    }

    // The Graph attachment type, e.g. "#microsoft.graph.fileAttachment".
    public String getType() {
        return (String) getColumnValue(TYPE);
    }

    public Long getSize() {
        return (Long) getColumnValue(SIZE);
    }
}
