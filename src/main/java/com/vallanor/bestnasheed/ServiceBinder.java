/*
 * A Binder that holds its service only weakly, so clients must check get() for null once the
 * service is gone.
 */
package com.vallanor.bestnasheed;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself, without keeping the service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
