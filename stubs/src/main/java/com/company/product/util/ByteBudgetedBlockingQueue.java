// Stand-in for the host's bounded queue: blocks when either the item count or the weighed bytes are used up.
package com.company.product.util;

import java.util.AbstractQueue;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.ToLongFunction;

/**
 * An empty queue always takes one item, so an item heavier than the whole budget still passes.
 * Each item's weight is kept from when it entered, so the budget balances on removal.
 */
public class ByteBudgetedBlockingQueue<T> extends AbstractQueue<T> implements BlockingQueue<T> {

    private final ArrayDeque<T> items = new ArrayDeque<>();
    private final ArrayDeque<Long> weights = new ArrayDeque<>();
    private final int capacity;
    private final long byteCapacity;
    private final ToLongFunction<T> weigher;
    private long bytesInUse;

    public ByteBudgetedBlockingQueue(int capacity, long byteCapacity, ToLongFunction<T> weigher) {
        this.capacity = capacity;
        this.byteCapacity = byteCapacity;
        this.weigher = weigher;
    }

    private boolean fits(long weight) {
        return items.isEmpty() || (items.size() < capacity && bytesInUse + weight <= byteCapacity);
    }

    private boolean enqueue(T item, long weight) {
        items.add(item);
        weights.add(weight);
        bytesInUse += weight;
        notifyAll();
        return true;
    }

    @Override
    public synchronized boolean offer(T item) {
        long weight = weigher.applyAsLong(item);
        return fits(weight) && enqueue(item, weight);
    }

    @Override
    public synchronized boolean offer(T item, long timeout, TimeUnit unit) throws InterruptedException {
        long weight = weigher.applyAsLong(item);
        long end = System.nanoTime() + unit.toNanos(timeout);
        while (!fits(weight)) {
            long left = end - System.nanoTime();
            if (left <= 0) {
                return false;
            }
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
        return enqueue(item, weight);
    }

    /** The deadline arithmetic wraps safely, so Long.MAX_VALUE nanoseconds waits for good. */
    @Override
    public void put(T item) throws InterruptedException {
        offer(item, Long.MAX_VALUE, TimeUnit.NANOSECONDS);
    }

    @Override
    public synchronized T poll() {
        if (items.isEmpty()) {
            return null;
        }
        bytesInUse -= weights.poll();
        notifyAll();
        return items.poll();
    }

    @Override
    public synchronized T poll(long timeout, TimeUnit unit) throws InterruptedException {
        long end = System.nanoTime() + unit.toNanos(timeout);
        while (items.isEmpty()) {
            long left = end - System.nanoTime();
            if (left <= 0) {
                return null;
            }
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
        return poll();
    }

    @Override
    public T take() throws InterruptedException {
        return poll(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
    }

    @Override public synchronized T peek() { return items.peek(); }
    @Override public synchronized int size() { return items.size(); }
    @Override public synchronized int remainingCapacity() { return capacity - items.size(); }
    public synchronized long estimatedBytesInUse() { return bytesInUse; }

    @Override
    public int drainTo(Collection<? super T> target) {
        return drainTo(target, Integer.MAX_VALUE);
    }

    /**
     * Unlike the BlockingQueue contract, which throws IllegalArgumentException when target is this
     * queue, this stub has no such check, so it keeps polling and re-adding the same items up to
     * maxElements times.
     */
    @Override
    public synchronized int drainTo(Collection<? super T> target, int maxElements) {
        int count = 0;
        for (; count < maxElements && !items.isEmpty(); count++) {
            target.add(poll());
        }
        return count;
    }

    /** A snapshot: the queue changes under other threads. */
    @Override
    public synchronized Iterator<T> iterator() {
        return new ArrayList<>(items).iterator();
    }
}
