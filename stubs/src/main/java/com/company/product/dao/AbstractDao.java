// Stand-in for the host's DAO base: queries over one row class of the in-memory repository.
package com.company.product.dao;

import com.company.core.dao.PointDao;
import com.company.core.dao.Repository;
import com.company.core.dao.model.PointRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.row.AbstractRow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/** Rows come back as copies ordered by id, so callers may change them without touching the store. */
public abstract class AbstractDao<R extends AbstractRow> {

    public static final DaoCriteria EMPTY_CRITERIA = DaoCriteria.newBuilder().build();

    private final Class<R> rowClass;
    /** The rows of the previous backup an incremental run still has to account for; workers share it. */
    private final List<R> tempLastSavepoint = new CopyOnWriteArrayList<>();

    protected AbstractDao(Class<R> rowClass) {
        this.rowClass = rowClass;
    }

    public R get(String id) { return Repository.get(rowClass, id); }
    public List<R> getRows(R filter) { return Repository.select(rowClass, row -> row.matches(filter)); }
    public void save(R row) { Repository.put(rowClass, row); }
    public void saveTotal(List<R> rows) { rows.forEach(this::save); }
    public void delete(String id) { Repository.remove(rowClass, id); }
    public long getRecursiveCount(R filter) { return getRows(filter).size(); }

    public List<R> getRecursive(R filter, DaoCriteria.Builder criteria) {
        return page(getRows(filter), criteria.getOffset(), criteria.getLimit());
    }

    /** Per external id the rows of the nearest of the point and its parents that has it (an owner and a member row of one user both), deleted ones too. */
    public List<R> getRecursiveFull(PointRow point, DaoCriteria criteria) {
        List<String> pointIds = new PointDao().getAllParentIds(point.getId());
        Map<String, List<R>> visible = new HashMap<>();
        for (R row : Repository.select(rowClass, row -> pointIds.contains(row.getPointId()))) {
            visible.merge(Objects.requireNonNullElse(row.getExternalId(), row.getId()), new ArrayList<>(List.of(row)), (seen, next) -> {
                int nearest = pointIds.indexOf(seen.get(0).getPointId()) - pointIds.indexOf(next.get(0).getPointId());
                if (nearest == 0) {
                    seen.addAll(next);
                }
                return nearest > 0 ? next : seen;
            });
        }
        List<R> rows = new ArrayList<>(visible.values().stream().flatMap(List::stream).toList());
        rows.sort(Comparator.comparing(AbstractRow::getId));
        return page(rows, criteria.getOffset(), criteria.getLimit());
    }

    public List<R> getPointRows(String pointId) {
        return Repository.select(rowClass, row -> Objects.equals(pointId, row.getPointId()));
    }

    public void setTempLastSavepoint(List<R> rows) {
        tempLastSavepoint.clear();
        tempLastSavepoint.addAll(rows);
    }

    public List<R> getTempLastSavepoint(Collection<String> externalIds) {
        return new ArrayList<>(tempLastSavepoint.stream().filter(row -> externalIds.contains(row.getExternalId())).toList());
    }

    public List<R> getTempLastSavepoint() {
        return new ArrayList<>(tempLastSavepoint);
    }

    /** Removes the rows with these row ids. */
    public void deleteTempLastSavepoint(Collection<String> ids) {
        tempLastSavepoint.removeIf(row -> ids.contains(row.getId()));
    }

    private static <R> List<R> page(List<R> rows, Number offset, Number limit) {
        int from = (int) Math.min(rows.size(), offset == null ? 0 : offset.longValue());
        int to = limit == null ? rows.size() : (int) Math.min(rows.size(), from + limit.longValue());
        return new ArrayList<>(rows.subList(from, to));
    }
}
