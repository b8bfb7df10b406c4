package com.alvinor.wassouf.aghanisouriamp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's services; a bound client gets the service itself through
 * {@link #serviceRef}, which holds it weakly so the binder never keeps a destroyed service alive.
 *
 * @param <T> Type of the service.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		// get() returns null once the service has been collected, so clients must check it.
		serviceRef = new WeakReference<T>(service);
	}
}
