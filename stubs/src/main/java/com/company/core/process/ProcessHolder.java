// Stand-in for the host's process holder: the result of a request run for P (null when it failed); the stand-in runs it at once.
package com.company.core.process;

public class ProcessHolder<P, R> {

    private final R result;

    public ProcessHolder(R result) {
        this.result = result;
    }

    public R getResult() { return result; }
}
