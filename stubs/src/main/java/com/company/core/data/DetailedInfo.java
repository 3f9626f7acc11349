// Stand-in for the host's step counters: discovered, processed and saved items of one logical step.
package com.company.core.data;

import com.company.product.api.plugin.features.job.JobConstants;

import java.util.concurrent.atomic.AtomicLong;

public class DetailedInfo {

    private final JobConstants.EXECUTION_LOGICAL_STEP step;
    private final AtomicLong discoveredCount = new AtomicLong(), processedCount = new AtomicLong(), savedCount = new AtomicLong();
    private volatile long startedAt, finishedAt;

    public DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP step) {
        this.step = step;
    }

    public JobConstants.EXECUTION_LOGICAL_STEP getStep() { return step; }
    public AtomicLong getDiscoveredCount() { return discoveredCount; }
    public AtomicLong getProcessedCount() { return processedCount; }
    public AtomicLong getSavedCount() { return savedCount; }
    public void started() { startedAt = System.currentTimeMillis(); }
    public void finished() { finishedAt = System.currentTimeMillis(); }

    /** Adds the other's counters and widens the time span to cover its own. */
    public void add(DetailedInfo other) {
        discoveredCount.addAndGet(other.discoveredCount.get());
        processedCount.addAndGet(other.processedCount.get());
        savedCount.addAndGet(other.savedCount.get());
        if (other.startedAt > 0 && (startedAt == 0 || other.startedAt < startedAt)) {
            startedAt = other.startedAt;
        }
        finishedAt = Math.max(finishedAt, other.finishedAt);
    }

    /** 0 until both started() and finished() were called. */
    public long getElapsedMillis() {
        return startedAt > 0 && finishedAt >= startedAt ? finishedAt - startedAt : 0;
    }
}
