package com.company.office365.groups.handler;

import com.company.product.row.AbstractRow;

import java.util.Map;

/**
 * The item of the request's vid with the fields its row stores. A pseudo-folder has no row and
 * gets its entry only.
 */
public class DetailHandler extends AbstractBrowseHandler<Map<String, Object>> {

    @Override
    protected Map<String, Object> handle() {
        String vid = getRequestVid();
        Map<String, Object> pseudoFolder = pseudoFolderEntry(vid);
        if (pseudoFolder != null) {
            return pseudoFolder;
        }
        AbstractRow row = getRow(vid);
        Map<String, Object> detail = entry(row);
        detail.put("fields", row);
        return detail;
    }
}
