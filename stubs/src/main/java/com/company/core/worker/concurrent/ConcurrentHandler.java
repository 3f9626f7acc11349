// Stand-in for the host's queued work item: run by a ConcurrentHandleProcessor on a worker thread.
package com.company.core.worker.concurrent;

public interface ConcurrentHandler {

    void executeConcurrentProcess();
}
