// Stand-in for the host's handler that only binds its session: the work is done later, elsewhere (e.g. by a worker).
package com.company.core.handler;

import com.company.core.data.SessionFactory;

public abstract class VoidHandler<S extends SessionFactory<?, ?>> extends Handler<Void, S> {

    @Override
    protected Void handle() {
        return null;
    }
}
