// Stand-in for the host's primary protocol: the request read from a JSON file and the status the start prints.
package com.nakivo.nbr.controller.remote.protocol;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the request record and a Status built through a Builder that writes straight into one
 * Status instance; build returns that same object, so setters called after build still change it,
 * and Jackson leaves out any field still null.
 */
public final class PrimaryProtocol {

    private PrimaryProtocol() {
    }

    /** recoveryTarget is "mailboxId/driveId" (the drive part optional); vid, query and target serve browsing; fullActive backs up with no last point. */
    public record Request(String type, String entryType, int flags, List<String> mailboxes, String savepointId,
                          String recoveryType, String overwriteBehavior, String recoveryTarget,
                          List<OlrProtocol.ExchangeExport> exports, String vid, String query, String target,
                          boolean fullActive) {
    }

    /** Several workers may add warnings at once. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static class Status {
        private Object result;
        private String pointId;
        private List<Map<String, Object>> steps;
        private Map<String, Object> backupDetails;
        private final List<Warning> warnings = new CopyOnWriteArrayList<>();
        private Error error;
        private OlrResults.Builder olr;

        public Error getError() { return error; }

        public static Builder newBuilder() { return new Builder(); }

        public record Warning(String id, String text) {
        }

        public record Error(int code, String message) {
        }

        public static class Builder {
            private final Status status = new Status();

            public Builder setResult(Object result) { status.result = result; return this; }
            public Builder setPointId(String pointId) { status.pointId = pointId; return this; }
            public Builder setSteps(List<Map<String, Object>> steps) { status.steps = steps; return this; }
            public Builder setBackupDetails(Map<String, Object> details) { status.backupDetails = details; return this; }
            public Builder addWarning(String id, String text) { status.warnings.add(new Warning(id, text)); return this; }
            public Builder setError(int code, String message) { status.error = new Error(code, message); return this; }
            public Builder setOlr(OlrResults.Builder olr) { status.olr = olr; return this; }
            public Status build() { return status; }
        }

        public static class OlrResults {
            public static Builder newBuilder() { return new Builder(); }

            /**
             * Field visibility ANY lets Jackson serialize the private helper field, which has no
             * getter.
             */
            @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
            public static class Builder {
                private String helper;

                public Builder setHelper(String helper) { this.helper = helper; return this; }
            }
        }
    }
}
