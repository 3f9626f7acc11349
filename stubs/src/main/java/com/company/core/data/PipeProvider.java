// Stand-in for the host's blob pipe: records the rows whose earlier blob is carried unchanged into a new point.
package com.company.core.data;

import com.company.core.dao.model.PointRow;
import com.company.product.data.BlobPrefix;
import com.company.product.row.AbstractRow;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PipeProvider {

    public record Carried(AbstractRow row, PointRow point, BlobPrefix prefix) {
    }

    private final List<Carried> carried = new CopyOnWriteArrayList<>();

    public void fileNotChanged(AbstractRow row, PointRow point, BlobPrefix prefix) {
        carried.add(new Carried(row, point, prefix));
    }

    public List<Carried> getCarried() {
        return carried;
    }
}
