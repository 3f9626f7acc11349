// Stand-in for the host's item-level recovery protocol: the exported objects of a recovery request.
package com.nakivo.nbr.controller.remote.protocol;

import java.util.List;

public final class OlrProtocol {

    private OlrProtocol() {
    }

    /** Each object is a path of vids, "Prefix:id/Prefix:id/...", from the root down to the item. */
    public record ExchangeExport(List<String> objects) {
        public List<String> getObjectsList() {
            return objects;
        }
    }
}
