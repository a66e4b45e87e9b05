package com.elvania.jostenan;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the player and cache services hand to their clients: it holds the service
 * weakly, so a client that outlives the service does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so every caller must check.
     */
    final WeakReference<T> service;

    ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
