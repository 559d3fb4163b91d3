package com.obletra.elavemmusica;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of a local service: clients reach the service through service.get().
 */
class ServiceBinder<T> extends Binder {

    final WeakReference<T> service;

    ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
