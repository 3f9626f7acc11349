// Stand-in for the host's request accessors: the fields of the session's request.
package com.company.core.util;

import com.company.core.data.SessionFactory;
import com.nakivo.nbr.controller.remote.protocol.OlrProtocol;

import java.util.List;

public final class ProtobufUtil {

    private ProtobufUtil() {
    }

    public static int getRequestFlags(SessionFactory<?, ?> s) { return s.getRequest().flags(); }
    public static String getSourceOffice365Mailbox(SessionFactory<?, ?> s, int index) { return s.getRequest().mailboxes().get(index); }
    public static String getRecoveryType(SessionFactory<?, ?> s) { return s.getRequest().recoveryType(); }
    public static String getRecoveryOverwriteBehavior(SessionFactory<?, ?> s) { return s.getRequest().overwriteBehavior(); }
    public static String getRecoveryTarget(SessionFactory<?, ?> s) { return s.getRequest().recoveryTarget(); }
    public static List<OlrProtocol.ExchangeExport> getExports(SessionFactory<?, ?> s) { return s.getRequest().exports(); }
    public static String getVid(SessionFactory<?, ?> s) { return s.getRequest().vid(); }
    public static String getQuery(SessionFactory<?, ?> s) { return s.getRequest().query(); }
    public static String getTarget(SessionFactory<?, ?> s) { return s.getRequest().target(); }
}
