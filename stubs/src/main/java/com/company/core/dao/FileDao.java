// Stand-in for the host's blob store access: a row's blobs in the repository, objects kept as JSON through Jackson.
package com.company.core.dao;

import com.company.core.dao.model.PointRow;
import com.company.product.data.BlobPrefix;
import com.company.product.row.AbstractRow;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;

public class FileDao {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** Null when the row has no such blob; the point and the format flag do not matter here. */
    public <T> T read(AbstractRow row, PointRow point, Class<T> type, boolean v3, BlobPrefix prefix) {
        byte[] bytes = row == null ? null : readBytes(row, prefix);
        try {
            return bytes == null ? null : MAPPER.readValue(bytes, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void write(AbstractRow row, BlobPrefix prefix, Object value) {
        try {
            writeBytes(row, prefix, MAPPER.writeValueAsBytes(value));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public byte[] readBytes(AbstractRow row, BlobPrefix prefix) { return Repository.getBlob(prefix, row.getId()); }
    public void writeBytes(AbstractRow row, BlobPrefix prefix, byte[] bytes) { Repository.putBlob(prefix, row.getId(), bytes); }
    public void deleteAll(AbstractRow row) { Repository.removeBlobs(row.getId()); }
    public void copy(AbstractRow from, AbstractRow to) { Repository.copyBlobs(from.getId(), to.getId()); }
}
