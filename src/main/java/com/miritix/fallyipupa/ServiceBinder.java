/*
 * A Binder carrying the service for clients in the same process, which call serviceRef.get().
 */
package com.miritix.fallyipupa;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a bound service hands its clients: a weak reference to the service itself, so a client
 * holding the binder does not keep a stopped service alive.
 */
public class ServiceBinder<T> extends Binder {
	/**
	 * get() returns null once the service object has been garbage collected.
	 */
	public final WeakReference<T> serviceRef;

	public ServiceBinder(final T service) {
		this.serviceRef = new WeakReference<T>(service);
	}
}
