package com.privinor.computergamesringtones;

import android.os.Binder;

/**
 * The Binder a bound caller receives; it hands that caller the service itself
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
