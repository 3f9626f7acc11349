package com.company.office365.groups;

import com.company.core.dao.Repository;
import com.company.host.Host;
import com.company.product.row.AbstractRow;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs requests the way the start does: through Host.run on a copy of the sample tenant and a
 * repository folder of the test's own.
 */
public abstract class JobTestSupport {

    protected static final ObjectMapper MAPPER = new ObjectMapper();

    @TempDir
    protected Path dir;

    @BeforeEach
    void useOwnTenantAndRepository() throws IOException {
        Files.copy(Path.of("samples/tenant.json"), dir.resolve("tenant.json"));
        System.setProperty("graph.tenant", dir.resolve("tenant.json").toString());
        System.setProperty("repository.dir", dir.resolve("repo").toString());
    }

    @AfterEach
    void clearSettings() {
        List.of("outlook.ews", "repository.stream", "product.version").forEach(System::clearProperty);
    }

    /** The request is given as JSON; entryType is added. */
    protected PrimaryProtocol.Status run(String json) throws Exception {
        ObjectNode request = (ObjectNode) MAPPER.readTree(json);
        request.put("entryType", "GROUP_MAILBOX");
        return Host.run(MAPPER.treeToValue(request, PrimaryProtocol.Request.class));
    }

    /** The status as the start prints it. */
    protected ObjectNode json(PrimaryProtocol.Status status) {
        return MAPPER.valueToTree(status);
    }

    protected ObjectNode tenant() throws IOException {
        return (ObjectNode) MAPPER.readTree(dir.resolve("tenant.json").toFile());
    }

    protected void editTenant(Consumer<ObjectNode> edit) throws IOException {
        ObjectNode tenant = tenant();
        edit.accept(tenant);
        MAPPER.writeValue(dir.resolve("tenant.json").toFile(), tenant);
    }

    /** Rows of one kind in the repository as the last run saved it. */
    protected <R extends AbstractRow> List<R> rows(Class<R> type) {
        Repository.load(dir.resolve("repo"));
        return Repository.select(type, row -> true);
    }
}
