// Stand-in for the host's worker: runs queued handlers until the producer is done and the queue is empty.
package com.company.core.worker.concurrent;

import com.company.core.data.SessionFactory;
import com.company.core.handler.BulkProcess;
import com.company.product.exception.CommonException;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConcurrentHandleProcessor extends BulkProcess<ConcurrentHandler> {

    private final SessionFactory<?, ?> sessionFactory;
    private final List<CommonException> ignorableExceptions;

    @SuppressWarnings("unchecked")
    public ConcurrentHandleProcessor(SessionFactory<?, ?> sessionFactory, BlockingQueue<? extends ConcurrentHandler> queue,
                                     AtomicBoolean finished, List<CommonException> ignorableExceptions) {
        super(sessionFactory, (BlockingQueue<ConcurrentHandler>) queue, finished, 1);
        this.sessionFactory = sessionFactory;
        this.ignorableExceptions = ignorableExceptions;
    }

    /** A failed item is kept and the worker goes on, so the producer is not left blocked on a full queue. */
    @Override
    protected void process(List<ConcurrentHandler> handlers) {
        for (ConcurrentHandler handler : handlers) {
            try {
                handler.executeConcurrentProcess();
            } catch (CommonException e) {
                sessionFactory.warn("Item skipped: {}", e.getMessage());
                ignorableExceptions.add(e);
            }
        }
    }
}
