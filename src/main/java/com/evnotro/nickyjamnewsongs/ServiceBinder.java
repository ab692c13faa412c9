package com.evnotro.nickyjamnewsongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Returned by onBind of the app's local services. The client casts serviceRef.get() to the
 * service class; the reference is weak so a binder kept by the system does not hold the service.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
