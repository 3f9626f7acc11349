/*
 * Searches every visible row of the point across eight DAOs by the lowercased name of its browse
 * entry. Matches are returned in DAO order, folders first and drive items last.
 */
package com.company.office365.groups.handler;

import com.company.core.util.ProtobufUtil;
import com.company.office365.groups.util.GroupsUtil;
import com.company.product.dao.AbstractDao;
import com.company.product.row.AbstractRow;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Finds the savepoint's items whose name or subject holds the request's query, case ignored.
 */
public class SearchHandler extends AbstractBrowseHandler<List<Map<String, Object>>> {

    @Override
    protected List<Map<String, Object>> handle() {
        // A missing query becomes the empty string, which every name contains, so every visible
        // row is returned. Locale.ROOT keeps lowercasing independent of the default locale.
        String query = Objects.toString(ProtobufUtil.getQuery(getSessionFactory()), "").toLowerCase(Locale.ROOT);
        List<AbstractDao<? extends AbstractRow>> daos = List.of(
                getDaoFactory().getFolderDao(),
                getDaoFactory().getMessageDao(),
                getDaoFactory().getPostDao(),
                getDaoFactory().getContactDao(),
                getDaoFactory().getCalendarDao(),
                getDaoFactory().getOneNoteDao(),
                getDaoFactory().getDriveDao(),
                getDaoFactory().getDriveItemDao());
        List<Map<String, Object>> result = new ArrayList<>();
        for (AbstractDao<? extends AbstractRow> dao : daos) {
            for (AbstractRow row : GroupsUtil.getVisibleRows(dao, getPointRow())) {
                Map<String, Object> entry = entry(row);
                // The entry is built before the test, so rows are matched on the entry's "name"
                // value. An entry without one matches only an empty query.
                if (Objects.toString(entry.get("name"), "").toLowerCase(Locale.ROOT).contains(query)) {
                    result.add(entry);
                }
            }
        }
        getSessionFactory().info("Found {} items for \"{}\"", result.size(), query);
        return result;
    }
}
