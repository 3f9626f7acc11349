// Stand-in for the host's session helpers: background tasks, merged step counters and the blob format of a point.
package com.company.core.util;

import com.company.core.dao.model.PointRow;
import com.company.core.data.DetailedInfo;
import com.company.core.data.SessionFactory;
import com.company.product.api.plugin.features.job.JobConstants;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class SessionUtil {

    // Daemon threads, so a finished run does not wait for idle pool threads.
    private static final ExecutorService POOL = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        return thread;
    });

    private SessionUtil() {
    }

    /** The names label the thread in the host's logs; this log shows no threads. */
    public static Future<?> async(Runnable task, String... names) {
        return POOL.submit(task);
    }

    public static DetailedInfo mergeInfos(JobConstants.EXECUTION_LOGICAL_STEP step, DetailedInfo... infos) {
        DetailedInfo merged = new DetailedInfo(step);
        Arrays.stream(infos).forEach(merged::add);
        return merged;
    }

    /** The repository stand-in writes every blob in one (the current) format. */
    public static boolean isV3(SessionFactory<?, ?> sessionFactory, PointRow pointRow) {
        return true;
    }

    /** Discovery only estimates some counts (a conversation per message); the processed count replaces the estimate. */
    public static void acquireItemsCount(DetailedInfo info) {
        info.getDiscoveredCount().set(info.getProcessedCount().get());
    }
}
