// Stand-in for the host's queue helper: a blocking put that turns an interrupt into a CommonException.
package com.company.product.util;

import com.company.product.exception.CommonException;

import java.util.concurrent.BlockingQueue;

public final class QueueUtils {

    private QueueUtils() {
    }

    public static <T> void offer(T item, BlockingQueue<? super T> queue) {
        try {
            queue.put(item);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw CommonException.build(e);
        }
    }
}
