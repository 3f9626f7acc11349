// Stand-in for the host's repository row: an array of columns, named accessors over it, filter matching and copies.
package com.company.product.row;

import com.company.core.dao.Repository;
import com.company.core.dao.model.data.Status;
import com.company.core.data.SessionFactory;
import com.company.product.dao.data.Condition;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.stream.IntStream;

/** Column 0 is always the id. */
public abstract class AbstractRow implements Serializable, Cloneable {

    private Object[] columns;
    private final int pointIndex;
    private final int statusIndex;
    private final int externalIdIndex;
    private final int checksumIndex;

    /** The point, status, external id and checksum columns; -1 when the row has none. */
    protected AbstractRow(int columnCount, int pointIndex, int statusIndex, int externalIdIndex, int checksumIndex) {
        columns = new Object[columnCount];
        this.pointIndex = pointIndex;
        this.statusIndex = statusIndex;
        this.externalIdIndex = externalIdIndex;
        this.checksumIndex = checksumIndex;
    }
    public abstract String getVidPrefix();

    public int getColumnCount() { return columns.length; }

    public Object getColumnValue(int index) {
        int i = index == IndexDefinition.POINT_ID ? pointIndex : index;
        return i < 0 ? null : columns[i];
    }

    public void setColumnValue(int index, Object value) {
        columns[index == IndexDefinition.POINT_ID ? pointIndex : index] = value;
    }

    public String getId() { return (String) columns[0]; }
    public void setId(String id) { columns[0] = id; }
    public String getExternalId() { return (String) getColumnValue(externalIdIndex); }
    public void setExternalId(String externalId) { setColumnValue(externalIdIndex, externalId); }
    public Status getStatus() { return (Status) getColumnValue(statusIndex); }
    public void setStatus(Status status) { setColumnValue(statusIndex, status); }
    public String getPointId() { return (String) getColumnValue(pointIndex); }
    public void setPointId(String pointId) { setColumnValue(pointIndex, pointId); }
    public String getChecksum() { return (String) getColumnValue(checksumIndex); }
    public void setChecksum(String checksum) { setColumnValue(checksumIndex, checksum); }

    public void generateId(SessionFactory<?, ?> sessionFactory) { setId(Repository.nextId()); }
    public String toVid() { return getVidPrefix() + ":" + getId(); }

    /** A filter column holds a value (equal), a collection (one of) or a Condition (not equal); unset columns match anything. */
    public boolean matches(AbstractRow filter) {
        return IntStream.range(0, columns.length).allMatch(i -> filter.columns[i] == null
                || (filter.columns[i] instanceof Condition condition ? condition.accepts(columns[i])
                : filter.columns[i] instanceof Collection<?> values ? values.contains(columns[i])
                : filter.columns[i].equals(columns[i])));
    }

    /** Column values are immutable or replaced whole, so copying the array is enough. */
    @SuppressWarnings("unchecked")
    public <T extends AbstractRow> T copy() {
        try {
            AbstractRow copy = (AbstractRow) clone();
            copy.columns = columns.clone();
            return (T) copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return toVid() + Arrays.toString(columns);
    }
}
