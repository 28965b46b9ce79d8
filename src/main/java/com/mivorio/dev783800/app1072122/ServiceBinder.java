/*
 * Gives bound clients in the same process the service object through a weak reference, so holding
 * the binder does not keep the service reachable and get() may return null.
 */
package com.mivorio.dev783800.app1072122;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to its clients in this process.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
