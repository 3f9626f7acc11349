// Stand-in for the host's OAuth2 token model; the in-process Graph stand-in needs no token, only the tenant's granted scopes.
package com.company.core.gate.model;

public class TokenInfo {
}
