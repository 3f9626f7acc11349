// Stand-in for the host's metadata store and backup repository: rows and blobs in memory, kept in one file of repository.dir between runs.
package com.company.core.dao;

import com.company.product.data.BlobPrefix;
import com.company.product.row.AbstractRow;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * Rows are held as their column arrays per row class and id, blobs per prefix and row id. Every
 * access is synchronized, since a backup writes from several threads.
 */
public final class Repository {

    private static final String FILE_NAME = "repository.ser";

    private static Store store = new Store();
    private static Path file;
    /** Blobs a stream repository has prepared for reading; not kept between runs. */
    private static final Set<String> staged = new HashSet<>();

    private Repository() {
    }

    private static class Store implements Serializable {
        private static final long serialVersionUID = 1L;
        private final Map<String, TreeMap<String, Object[]>> rows = new HashMap<>();
        private final Map<String, byte[]> blobs = new HashMap<>();
        private long counter;
    }

    public static synchronized void load(Path dir) {
        file = dir.resolve(FILE_NAME);
        store = new Store();
        staged.clear();
        if (Files.exists(file)) {
            try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file))) {
                store = (Store) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
    }

    public static synchronized void save() {
        if (file == null) {
            return;
        }
        try {
            Files.createDirectories(file.getParent());
            try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(file))) {
                out.writeObject(store);
            }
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
        List<R> result = new ArrayList<>();
        for (Object[] columns : table(type).values()) {
            R row = toRow(type, columns);
            if (filter.test(row)) {
                result.add(row);
            }
        }
        return result;
    }

    public static synchronized void put(Class<? extends AbstractRow> type, AbstractRow row) {
        Object[] columns = new Object[row.getColumnCount()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = row.getColumnValue(i);
        }
        table(type).put(row.getId(), columns);
    }

    public static synchronized void remove(Class<? extends AbstractRow> type, String id) {
        table(type).remove(id);
    }

    public static synchronized byte[] getBlob(BlobPrefix prefix, String rowId) {
        return store.blobs.get(key(prefix, rowId));
    }

    public static synchronized void putBlob(BlobPrefix prefix, String rowId, byte[] bytes) {
        store.blobs.put(key(prefix, rowId), bytes);
    }

    /** Removes every blob of the row. */
    public static synchronized void removeBlobs(String rowId) {
        for (BlobPrefix prefix : BlobPrefix.values()) {
            store.blobs.remove(key(prefix, rowId));
            staged.remove(key(prefix, rowId));
        }
    }

    /** Gives the target row a copy of every blob of the source row. */
    public static synchronized void copyBlobs(String fromRowId, String toRowId) {
        for (BlobPrefix prefix : BlobPrefix.values()) {
            byte[] bytes = store.blobs.get(key(prefix, fromRowId));
            if (bytes != null) {
                store.blobs.put(key(prefix, toRowId), bytes);
            }
        }
    }

    /** Marks the row's blob as prepared; false when the row has no such blob. */
    public static synchronized boolean stage(BlobPrefix prefix, String rowId) {
        return store.blobs.containsKey(key(prefix, rowId)) && staged.add(key(prefix, rowId));
    }

    public static synchronized boolean unstage(BlobPrefix prefix, String rowId) {
        return staged.remove(key(prefix, rowId));
    }

    private static TreeMap<String, Object[]> table(Class<?> type) {
        return store.rows.computeIfAbsent(type.getName(), name -> new TreeMap<>());
    }

    private static String key(BlobPrefix prefix, String rowId) {
        return prefix.name() + "/" + rowId;
    }

    private static <R extends AbstractRow> R toRow(Class<R> type, Object[] columns) {
        try {
            R row = type.getDeclaredConstructor().newInstance();
            for (int i = 0; i < Math.min(columns.length, row.getColumnCount()); i++) {
                row.setColumnValue(i, columns[i]);
            }
            return row;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Row class " + type.getName() + " needs a public no-argument constructor", e);
        }
    }
}
