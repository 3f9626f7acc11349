// Stand-in for the host's DAO base: queries over one row class of the in-memory repository.
package com.company.product.dao;

import com.company.core.dao.PointDao;
import com.company.core.dao.Repository;
import com.company.core.dao.model.PointRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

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
    public long getRecursiveCount(R filter) { return getRecursiveRows(filter).size(); }

    public List<R> getRecursive(R filter, DaoCriteria.Builder criteria) {
        return page(getRecursiveRows(filter), criteria.getOffset(), criteria.getLimit());
    }

    /** A point chain in the filter's point column resolves first: the filter's other conditions apply to the nearest rows. */
    @SuppressWarnings("unchecked")
    private List<R> getRecursiveRows(R filter) {
        return filter.getColumnValue(IndexDefinition.POINT_ID) instanceof List<?> pointIds
                ? nearest((List<String>) pointIds).stream().filter(row -> row.matches(filter)).toList() : getRows(filter);
    }

    public List<R> getRecursiveFull(PointRow point, DaoCriteria criteria) {
        return page(nearest(new PointDao().getAllParentIds(point.getId())), criteria.getOffset(), criteria.getLimit());
    }

    /** Per external id the rows of the nearest point of the chain that has it (an owner and a member row of one user both), deleted ones too. */
    private List<R> nearest(List<String> pointIds) {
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
        return rows;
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
