/*
 * Runs the app's services for the tests under Robolectric. Building an AppHost creates the audio
 * and cache services once and registers their binders, so every bind the screen makes reaches
 * those same instances. run() then delivers the intents the app has started and idles the main
 * looper after each one. Each test builds its own AppHost, so a service's state outlives a screen
 * that is destroyed and rebuilt. turn() and idle() are static helpers that need no instance.
 */
package com.miritix.fallyipupa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The Android host's part that Robolectric leaves to its user: the services the app binds get
 * their binders, and the services it starts are run, one instance a class as the system keeps
 * them; an IntentService's work runs inline, one intent at a time.
 */
final class AppHost {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class, so every bind and start of a class reaches the same object. Entries are
	 * never removed, so a service lives for the whole test.
	 */
	private final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * Incremented before each onStartCommand, so start ids run 1, 2, 3 across all started
	 * services.
	 */
	private int startId;

	AppHost() {
		// The null action registers the bare explicit intent, for binds that name only the class.
		bind(AudioService.class, "com.miritix.fallyipupa.audio.action.START",
				"com.miritix.fallyipupa.audio.action.PLAY", null);
		bind(AudioCacheService.class, null, "com.miritix.fallyipupa.AudioCache.action.START");
	}

	private void bind(final Class<? extends Service> cls, final String... actions) {
		final Service service = service(cls);
		for (String action : actions) {
			// Robolectric hands back this binder only for an intent equal to this one: same action
			// and the same explicit component.
			final Intent intent = new Intent(action, null, app, cls);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
					new ComponentName(app, cls), service.onBind(intent));
		}
	}

	/** The one running instance of a service class, created on first use. */
	<T extends Service> T service(final Class<T> cls) {
		Service service = services.get(cls);
		if (service == null) {
			service = Robolectric.buildService(cls).create().get();
			services.put(cls, service);
		}
		return cls.cast(service);
	}

	/** Runs what the app has started until it starts nothing more, idling the main thread between. */
	void run() throws Exception {
		// Idling first lets posted main-thread work issue its starts before the queue is read.
		idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			final Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Service.class);
			// An IntentService gets a fresh instance per intent, which handles it on the test
			// thread and is then destroyed. getDeclaredMethod needs the class itself to declare
			// onHandleIntent.
			if (IntentService.class.isAssignableFrom(cls)) {
				final Service worker = Robolectric.buildService(cls, intent).create().get();
				final Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(worker, intent);
				worker.onDestroy();
			} else {
				service(cls).onStartCommand(intent, 0, ++startId);
			}
			// Handling an intent may post work or start more services; the loop picks those up
			// until the queue is empty.
			idle();
		}
	}

	/**
	 * The screen turned as the system turns it, its shown dialog kept with its state (Robolectric's
	 * showDialog keeps none); what the new screen starts has not run yet.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> turn(final ActivityController<T> screen, final int shownDialog) {
		final Bundle state = new Bundle();
		// The system's order on a configuration change; the state is saved before destroy, so it
		// still holds the old screen's views.
		screen.pause().stop().saveInstanceState(state).destroy();
		final Bundle dialogs = new Bundle();
		// These are the keys under which Activity restores its managed dialogs; the empty bundle
		// gives the dialog no saved view state of its own.
		dialogs.putIntArray("android:savedDialogIds", new int[] { shownDialog });
		dialogs.putBundle("android:dialog_" + shownDialog, new Bundle());
		state.putBundle("android:savedDialogs", dialogs);
		// setup(state) creates, starts and resumes the new instance from the state, so the dialog
		// named above is shown again.
		return Robolectric.buildActivity((Class<T>) screen.get().getClass()).setup(state);
	}

	/** Runs the main thread's due work, frames included. */
	static void idle() {
		// The clock moves 100 ms per call, so a post delayed longer needs more calls.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}
}
