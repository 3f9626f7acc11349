// Stand-in for the host's notification service: the ids of the warnings a session reports.
package com.company.product.api.plugin.factory.services.notification;

public interface NotificationService {

    enum ID {
        error276, error390, error3901
    }
}
