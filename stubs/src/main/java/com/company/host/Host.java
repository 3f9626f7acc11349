// Stand-in for the host's worker process: runs one request file through the entry of its type and prints the status.
package com.company.host;

import com.company.core.dao.Repository;
import com.company.core.entry.AbstractEntry;
import com.company.core.entry.EntryService;
import com.company.util.resources.SharedResourcesProducer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.File;
import java.nio.file.Path;

import org.apache.logging.log4j.simple.SimpleLoggerContextFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** Settings are system properties: repository.dir (required), graph.tenant and the others the code reads. */
public final class Host {

    private Host() {
    }

    public static void main(String[] args) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        PrimaryProtocol.Status status = run(mapper.readValue(new File(args[0]), PrimaryProtocol.Request.class));
        System.out.println(mapper.writerWithDefaultPrettyPrinter().writeValueAsString(status));
        System.exit(status.getError() == null ? 0 : 1);
    }

    /** Loads the repository from repository.dir, runs the request's entry in a Spring context and saves the repository. */
    public static PrimaryProtocol.Status run(PrimaryProtocol.Request request) {
        // Spring logs through the Log4j API, which has no logging backend here; its simple one stays quiet.
        System.setProperty("log4j2.loggerContextFactory", SimpleLoggerContextFactory.class.getName());
        Repository.load(Path.of(System.getProperty("repository.dir")));
        SharedResourcesProducer<PrimaryProtocol.Status> producer = new SharedResourcesProducer<>();
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.company")) {
            context.getBeansOfType(AbstractEntry.class).values().stream()
                    .filter(entry -> entry.getClass().getAnnotation(EntryService.class).value().name().equals(request.entryType()))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("No entry for entry type " + request.entryType()))
                    .run(request, producer);
        }
        Repository.save();
        return producer.get();
    }
}
