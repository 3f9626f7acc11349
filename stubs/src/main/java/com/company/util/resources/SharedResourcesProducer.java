// Stand-in for the host's shared resources channel: holds the last value a session published (its status).
package com.company.util.resources;

public class SharedResourcesProducer<T> {

    private volatile T value;

    public void publish(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
