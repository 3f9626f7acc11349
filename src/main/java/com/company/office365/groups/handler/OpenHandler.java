package com.company.office365.groups.handler;

import java.util.Map;

/**
 * Opens the request's savepoint: its root is the backed-up group.
 */
public class OpenHandler extends AbstractBrowseHandler<Map<String, Object>> {

    @Override
    protected Map<String, Object> handle() {
        return entry(getGroupRow());
    }
}
