package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

import android.os.Binder;

/**
 * Hands a local service to the clients that bind it.
 */
public class ServiceBinder<S> extends Binder {
	private final S service;

	public ServiceBinder(S service) {
		this.service = service;
	}

	public S getService() {
		return service;
	}
}
