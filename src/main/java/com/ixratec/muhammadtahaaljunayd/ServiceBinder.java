/*
 * Binder that holds only a weak reference to the service, so it never keeps the service alive;
 * get() may return null once the service is collected.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a service returns from onBind: a bound client reads the service through it. */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
