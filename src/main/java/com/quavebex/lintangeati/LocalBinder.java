package com.quavebex.lintangeati;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for services bound inside this process; clients read the service from serviceReference.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        this.serviceReference = new WeakReference<T>(service);
    }
}
