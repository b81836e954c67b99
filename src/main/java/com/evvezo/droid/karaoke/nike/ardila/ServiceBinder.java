/*
 * Lets a bound client reach the service object. The weak reference doesn't keep the service alive,
 * so clients must check get() for null.
 */
package com.evvezo.droid.karaoke.nike.ardila;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's bound services; clients reach the service through serviceRef,
 * which is empty once the service is gone.
 */
public class ServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
