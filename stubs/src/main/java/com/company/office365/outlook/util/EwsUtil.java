// Stand-in for the Outlook module's EWS helpers: EWS item ids in the REST (Graph) form.
package com.company.office365.outlook.util;

public final class EwsUtil {

    // EWS ids are base64; Graph writes the same id URL-safe.
    public static String convertToMsGraphFormat(String id) {
        return id == null ? null : id.replace('/', '-').replace('+', '_');
    }
}
