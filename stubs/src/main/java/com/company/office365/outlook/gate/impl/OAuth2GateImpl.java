// Stand-in for the Outlook module's OAuth2 gate: checks scopes against those the tenant file grants.
package com.company.office365.outlook.gate.impl;

import com.company.core.data.SessionFactory;
import com.company.core.gate.OAuth2Gate;
import com.company.core.gate.model.TokenInfo;
import com.company.office365.util.GraphTenant;

public class OAuth2GateImpl implements OAuth2Gate<TokenInfo> {

    private final SessionFactory<?, ?> sessionFactory;

    public OAuth2GateImpl(SessionFactory<?, ?> sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    @Override
    public boolean hasPermission(String... scopes) {
        boolean granted = GraphTenant.hasScopes(scopes);
        if (!granted) {
            sessionFactory.warn("Permission not granted: {}", String.join(", ", scopes));
        }
        return granted;
    }
}
