/*
 * Clients call service.get() and must handle null, since the weak reference clears once the
 * service is collected.
 */
package com.fenvania.bestpopularsongs_fenvania;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service; it holds the service weakly so a client
 * that keeps the binder does not keep the service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
