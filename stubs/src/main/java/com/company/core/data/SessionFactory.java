// Stand-in for the host's session: request, factories, cache, counters, log and the status of one run.
package com.company.core.data;

import com.company.core.dao.DaoFactory;
import com.company.core.dao.model.PointRow;
import com.company.core.gate.GateFactory;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.util.resources.SharedResourcesProducer;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.logging.log4j.message.ParameterizedMessage;

public abstract class SessionFactory<D extends DaoFactory, G extends GateFactory> {

    private final PrimaryProtocol.Request request;
    private final SharedResourcesProducer<PrimaryProtocol.Status> resourcesProducer;
    private final PrimaryProtocol.Status.Builder status = PrimaryProtocol.Status.newBuilder();
    // Values may be null, which a ConcurrentHashMap refuses.
    private final Map<Object, Object> cache = Collections.synchronizedMap(new HashMap<>());
    private final Map<MeasureType, Measure> measures = new ConcurrentHashMap<>();
    private final PipeProvider pipeProvider = new PipeProvider(this);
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
    public String getName() { return request.entryType() + "-" + request.type(); }
    public void putCachedValue(Object key, Object value) { cache.put(key, value); }
    public Object getCachedValue(Object key) { return cache.get(key); }

    /** A run started from the command line is never stopped from outside. */
    public boolean isAborted() {
        return false;
    }

    public void info(String format, Object... args) { log("INFO", format, args); }
    public void debug(String format, Object... args) { log("DEBUG", format, args); }
    public void warn(String format, Object... args) { log("WARN", format, args); }

    private void log(String level, String format, Object[] args) {
        System.out.println("[" + level + "] " + ParameterizedMessage.format(format, args));
    }

    public void addWarning(NotificationService.ID id, Object... args) {
        status.addWarning(id.name(), Arrays.stream(args).map(String::valueOf).collect(Collectors.joining("; ")));
    }

    public Measure measure(MeasureType type) {
        return measures.computeIfAbsent(type, key -> new Measure());
    }

    public static class Measure {
        private final AtomicLong calls = new AtomicLong(), items = new AtomicLong(), millis = new AtomicLong();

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

    public void publishStatus() {
        resourcesProducer.publish(status.build());
    }

    public PointRow getCorrectedLastPointRow(PointRow lastPointRow) {
        return lastPointRow;
    }

    protected List<DetailedInfo> getStepInfos() {
        return List.of();
    }

    protected void fillBackupDetails(Map<String, Object> backupDetails) {
    }

    protected void fillBackupDetails(Map<String, Object> backupDetails, String key, DetailedInfo info) {
        backupDetails.put(key, new Counters(info.getDiscoveredCount().get(), info.getProcessedCount().get(), info.getSavedCount().get()));
    }

    private record Counters(long discovered, long processed, long saved) {
    }

    public void reportBackupDetails() {
        List<Map<String, Object>> steps = getStepInfos().stream().map(info -> {
            Map<String, Object> step = new LinkedHashMap<>();
            step.put("step", info.getStep().name());
            fillBackupDetails(step, "items", info);
            step.put("elapsedMs", info.getElapsedMillis());
            return step;
        }).toList();
        Map<String, Object> backupDetails = new LinkedHashMap<>();
        fillBackupDetails(backupDetails);
        measures.forEach((type, measure) -> debug("Measure {}: {}", type, measure));
        status.setSteps(steps).setBackupDetails(backupDetails);
    }
}
