// Stand-in for the host's OAuth2 gate: answers whether the tenant granted the application the named permission scopes.
package com.company.core.gate;

public interface OAuth2Gate<T> {

    /** True when every scope named is granted. */
    boolean hasPermission(String... scopes);
}
