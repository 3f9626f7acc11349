// Stand-in for the host's fetch outcomes: what a gate's single-item fetch found out about the item.
package com.company.core.data;

public enum FetchOutcome {
    FOUND,
    /** Graph answered 404: the item is gone. */
    AUTHORITATIVE_NOT_FOUND,
    /** Any other failure: nothing is known about the item. */
    FAILED
}
