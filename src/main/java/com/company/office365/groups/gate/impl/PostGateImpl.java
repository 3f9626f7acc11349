/*
 * Post gate with no behavior of its own: it passes the groups session factory to the shared Office
 * 365 gate base, which serves every call.
 */
package com.company.office365.groups.gate.impl;

import com.company.office365.groups.data.GroupsSessionFactory;
import com.company.office365.groups.gate.PostGate;
import com.company.office365.groups.gate.model.Post;
import com.company.office365.outlook.gate.AbstractOffice365Gate;

public class PostGateImpl extends AbstractOffice365Gate<Post> implements PostGate {

    public PostGateImpl(GroupsSessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
