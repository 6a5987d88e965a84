/*
 * Clients read the service through serviceReference.get() and check for null on each use instead
 * of keeping a strong reference.
 */
package com.mivorio.dev137436.app443710;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder handed to clients of a service in this process. The reference is weak, so a
 * client holding the binder does not keep a destroyed service alive; get() is then null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
