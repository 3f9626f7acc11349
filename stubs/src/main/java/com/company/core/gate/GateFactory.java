// Stand-in for the host's gate factory: creates each gate once per session, through its session constructor.
package com.company.core.gate;

import com.company.core.data.SessionFactory;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.BeanUtils;

public class GateFactory {

    private final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();
    private SessionFactory<?, ?> sessionFactory;

    public void setSessionFactory(SessionFactory<?, ?> sessionFactory) { this.sessionFactory = sessionFactory; }

    // Gates declare the narrowest session they accept, e.g. a groups session.
    protected Object getInstance(Class<?> implClass) {
        return instances.computeIfAbsent(implClass, type -> BeanUtils.instantiateClass(Arrays.stream(type.getConstructors())
                .filter(constructor -> constructor.getParameterCount() == 1 && constructor.getParameterTypes()[0].isInstance(sessionFactory))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Gate " + type.getName() + " has no constructor for " + sessionFactory)), sessionFactory));
    }
}
