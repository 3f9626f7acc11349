// Stand-in for the host's primary protocol: the request read from a JSON file and the status the start prints.
package com.nakivo.nbr.controller.remote.protocol;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PrimaryProtocol {

    private PrimaryProtocol() {
    }

    /** Jackson fills the fields; the handlers read them through ProtobufUtil. */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static class Request {
        private String type;
        private String entryType;
        private int flags;
        private List<String> mailboxes;
        private String savepointId;
        private String recoveryType;
        private String overwriteBehavior;
        /** "mailboxId/driveId"; the drive part is optional. */
        private String recoveryTarget;
        private List<OlrProtocol.ExchangeExport> exports;
        // Browsing: the item to open, list or detail, the search text and the download folder.
        private String vid;
        private String query;
        private String target;

        public String getType() { return type; }
        public String getEntryType() { return entryType; }
        public int getFlags() { return flags; }
        public List<String> getMailboxes() { return mailboxes; }
        public String getSavepointId() { return savepointId; }
        public String getRecoveryType() { return recoveryType; }
        public String getOverwriteBehavior() { return overwriteBehavior; }
        public String getRecoveryTarget() { return recoveryTarget; }
        public List<OlrProtocol.ExchangeExport> getExports() { return exports; }
        public String getVid() { return vid; }
        public String getQuery() { return query; }
        public String getTarget() { return target; }
    }

    /** What a run hands back to the host; several workers may add warnings at once. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Status {
        private Object result;
        private String pointId;
        private List<Map<String, Object>> steps;
        private Map<String, Object> backupDetails;
        private final List<Warning> warnings = new CopyOnWriteArrayList<>();
        private Error error;
        private OlrResults olr;

        public Object getResult() { return result; }
        public String getPointId() { return pointId; }
        public List<Map<String, Object>> getSteps() { return steps; }
        public Map<String, Object> getBackupDetails() { return backupDetails; }
        public List<Warning> getWarnings() { return warnings; }
        public Error getError() { return error; }
        public OlrResults getOlr() { return olr; }

        public static Builder newBuilder() {
            return new Builder();
        }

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
            public Builder setOlr(OlrResults.Builder olr) { status.olr = olr.build(); return this; }

            public Status build() {
                return status;
            }
        }

        /** The item-level recovery part of the status: the helper id of the run. */
        public static class OlrResults {
            private String helper;

            public String getHelper() { return helper; }

            public static Builder newBuilder() {
                return new Builder();
            }

            public static class Builder {
                private final OlrResults olr = new OlrResults();

                public Builder setHelper(String helper) { olr.helper = helper; return this; }

                public OlrResults build() {
                    return olr;
                }
            }
        }
    }
}
