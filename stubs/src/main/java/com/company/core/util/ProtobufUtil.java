// Stand-in for the host's request accessors: the fields of the session's request.
package com.company.core.util;

import com.company.core.data.SessionFactory;
import com.nakivo.nbr.controller.remote.protocol.OlrProtocol;

import java.util.List;

public final class ProtobufUtil {

    private ProtobufUtil() {
    }

    public static int getRequestFlags(SessionFactory<?, ?> s) { return s.getRequest().getFlags(); }
    public static String getSourceOffice365Mailbox(SessionFactory<?, ?> s, int index) { return s.getRequest().getMailboxes().get(index); }
    public static String getRecoveryType(SessionFactory<?, ?> s) { return s.getRequest().getRecoveryType(); }
    public static String getRecoveryOverwriteBehavior(SessionFactory<?, ?> s) { return s.getRequest().getOverwriteBehavior(); }
    public static String getRecoveryTarget(SessionFactory<?, ?> s) { return s.getRequest().getRecoveryTarget(); }
    public static List<OlrProtocol.ExchangeExport> getExports(SessionFactory<?, ?> s) { return s.getRequest().getExports(); }
    public static String getSavepointId(SessionFactory<?, ?> s) { return s.getRequest().getSavepointId(); }
    public static String getVid(SessionFactory<?, ?> s) { return s.getRequest().getVid(); }
    public static String getQuery(SessionFactory<?, ?> s) { return s.getRequest().getQuery(); }
    public static String getTarget(SessionFactory<?, ?> s) { return s.getRequest().getTarget(); }
}
