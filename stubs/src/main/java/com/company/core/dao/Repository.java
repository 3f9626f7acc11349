// Stand-in for the host's metadata store and backup repository: rows and blobs in memory, kept in one file of repository.dir between runs.
package com.company.core.dao;

import com.company.product.data.BlobPrefix;
import com.company.product.row.AbstractRow;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import org.apache.commons.lang3.SerializationUtils;

/** Rows are held as column arrays per row class and id, blobs per prefix and row id; synchronized, as a backup writes from several threads. */
public final class Repository {

    private static Store store = new Store();
    private static Path file;

    private Repository() {
    }

    private static class Store implements Serializable {
        private static final long serialVersionUID = 1L;
        private final Map<String, TreeMap<String, Object[]>> rows = new HashMap<>();
        private final Map<String, byte[]> blobs = new HashMap<>();
        private long counter;
    }

    public static synchronized void load(Path dir) {
        file = dir.resolve("repository.ser");
        try {
            store = Files.exists(file) ? SerializationUtils.deserialize(Files.readAllBytes(file)) : new Store();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized void save() {
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, SerializationUtils.serialize(store));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Ids grow with every call, so a larger id is a newer row. */
    public static synchronized String nextId() {
        return String.format("r%012d", ++store.counter);
    }

    public static synchronized <R extends AbstractRow> R get(Class<R> type, String id) {
        Object[] columns = id == null ? null : table(type).get(id);
        return columns == null ? null : toRow(type, columns);
    }

    /** Copies of the matching rows, ordered by id. */
    public static synchronized <R extends AbstractRow> List<R> select(Class<R> type, Predicate<? super R> filter) {
        return new ArrayList<>(table(type).values().stream().map(columns -> toRow(type, columns)).filter(filter).toList());
    }

    public static synchronized void put(Class<? extends AbstractRow> type, AbstractRow row) {
        Object[] columns = new Object[row.getColumnCount()];
        Arrays.setAll(columns, row::getColumnValue);
        table(type).put(row.getId(), columns);
    }

    public static synchronized void remove(Class<? extends AbstractRow> type, String id) {
        table(type).remove(id);
    }

    public static synchronized byte[] getBlob(BlobPrefix prefix, String rowId) {
        return store.blobs.get(prefix + "/" + rowId);
    }

    public static synchronized void putBlob(BlobPrefix prefix, String rowId, byte[] bytes) {
        store.blobs.put(prefix + "/" + rowId, bytes);
    }

    public static synchronized void removeBlobs(String rowId) {
        for (BlobPrefix prefix : BlobPrefix.values()) {
            store.blobs.remove(prefix + "/" + rowId);
        }
    }

    public static synchronized void copyBlobs(String fromRowId, String toRowId) {
        for (BlobPrefix prefix : BlobPrefix.values()) {
            byte[] bytes = getBlob(prefix, fromRowId);
            if (bytes != null) {
                putBlob(prefix, toRowId, bytes);
            }
        }
    }

    private static TreeMap<String, Object[]> table(Class<?> type) {
        return store.rows.computeIfAbsent(type.getName(), name -> new TreeMap<>());
    }

    private static <R extends AbstractRow> R toRow(Class<R> type, Object[] columns) {
        try {
            R row = type.getDeclaredConstructor().newInstance();
            for (int i = 0; i < Math.min(columns.length, row.getColumnCount()); i++) {
                row.setColumnValue(i, columns[i]);
            }
            return row;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
