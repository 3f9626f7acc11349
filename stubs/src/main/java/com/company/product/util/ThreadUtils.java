// Stand-in for the host's thread helper: waits for every future and rethrows the first failure.
package com.company.product.util;

import com.company.product.exception.CommonException;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final class ThreadUtils {

    private ThreadUtils() {
    }

    /** All futures are waited for before the first failure is thrown, so no worker outlives the call. */
    public static void waitCompleteFutures(List<Future<?>> futures) {
        Throwable failure = null;
        for (Future<?> future : futures) {
            try {
                future.get();
            } catch (ExecutionException e) {
                failure = failure == null ? e.getCause() : failure;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                failure = failure == null ? e : failure;
            }
        }
        if (failure instanceof Error error) {
            throw error;
        }
        if (failure != null) {
            throw failure instanceof RuntimeException runtime ? runtime : CommonException.build(failure);
        }
    }
}
