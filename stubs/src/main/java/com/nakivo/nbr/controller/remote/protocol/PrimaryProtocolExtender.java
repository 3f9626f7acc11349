// Stand-in for the host's protocol extension: the error codes a status can carry.
package com.nakivo.nbr.controller.remote.protocol;

public final class PrimaryProtocolExtender {

    private PrimaryProtocolExtender() {
    }

    public enum ErrorCode {
        FULL_ACTIVE_BACKUP_REQUIRED(101), NOT_ENOUGH_PERMISSION(102);

        private final int code;

        ErrorCode(int code) { this.code = code; }

        public int getCode() { return code; }
    }
}
