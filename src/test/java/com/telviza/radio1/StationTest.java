/*
 * Base class for the Robolectric tests. Native graphics mode lets bitmap pixels be read for the
 * image checks. One Station serves every test class and is kept in a static field. Each class's
 * setup points the JVM's HTTP proxy at the station, and every test clears Config.json so settings
 * load afresh. Static helpers poll with a deadline while running the main looper, load settings,
 * launch the player, send touches and compare an image's pixel.
 */
package com.telviza.radio1;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import station.Station;

/** Starts the stand-in station once and points the app's hosts at it through the HTTP proxy setting. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class StationTest {
	/**
	 * ARGB colours of pixel (1, 1) in the Play and Stop images, as compared by shows().
	 */
	static final int PLAY_COLOUR = 0xFF2E7C32, STOP_COLOUR = 0xFFC52728;
	/**
	 * Shared by every test class in the JVM and never stopped.
	 */
	static Station station;

	@BeforeClass
	public static void startStation() throws Exception {
		// Every subclass runs this @BeforeClass, but the null check keeps a single station.
		if (station == null) {
			station = new Station(Paths.get("stubs/station/files"), 0);
		}
		// The port is set again for each class because tests point it elsewhere.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(station.getPort()));
	}

	@Before
	public void forgetSettings() {
		// Config.json is static and outlives a test; clearing it keeps one test's settings from
		// leaking into the next.
		Config.json = null;
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Gives up after 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			// Runs work posted to the main looper, such as UI updates sent from background
			// threads, which would otherwise never run while the test thread waits.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Starts the launcher activity and waits until it opens the player with the station's settings. */
	static Intent loadSettings() throws InterruptedException {
		Robolectric.buildActivity(LoadSettings.class).setup();
		// A one-element array lets the lambda store the intent. getNextStartedActivity removes
		// what it returns, so the first non-null value must be kept.
		Intent[] next = new Intent[1];
		waitFor("the player to open", () -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
		return next[0];
	}

	static PlayerActivity launchPlayer() throws InterruptedException {
		// The intent that LoadSettings started is the one the player is built with.
		return Robolectric.buildActivity(PlayerActivity.class, loadSettings()).setup().get();
	}

	/** A local port that nothing listens on. */
	static int closedPort() throws IOException {
		// The port is free again once the socket closes, so later connections to it are refused,
		// unless something else takes the port in the meantime.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static void touch(View view, int action) {
		// A one-pointer touch at (1, 1) with no meta state; its down time and event time are
		// equal.
		MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	static boolean shows(ImageView view, int colour) {
		// False while the view has no bitmap yet, so it also serves as a check for "image not
		// loaded".
		return view.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1) == colour;
	}
}
