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

    /** The object stored as the row's blob, or null when the row has none. The point and format flag are not needed here. */
    public <T> T read(AbstractRow row, PointRow point, Class<T> type, boolean v3, BlobPrefix prefix) {
        byte[] bytes = row == null ? null : Repository.getBlob(prefix, row.getId());
        try {
            return bytes == null ? null : MAPPER.readValue(bytes, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void write(AbstractRow row, BlobPrefix prefix, Object value) {
        try {
            Repository.putBlob(prefix, row.getId(), MAPPER.writeValueAsBytes(value));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean exists(AbstractRow row, BlobPrefix prefix) {
        return Repository.getBlob(prefix, row.getId()) != null;
    }

    /** Raw content (file data) stored as it is. */
    public byte[] readBytes(AbstractRow row, BlobPrefix prefix) {
        return Repository.getBlob(prefix, row.getId());
    }

    public void writeBytes(AbstractRow row, BlobPrefix prefix, byte[] bytes) {
        Repository.putBlob(prefix, row.getId(), bytes);
    }

    public void deleteAll(AbstractRow row) {
        Repository.removeBlobs(row.getId());
    }

    public void copy(AbstractRow from, AbstractRow to) {
        Repository.copyBlobs(from.getId(), to.getId());
    }
}
