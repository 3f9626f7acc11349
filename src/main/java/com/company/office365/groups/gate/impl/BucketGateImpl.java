/*
 * Typed gate for Graph planner buckets; it adds nothing to the inherited Office 365 gate beyond
 * handing it the groups session factory.
 */
package com.company.office365.groups.gate.impl;

import com.company.office365.groups.data.GroupsSessionFactory;
import com.company.office365.groups.gate.BucketGate;
import com.company.office365.groups.gate.model.Bucket;
import com.company.office365.outlook.gate.AbstractOffice365Gate;

public class BucketGateImpl extends AbstractOffice365Gate<Bucket> implements BucketGate {

    public BucketGateImpl(GroupsSessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
