/*
 * Clients reach the service through serviceReference.get() and must handle null, since this
 * reference does not keep the service alive.
 */
package com.NorriRix.healty.chudev;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service. It holds the service only weakly, so get() can
 * return null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
