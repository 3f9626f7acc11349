// Stand-in for the host's blob pipe: an unchanged row's earlier blob stays where it is, so the carry is only logged.
package com.company.core.data;

import com.company.core.dao.model.PointRow;
import com.company.product.data.BlobPrefix;
import com.company.product.row.AbstractRow;

public class PipeProvider {

    private final SessionFactory<?, ?> sessionFactory;

    public PipeProvider(SessionFactory<?, ?> sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    // The repository stand-in keys blobs by row and finds an unchanged row through the point's parents.
    public void fileNotChanged(AbstractRow row, PointRow point, BlobPrefix prefix) {
        sessionFactory.debug("Unchanged {} blob of {} carried into point {}", prefix, row.getExternalId(), point.getId());
    }
}
