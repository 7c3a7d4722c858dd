package com.evrinor.rbt.elv;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; both run in the app's process.
 */
class ServiceBinder<T> extends Binder {
	/**
	 * Weak, so the binder does not keep the service alive. get() returns null once the service is
	 * gone.
	 */
	public final WeakReference<T> serviceReference;

	ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
