// Stand-in for the host's gate request: the path, API version, query options and body a gate sends to Microsoft Graph.
package com.company.core.data;

import com.company.core.util.GraphMailboxThrottle;

import java.util.LinkedHashMap;
import java.util.Map;

public class GateCriteria {

    private final String path;
    private final String version;
    private final Map<String, Object> params = new LinkedHashMap<>();
    // Kept as the request would carry them; the in-process Graph stand-in has no tokens, throttling or timeouts.
    private String grantType;
    private GraphMailboxThrottle.Key mailboxKey;
    private String requestId;
    private boolean independent;
    private int readTimeout;
    private Object body;
    private BodyFormat bodyFormat;
    // Set by the gate on one thread, read by the caller on another.
    private volatile FetchOutcome fetchOutcome;

    public GateCriteria(String path, String version) {
        this.path = path;
        this.version = version;
    }

    public String getPath() {
        return path;
    }

    public String getVersion() {
        return version;
    }

    public GateCriteria setParam(String name, Object value) {
        params.put(name, value);
        return this;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public Object getParam(String name) {
        return params.get(name);
    }

    public GateCriteria setGrantType(String grantType) {
        this.grantType = grantType;
        return this;
    }

    public GateCriteria setMailboxKey(GraphMailboxThrottle.Key mailboxKey) {
        this.mailboxKey = mailboxKey;
        return this;
    }

    public GateCriteria setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public GateCriteria setIndependent(boolean independent) {
        this.independent = independent;
        return this;
    }

    public GateCriteria setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public GateCriteria setBody(Object body, BodyFormat bodyFormat) {
        this.body = body;
        this.bodyFormat = bodyFormat;
        return this;
    }

    public Object getBody() {
        return body;
    }

    public FetchOutcome getFetchOutcome() {
        return fetchOutcome;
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
