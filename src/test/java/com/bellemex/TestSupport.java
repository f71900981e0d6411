package com.bellemex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.bellemex.internal.calendar.CalendarManager;
import com.bellemex.internal.entity.DeviceInfo;
import com.bellemex.internal.managers.HttpManager;
import com.bellemex.internal.managers.ProvisionManager;
import com.bellemex.internal.managers.WSLocationManager;
import com.bellemex.internal.managers.WSPermissionManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowWebView;

import stubs.engine.AdEngine;

/**
 * What a run needs around the SDK: the stand-in engine, a fresh process state, time passing on
 * the main looper, and the web renderer's part for pages the web views were given.
 */
public final class TestSupport {
	private static AdEngine engine;

	private TestSupport() {
	}

	/** Starts the stand-in engine once per run, points the SDK at it and forgets the SDK's process-wide state. */
	public static synchronized AdEngine engine() throws IOException {
		if (engine == null) {
			engine = AdEngine.start(0, new File("stubs/engine/data"));
			System.setProperty(HttpManager.ENGINE_PROPERTY, engine.baseUrl());
		}
		for (Class<?> type : new Class<?>[] { ProvisionManager.class, WSPermissionManager.class, WSLocationManager.class, DeviceInfo.class, CalendarManager.class }) {
			for (Field field : type.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
					try {
						field.setAccessible(true);
						field.set(null, null);
					} catch (IllegalAccessException e) {
						throw new AssertionError(e);
					}
				}
			}
		}
		return engine;
	}

	/** Reads a private field of the SDK, after setting it when a value is given. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object o, String name, Object... value) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			if (value.length > 0) {
				f.set(o, value[0]);
			}
			return (T) f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The engine requests received so far whose path starts with the prefix. */
	public static List<String> requests(String pathPrefix) {
		List<String> found = new ArrayList<String>();
		for (String request : engine.requests()) {
			if (request.startsWith(pathPrefix)) {
				found.add(request);
			}
		}
		return found;
	}

	/** Lets main-looper time pass and background work run until the condition holds; fails after 15 s. */
	public static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays the window manager, which Robolectric leaves out: the activity's window becomes visible. */
	public static void showWindow(Activity activity) {
		activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays the renderer: the page the view was given starts, reaches 100 % and finishes. */
	public static void loadPage(WebView view) {
		ShadowWebView shadow = shadowOf(view);
		String url = shadow.getLastLoadedUrl() != null ? shadow.getLastLoadedUrl() : "about:blank";
		shadow.getWebViewClient().onPageStarted(view, url, null);
		shadow.getWebChromeClient().onProgressChanged(view, 100);
		shadow.getWebViewClient().onPageFinished(view, url);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
