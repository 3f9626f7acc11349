// Stand-in for the host's worker process: runs one request file through the entry of its type and prints the status.
package com.company.host;

import com.company.core.dao.Repository;
import com.company.core.entry.AbstractEntry;
import com.company.core.entry.EntryService;
import com.company.util.resources.SharedResourcesProducer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.File;
import java.nio.file.Path;

import org.apache.logging.log4j.simple.SimpleLoggerContextFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

/** Settings are system properties: repository.dir (required), graph.tenant and the others the code reads. */
public final class Host {

    private Host() {
    }

    public static void main(String[] args) throws Exception {
        // Spring logs through the Log4j API, which has no logging backend here; its simple one stays quiet.
        System.setProperty("log4j2.loggerContextFactory", SimpleLoggerContextFactory.class.getName());
        ObjectMapper mapper = new ObjectMapper();
        PrimaryProtocol.Request request = mapper.readValue(new File(args[0]), PrimaryProtocol.Request.class);
        Repository.load(Path.of(System.getProperty("repository.dir")));
        SharedResourcesProducer<PrimaryProtocol.Status> producer = new SharedResourcesProducer<>();
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.company")) {
            findEntry(JavaProtocolExtender.EntryType.valueOf(request.getEntryType()))
                    .getDeclaredConstructor().newInstance()
                    .run(request, producer);
        }
        Repository.save();
        PrimaryProtocol.Status status = producer.get();
        System.out.println(mapper.writerWithDefaultPrettyPrinter().writeValueAsString(status));
        System.exit(status.getError() == null ? 0 : 1);
    }

    /** The entry class whose @EntryService names the entry type. */
    private static Class<? extends AbstractEntry<?>> findEntry(JavaProtocolExtender.EntryType entryType) throws ClassNotFoundException {
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(EntryService.class));
        for (BeanDefinition candidate : scanner.findCandidateComponents("com.company")) {
            Class<?> type = Class.forName(candidate.getBeanClassName());
            if (type.getAnnotation(EntryService.class).value() == entryType) {
                @SuppressWarnings("unchecked")
                Class<? extends AbstractEntry<?>> entryClass = (Class<? extends AbstractEntry<?>>) type;
                return entryClass;
            }
        }
        throw new IllegalArgumentException("No entry for entry type " + entryType);
    }
}
