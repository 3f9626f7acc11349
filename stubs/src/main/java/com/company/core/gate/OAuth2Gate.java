// Stand-in for the host's OAuth2 gate: answers whether the tenant granted the application every permission scope named.
package com.company.core.gate;

public interface OAuth2Gate<T> {

    boolean hasPermission(String... scopes);
}
