package com.mivorio.dev614087.app1011986;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder that hands a bound client the service itself; get() is null once the service is gone. */
public class ServiceBinder<T> extends Binder {
	/**
	 * The reference is weak, so a client holding the binder does not keep the service alive, and
	 * get() may return null.
	 */
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
