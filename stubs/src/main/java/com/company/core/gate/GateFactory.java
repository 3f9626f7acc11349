// Stand-in for the host's gate factory: creates each gate once per session, through its session constructor.
package com.company.core.gate;

import com.company.core.data.SessionFactory;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GateFactory {

    private final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();
    private SessionFactory<?, ?> sessionFactory;

    public SessionFactory<?, ?> getSessionFactory() {
        return sessionFactory;
    }

    public void setSessionFactory(SessionFactory<?, ?> sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    protected Object getInstance(Class<?> implClass) {
        return instances.computeIfAbsent(implClass, type -> {
            // Gates declare the narrowest session they accept, e.g. a groups session.
            for (Constructor<?> constructor : type.getConstructors()) {
                if (constructor.getParameterCount() == 1 && constructor.getParameterTypes()[0].isInstance(sessionFactory)) {
                    try {
                        return constructor.newInstance(sessionFactory);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("Cannot create gate " + type.getName(), e);
                    }
                }
            }
            throw new IllegalStateException("Gate " + type.getName() + " has no constructor for " + sessionFactory);
        });
    }
}
