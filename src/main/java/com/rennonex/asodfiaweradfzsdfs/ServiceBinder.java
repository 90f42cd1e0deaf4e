/*
 * Wraps a service in a Binder so that a local client can reach the service object.
 */
package com.rennonex.asodfiaweradfzsdfs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that every service of the app returns from onBind: it hands the bound client a
 * reference to the service itself.
 */
public class ServiceBinder<S> extends Binder {

    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        // The reference is weak, so the binder does not keep the service alive; get() returns null
        // once the service is collected.
        serviceReference = new WeakReference<S>(service);
    }
}
