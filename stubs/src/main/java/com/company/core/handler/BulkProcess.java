// Stand-in for the host's queue worker: hands items to process() in batches until the producers are done and the queue is empty.
package com.company.core.handler;

import com.company.core.data.SessionFactory;
import com.company.product.exception.CommonException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BulkProcess<T> implements Runnable {

    private final SessionFactory<?, ?> sessionFactory;
    private final BlockingQueue<T> queue;
    /** Set by the producer side once nothing more will be queued. */
    private final AtomicBoolean finished;
    private final int batch;

    protected BulkProcess(SessionFactory<?, ?> sessionFactory, BlockingQueue<T> queue, AtomicBoolean finished, int batch) {
        this.sessionFactory = sessionFactory;
        this.queue = queue;
        this.finished = finished;
        this.batch = batch;
    }

    protected abstract void process(List<T> items);

    @Override
    public void run() {
        RuntimeException failure = null;
        try {
            while (!sessionFactory.isAborted()) {
                T first = queue.poll(100, TimeUnit.MILLISECONDS);
                if (first != null) {
                    List<T> items = new ArrayList<>(List.of(first));
                    queue.drainTo(items, batch - 1);
                    // After a failure the queue is still drained, so no producer stays blocked on it.
                    if (failure == null) {
                        try {
                            process(items);
                        } catch (RuntimeException e) {
                            failure = e;
                        }
                    }
                } else if (finished.get() && queue.isEmpty()) {
                    if (failure != null) {
                        throw failure;
                    }
                    return;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw CommonException.build(e);
        }
    }
}
