// Stand-in for the host's gate request: the path, API version, query options and body a gate sends to Microsoft Graph.
package com.company.core.data;

import com.company.core.util.GraphMailboxThrottle;

import java.util.LinkedHashMap;
import java.util.Map;

public class GateCriteria {

    private final String path;
    private final String version;
    private final Map<String, Object> params = new LinkedHashMap<>();
    private Object body;
    // Set by the gate on one thread, read by the caller on another.
    private volatile FetchOutcome fetchOutcome;

    public GateCriteria(String path, String version) {
        this.path = path;
        this.version = version;
    }

    public String getPath() { return path; }
    public Object getParam(String name) { return params.get(name); }
    public Object getBody() { return body; }
    public FetchOutcome getFetchOutcome() { return fetchOutcome; }

    public GateCriteria setParam(String name, Object value) {
        params.put(name, value);
        return this;
    }

    // The in-process Graph stand-in has no tokens, throttling, request ids or timeouts, so these are not kept.
    public GateCriteria setGrantType(String grantType) { return this; }
    public GateCriteria setMailboxKey(GraphMailboxThrottle.Key mailboxKey) { return this; }
    public GateCriteria setRequestId(String requestId) { return this; }
    public GateCriteria setIndependent(boolean independent) { return this; }
    public GateCriteria setReadTimeout(int readTimeout) { return this; }

    /** The body is sent as JSON, the one format there is. */
    public GateCriteria setBody(Object body, BodyFormat bodyFormat) {
        this.body = body;
        return this;
    }

    public GateCriteria setFetchOutcome(FetchOutcome fetchOutcome) {
        this.fetchOutcome = fetchOutcome;
        return this;
    }

    @Override
    public String toString() {
        return version + "/" + path + (params.isEmpty() ? "" : " " + params);
    }
}
