// Stand-in for the host's session: request, factories, cache, counters, log and the status of one run.
package com.company.core.data;

import com.company.core.dao.DaoFactory;
import com.company.core.dao.model.PointRow;
import com.company.core.gate.GateFactory;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.util.resources.SharedResourcesProducer;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public abstract class SessionFactory<D extends DaoFactory, G extends GateFactory> {

    private final PrimaryProtocol.Request request;
    private final SharedResourcesProducer<PrimaryProtocol.Status> resourcesProducer;
    private final PrimaryProtocol.Status.Builder status = PrimaryProtocol.Status.newBuilder();
    /** Keys are ints and strings; values may be null, which a ConcurrentHashMap refuses. */
    private final Map<Object, Object> cache = Collections.synchronizedMap(new HashMap<>());
    private final Map<MeasureType, Measure> measures = new ConcurrentHashMap<>();
    private final PipeProvider pipeProvider = new PipeProvider();
    private final AtomicLong totalSize = new AtomicLong();
    private final AtomicLong processedSize = new AtomicLong();
    private D daoFactory;
    private G gateFactory;

    public SessionFactory(PrimaryProtocol.Request request, SharedResourcesProducer<PrimaryProtocol.Status> resourcesProducer) {
        this.request = request;
        this.resourcesProducer = resourcesProducer;
    }

    public PrimaryProtocol.Request getRequest() { return request; }
    public D getDaoFactory() { return daoFactory; }
    public void setDaoFactory(D daoFactory) { this.daoFactory = daoFactory; }
    public G getGateFactory() { return gateFactory; }
    public void setGateFactory(G gateFactory) { this.gateFactory = gateFactory; }
    public AtomicLong getTotalSize() { return totalSize; }
    public AtomicLong getProcessedSize() { return processedSize; }
    public PipeProvider getPipeProvider() { return pipeProvider; }
    public PrimaryProtocol.Status.Builder getStatus() { return status; }

    public String getName() {
        return request.getEntryType() + "-" + request.getType();
    }

    /** A run started from the command line is never stopped from outside. */
    public boolean isAborted() {
        return false;
    }

    public void putCachedValue(Object key, Object value) {
        cache.put(key, value);
    }

    public Object getCachedValue(Object key) {
        return cache.get(key);
    }

    public void info(String format, Object... args) { log("INFO", format, args); }
    public void debug(String format, Object... args) { log("DEBUG", format, args); }
    public void warn(String format, Object... args) { log("WARN", format, args); }

    /** Each "{}" takes the next argument; placeholders beyond the arguments stay as they are. */
    private void log(String level, String format, Object[] args) {
        StringBuilder line = new StringBuilder("[").append(level).append("] ");
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            line.append(format, from, at).append(arg);
            from = at + 2;
        }
        System.out.println(line.append(format.substring(from)));
    }

    public void addWarning(NotificationService.ID id, Object... args) {
        status.addWarning(id.name(), Arrays.stream(args).map(String::valueOf).collect(Collectors.joining("; ")));
    }

    public Measure measure(MeasureType type) {
        return measures.computeIfAbsent(type, key -> new Measure());
    }

    /** Totals of the time spent and items handled in one kind of interaction. */
    public static class Measure {
        private final AtomicLong calls = new AtomicLong();
        private final AtomicLong items = new AtomicLong();
        private final AtomicLong millis = new AtomicLong();

        public void calcInteractionTime(long start) {
            calcInteractionTime(start, 1);
        }

        public void calcInteractionTime(long start, long count) {
            calls.incrementAndGet();
            items.addAndGet(count);
            millis.addAndGet(System.currentTimeMillis() - start);
        }

        @Override
        public String toString() {
            return calls + " calls, " + items + " items, " + millis + " ms";
        }
    }

    /** Hands the status to the host. */
    public void publishStatus() {
        resourcesProducer.publish(status.build());
    }

    /** The base has no previous-point rules. */
    public PointRow getCorrectedLastPointRow(PointRow lastPointRow) {
        return lastPointRow;
    }

    protected List<DetailedInfo> getStepInfos() {
        return List.of();
    }

    protected void fillBackupDetails(Map<String, Object> backupDetails) {
    }

    protected void fillBackupDetails(Map<String, Object> backupDetails, String key, DetailedInfo info) {
        Map<String, Object> counters = new LinkedHashMap<>();
        counters.put("discovered", info.getDiscoveredCount().get());
        counters.put("processed", info.getProcessedCount().get());
        counters.put("saved", info.getSavedCount().get());
        backupDetails.put(key, counters);
    }

    /** Puts the step counters, the backup details and the measured times into the status. */
    public void reportBackupDetails() {
        List<Map<String, Object>> steps = new ArrayList<>();
        for (DetailedInfo info : getStepInfos()) {
            Map<String, Object> step = new LinkedHashMap<>();
            step.put("step", info.getStep().name());
            fillBackupDetails(step, "items", info);
            step.put("elapsedMs", info.getElapsedMillis());
            steps.add(step);
        }
        Map<String, Object> backupDetails = new LinkedHashMap<>();
        fillBackupDetails(backupDetails);
        measures.forEach((type, measure) -> debug("Measure {}: {}", type, measure));
        status.setSteps(steps).setBackupDetails(backupDetails);
    }
}
