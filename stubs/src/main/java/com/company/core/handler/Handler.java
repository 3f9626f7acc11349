// Stand-in for the host's handler base: a unit of work bound to a session, which may run child handlers on it.
package com.company.core.handler;

import com.company.core.data.SessionFactory;

public abstract class Handler<R, S extends SessionFactory<?, ?>> {

    private S sessionFactory;

    public static <R, S extends SessionFactory<?, ?>> R handle(Handler<R, S> handler, S sessionFactory) {
        handler.setSessionFactory(sessionFactory);
        return handler.handle();
    }

    protected abstract R handle();

    public S getSessionFactory() { return sessionFactory; }
    public void setSessionFactory(S sessionFactory) { this.sessionFactory = sessionFactory; }

    /** A child may be written for a base session type; this session is one of them. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> T handleChild(Handler<T, ?> child) {
        return (T) handle((Handler) child, getSessionFactory());
    }
}
