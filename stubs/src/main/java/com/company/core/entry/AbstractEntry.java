// Stand-in for the host's plug-in base: builds the session and runs the handler the request type asks for.
package com.company.core.entry;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.SessionFactory;
import com.company.core.handler.Handler;
import com.company.product.exception.CommonException;
import com.company.util.resources.SharedResourcesProducer;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

public abstract class AbstractEntry<S extends SessionFactory<?, ?>> {

    protected <T> T getBean(Class<T> type) {
        return ApplicationContextProvider.getBean(type);
    }

    public abstract S createSessionFactory(PrimaryProtocol.Request request, SharedResourcesProducer<PrimaryProtocol.Status> resourcesProducer);

    protected abstract Handler<?, S> getBackupHandler();
    protected abstract Handler<?, S> getDeleteBackupHandler();
    protected abstract Handler<?, S> getOpenHandler();
    protected abstract Handler<?, S> getListHandler();
    protected abstract Handler<?, S> getDetailedInfoHandler();
    protected abstract Handler<?, S> getRecoveryHandler();
    protected abstract Handler<?, S> getDownloadHandler();
    protected abstract Handler<?, S> getSearchHandler();
    protected abstract Handler<?, S> getCopyHandler();

    private Handler<?, S> getHandler(String type) {
        return switch (String.valueOf(type)) {
            case "BACKUP" -> getBackupHandler();
            case "DELETE_BACKUP" -> getDeleteBackupHandler();
            case "OPEN" -> getOpenHandler();
            case "LIST" -> getListHandler();
            case "DETAIL" -> getDetailedInfoHandler();
            case "RECOVERY" -> getRecoveryHandler();
            case "DOWNLOAD" -> getDownloadHandler();
            case "SEARCH" -> getSearchHandler();
            case "COPY" -> getCopyHandler();
            default -> throw CommonException.unsupported("request type \"" + type + "\"");
        };
    }

    /** The result or a CommonException goes into the status, which is published either way; other failures go on to the host. */
    public Object run(PrimaryProtocol.Request request, SharedResourcesProducer<PrimaryProtocol.Status> resourcesProducer) {
        S sessionFactory = createSessionFactory(request, resourcesProducer);
        try {
            Object result = Handler.handle(getHandler(request.type()), sessionFactory);
            sessionFactory.getStatus().setResult(result);
            return result;
        } catch (CommonException e) {
            sessionFactory.warn("Request failed: {}", e.getMessage());
            sessionFactory.getStatus().setError(e.getCode(), e.getMessage());
            return null;
        } finally {
            sessionFactory.publishStatus();
        }
    }
}
