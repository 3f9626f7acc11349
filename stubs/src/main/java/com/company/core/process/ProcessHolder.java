// Stand-in for the host's process holder: the result of a request run for P (null when it failed).
package com.company.core.process;

/**
 * The host runs such requests in the background; the stand-in runs them at once, so only the
 * result is kept.
 */
public class ProcessHolder<P, R> {

    private final R result;

    public ProcessHolder(R result) {
        this.result = result;
    }

    public R getResult() {
        return result;
    }
}
