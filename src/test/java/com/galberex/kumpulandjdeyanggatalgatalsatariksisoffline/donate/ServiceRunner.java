package com.galberex.kumpulandjdeyanggatalgatalsatariksisoffline.donate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Test and launcher helper: the host's part of running services. Robolectric records the services
 * an app starts or binds without running them; this runs them as Android would, one instance a
 * class, each IntentService's queue on its own worker thread, and hands over binders.
 */
final class ServiceRunner
{
	private final Application application;
	private final Map<String, Service> services = new LinkedHashMap<String, Service>();
	private final Set<String> bound = new HashSet<String>();
	private int startId;

	// Starts as a new process does: the local broadcasts of earlier runs' services are gone
	ServiceRunner(Application application)
	{
		this.application = application;
		try
		{
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
		// Background tasks (file deletes) run at once; their results still come on the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	// The running instance of a service class, created as Android creates it
	@SuppressWarnings("unchecked")
	<S extends Service> S service(Class<S> serviceClass)
	{
		Service service = services.get(serviceClass.getName());
		if (service == null)
		{
			service = Robolectric.buildService(serviceClass).create().get();
			if (service instanceof IntentService)
				shadowOf(workerLooper(service)).pause();
			services.put(serviceClass.getName(), service);
		}
		return (S)service;
	}

	// Creates the service and gives its binder to whoever binds it
	<S extends Service> S bindable(Class<S> serviceClass)
	{
		S service = service(serviceClass);
		bound.add(serviceClass.getName());
		shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, serviceClass),
				service.onBind(new Intent(application, serviceClass)));
		return service;
	}

	// Delivers every started service's intents and runs the queues, until nothing new is started
	void run()
	{
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			List<Intent> started = new ArrayList<Intent>();
			Intent intent;
			while ((intent = shadowOf(application).getNextStartedService()) != null)
				started.add(intent);
			if (started.isEmpty())
				return;
			for (Intent request : started)
			{
				// Robolectric records a bind among the started services; a bind starts no command
				if ((request.getAction() == null) && bound.contains(request.getComponent().getClassName()))
					continue;
				service(serviceClass(request)).onStartCommand(request, 0, ++startId);
			}
			for (Service service : new ArrayList<Service>(services.values()))
				if (service instanceof IntentService)
					shadowOf(workerLooper(service)).idle();
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(Intent intent)
	{
		try
		{
			return (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static Looper workerLooper(Service service)
	{
		try
		{
			Field looper = IntentService.class.getDeclaredField("mServiceLooper");
			looper.setAccessible(true);
			return (Looper)looper.get(service);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
