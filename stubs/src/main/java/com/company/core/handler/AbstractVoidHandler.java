// Stand-in for the host's handler without a result.
package com.company.core.handler;

import com.company.core.data.SessionFactory;

public abstract class AbstractVoidHandler<S extends SessionFactory<?, ?>> extends Handler<Void, S> {

    @Override
    protected Void handle() {
        voidHandle();
        return null;
    }

    protected abstract void voidHandle();
}
