/*
 * Wraps a service in a weak reference for a local binder; clients call serviceRef.get(), which
 * returns null once the service has been collected.
 */
package com.Tortera.hindiasongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service. It holds the service weakly, so a client that
 * outlives the service does not keep it alive.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    ServiceBinder(T service)
    {
        serviceRef = new WeakReference<>(service);
    }
}
