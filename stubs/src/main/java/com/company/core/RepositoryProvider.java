// Stand-in for the host's repository information: the kind of repository, from the settings repository.stream and repository.saas.
package com.company.core;

import com.company.core.data.SessionFactory;

import org.springframework.stereotype.Component;

@Component
public class RepositoryProvider {

    public boolean isStream(SessionFactory<?, ?> sessionFactory) {
        return ApplicationContextProvider.getProperty("repository.stream", Boolean.class, false);
    }

    public boolean isSaaS(SessionFactory<?, ?> sessionFactory) {
        return ApplicationContextProvider.getProperty("repository.saas", Boolean.class, false);
    }
}
