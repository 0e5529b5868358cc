package com.Valrotro.DJ.Aisyah.Super.Bass;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the screens that bind a local service; they read the service back through the
 * weak reference.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        // Weak, so the binder does not keep the service alive; get() returns null once the service
        // is collected.
        serviceReference = new WeakReference<>(service);
    }
}
