/*
 * Registers the group mailbox entry type and maps each operation to a handler. Every getter builds
 * a new handler per call, so handlers hold no shared state. createSessionFactory assembles a
 * session: it creates the groups session factory, links it with a gate factory taken from the bean
 * container in both directions, and attaches the DAO factory. Gates are built with the session
 * factory, so both links must be set before any gate is requested.
 */
package com.company.office365.groups.entry;

import com.company.core.entry.AbstractEntry;
import com.company.core.entry.EntryService;
import com.company.core.handler.Handler;
import com.company.office365.groups.dao.GroupsDaoFactory;
import com.company.office365.groups.data.GroupsSessionFactory;
import com.company.office365.groups.gate.GroupsGateFactory;
import com.company.office365.groups.handler.CopyHandler;
import com.company.office365.groups.handler.DeleteBackupHandler;
import com.company.office365.groups.handler.DetailHandler;
import com.company.office365.groups.handler.DownloadHandler;
import com.company.office365.groups.handler.ListHandler;
import com.company.office365.groups.handler.OpenHandler;
import com.company.office365.groups.handler.SearchHandler;
import com.company.office365.groups.handler.backup.CommonBackupHandler;
import com.company.office365.groups.handler.recovery.CommonRecoveryHandler;
import com.company.util.resources.SharedResourcesProducer;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

/**
 * The annotation binds this entry to EntryType.GROUP_MAILBOX.
 */
@EntryService(JavaProtocolExtender.EntryType.GROUP_MAILBOX)
public class EntryGroups extends AbstractEntry<GroupsSessionFactory<?, ?>> {

    protected Handler<?, GroupsSessionFactory<?, ?>> getDeleteBackupHandler() {
        return new DeleteBackupHandler();
    }

    protected Handler<?, GroupsSessionFactory<?, ?>> getBackupHandler() {
        return new CommonBackupHandler();
    }

    protected Handler<?, GroupsSessionFactory<?, ?>> getOpenHandler() {
        return new OpenHandler();
    }

    protected Handler<?, GroupsSessionFactory<?, ?>> getListHandler() {
        return new ListHandler();
    }

    protected Handler<?, GroupsSessionFactory<?, ?>> getDetailedInfoHandler() {
        return new DetailHandler();
    }

    protected Handler<?, GroupsSessionFactory<?, ?>> getRecoveryHandler() {
        return new CommonRecoveryHandler();
    }

    protected Handler<?, GroupsSessionFactory<?, ?>> getDownloadHandler() {
        return new DownloadHandler();
    }

    protected Handler<?, GroupsSessionFactory<?, ?>> getSearchHandler() {
        return new SearchHandler();
    }

    protected Handler<?, GroupsSessionFactory<?, ?>> getCopyHandler() {
        return new CopyHandler();
    }

    @Override
    public GroupsSessionFactory<?, ?> createSessionFactory(PrimaryProtocol.Request request, SharedResourcesProducer<PrimaryProtocol.Status> resourcesProducer) {
        // Concrete dao and gate types are fixed here, though the method returns the wildcard type.
        GroupsSessionFactory<GroupsDaoFactory, GroupsGateFactory> sessionFactory = new GroupsSessionFactory<>(request, resourcesProducer);
        GroupsGateFactory gateFactory = getBean(GroupsGateFactory.class);
        // Gate implementations take the session factory in their constructors, so the gate factory
        // needs this reference before it creates any gate.
        gateFactory.setSessionFactory(sessionFactory);
        sessionFactory.setGateFactory(gateFactory);
        sessionFactory.setDaoFactory(getBean(GroupsDaoFactory.class));
        return sessionFactory;
    }
}
