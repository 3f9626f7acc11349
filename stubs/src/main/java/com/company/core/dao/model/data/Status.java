// Stand-in for the host's row status: how a row changed in the point that holds it.
package com.company.core.dao.model.data;

public enum Status {
    ACTIVE, MODIFY, DELETE
}
