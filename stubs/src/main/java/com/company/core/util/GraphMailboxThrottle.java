// Stand-in for the host's per-mailbox throttle: a semaphore per mailbox (setting graph.mailbox.permits) around Graph calls.
package com.company.core.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.SessionFactory;
import com.company.product.exception.CommonException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

public final class GraphMailboxThrottle {

    private static final Map<Key, Semaphore> SEMAPHORES = new ConcurrentHashMap<>();

    private GraphMailboxThrottle() {
    }

    public record Key(String mailbox) {
    }

    public static Key keyFor(SessionFactory<?, ?> sessionFactory, String mailbox) {
        return new Key(mailbox);
    }

    public static void acquire(SessionFactory<?, ?> sessionFactory, Key key) {
        Semaphore semaphore = SEMAPHORES.computeIfAbsent(key,
                k -> new Semaphore(ApplicationContextProvider.getIntProperty("graph.mailbox.permits", 4)));
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw CommonException.build(e);
        }
    }

    public static void release(Key key) {
        SEMAPHORES.get(key).release();
    }
}
