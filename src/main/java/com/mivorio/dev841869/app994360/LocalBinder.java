/*
 * Wraps the service in a WeakReference, so a client holding this binder does not keep the service
 * from being collected and must null-check get().
 */
package com.mivorio.dev841869.app994360;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's own services to clients in the same process. The client casts the
 * IBinder it receives and reads the service through serviceReference, which yields null once the
 * service is gone.
 */
public class LocalBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public LocalBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
