// Stand-in for the host's protocol extension: the entry types a request names.
package com.nakivo.nbr.controller.remote.protocol;

public final class JavaProtocolExtender {

    private JavaProtocolExtender() {
    }

    public enum EntryType {
        GROUP_MAILBOX
    }
}
