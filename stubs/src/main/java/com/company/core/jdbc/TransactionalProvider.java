// Stand-in for the host's transaction wrapper: the repository stand-in has no transactions, so the work just runs.
package com.company.core.jdbc;

import com.company.core.data.SessionFactory;

public final class TransactionalProvider {

    private TransactionalProvider() {
    }

    public static void wrap(Runnable work, SessionFactory<?, ?> sessionFactory) {
        work.run();
    }
}
