// Stand-in for the host's paged gate listing: one Graph page per next().
package com.company.core.gate;

import java.util.Iterator;
import java.util.List;

public interface IteratorGate<T> extends Iterator<List<T>> {

    /** The collection's size as Graph reports it for $count=true (known after the first page), else -1. */
    long getCount();
}
