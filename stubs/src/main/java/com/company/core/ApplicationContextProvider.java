// Stand-in for the host's static access to Spring: beans of the context and settings of its environment (system properties).
package com.company.core;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class ApplicationContextProvider implements ApplicationContextAware {

    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static <T> T getBean(Class<T> type) {
        return context.getBean(type);
    }

    public static int getIntProperty(String name, int defaultValue) {
        return getProperty(name, Integer.class, defaultValue);
    }

    public static <T> T getProperty(String name, Class<T> type, T defaultValue) {
        return context.getEnvironment().getProperty(name, type, defaultValue);
    }
}
