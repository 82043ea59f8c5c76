/*
 * Wraps a service in a Binder for clients in the same process; they call service.get(), which
 * returns null once the service has been collected.
 */
package com.telririo.slowrockmalaysiamantap;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service hands to its clients: it holds the service itself, weakly, so
 * that a client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> service;


    public ServiceBinder(T service)
    {
        this.service = new WeakReference<>(service);
    }
}
