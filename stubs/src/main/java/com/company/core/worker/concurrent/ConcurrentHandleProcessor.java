// Stand-in for the host's worker: runs queued handlers until the producer is done and the queue is empty.
package com.company.core.worker.concurrent;

import com.company.core.data.SessionFactory;
import com.company.product.exception.CommonException;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A CommonException of one item is logged and kept in the shared list and the worker goes on, so
 * one failed item neither stops the others nor leaves the producer blocked on a full queue.
 */
public class ConcurrentHandleProcessor implements Runnable {

    private final SessionFactory<?, ?> sessionFactory;
    private final BlockingQueue<? extends ConcurrentHandler> queue;
    private final AtomicBoolean finished;
    private final List<CommonException> ignorableExceptions;

    public ConcurrentHandleProcessor(SessionFactory<?, ?> sessionFactory, BlockingQueue<? extends ConcurrentHandler> queue,
                                     AtomicBoolean finished, List<CommonException> ignorableExceptions) {
        this.sessionFactory = sessionFactory;
        this.queue = queue;
        this.finished = finished;
        this.ignorableExceptions = ignorableExceptions;
    }

    @Override
    public void run() {
        try {
            while (!sessionFactory.isAborted()) {
                ConcurrentHandler handler = queue.poll(100, TimeUnit.MILLISECONDS);
                if (handler == null) {
                    if (finished.get() && queue.isEmpty()) {
                        return;
                    }
                    continue;
                }
                try {
                    handler.executeConcurrentProcess();
                } catch (CommonException e) {
                    sessionFactory.warn("Item skipped: {}", e.getMessage());
                    ignorableExceptions.add(e);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw CommonException.build(e);
        }
    }
}
