// Stand-in for the Outlook module's Graph gate of users.
package com.company.office365.outlook.gate.impl;

import com.company.core.data.SessionFactory;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.outlook.gate.model.item.User;

public class UserGateImpl extends AbstractOffice365Gate<User> {

    public UserGateImpl(SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
