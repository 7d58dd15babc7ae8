/*
 * Checks the launcher activity LoadSettings against the local station, which the app reaches
 * through the JVM's HTTP proxy properties. A good load fills Config's static fields and starts
 * PlayerActivity. A refused connection or an unusable body leaves the retry button and the title
 * bar showing. The proxy port is a JVM-wide property, so any test that points it elsewhere must
 * put it back to the shared station's port before later tests run.
 */
package com.telviza.radio1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import station.Station;

public class LoadSettingsTest extends StationTest {

	@Test
	public void loadsTheStationsSettingsAndOpensThePlayer() throws Exception {
		// The expected values below must match the settings the shared station serves. Changing
		// the station's files means changing these assertions.
		Intent next = loadSettings();

		assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Radio One", Config.title);
		assertEquals("http://stream.example/stream.mp3", Config.streamURL);
		assertEquals("#1E3A5F", Config.themeColour);
		assertEquals("#FFEB3B", Config.textColour);
		assertEquals(1, Config.ICONSET);
		assertEquals("http://www.example/", Config.website);
		assertEquals("studio@radio.example", Config.contact);
		assertTrue(Config.showTitle);
		assertEquals("colour", Config.backgroundType);
		assertEquals("#102030", Config.backgroundValue);
		// A delta of 0 makes these double comparisons exact.
		assertEquals(0.5, Config.playButtonX, 0);
		assertEquals(0.5, Config.playButtonY, 0);
	}

	@Test
	public void unreachableServerShowsRetryWhichLoadsAgain() throws Exception {
		// Nothing listens on this port, so every request through the proxy is refused, and that
		// failure is what brings up the retry button.
		System.setProperty("http.proxyPort", String.valueOf(closedPort()));
		LoadSettings activity = Robolectric.buildActivity(LoadSettings.class).setup().get();
		View retry = activity.findViewById(R.id.tryAgainBtn);
		// The load ends on its own schedule, so the test polls for the button instead of asserting
		// straight after setup.
		waitFor("the retry button", () -> retry.getVisibility() == View.VISIBLE);
		// imageView1 is the title bar; it stays visible when loading fails.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView1).getVisibility());

		// The port must point back at the station before the touch, or the retry would fail again.
		System.setProperty("http.proxyPort", String.valueOf(station.getPort()));
		// The retry button reacts to ACTION_UP.
		touch(retry, MotionEvent.ACTION_UP);
		waitFor("the player to open", () -> shadowOf(activity).getNextStartedActivity() != null);
	}

	@Test
	public void bodyThatIsNotTheSettingsShowsRetry() throws Exception {
		// A second station on a free port (0), serving a temporary folder, lets the test choose
		// the exact body returned for the settings.
		Path folder = Files.createTempDirectory("station");
		Station wrong = new Station(folder, 0);
		System.setProperty("http.proxyPort", String.valueOf(wrong.getPort()));
		try {
			// Settings that lack a field are not kept either, so the next launch loads them again.
			for (String body : List.of("<html>Not found</html>", "{\"title\": \"Radio One\"}")) {
				// Each body overwrites the same file, and every pass builds a fresh activity that
				// fetches it again.
				Files.writeString(folder.resolve(Config.APPHASH + ".json"), body);
				LoadSettings activity = Robolectric.buildActivity(LoadSettings.class).setup().get();
				waitFor("the retry button", () -> activity.findViewById(R.id.tryAgainBtn).getVisibility() == View.VISIBLE);
				assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView1).getVisibility());
				// forgetSettings clears Config.json before the test, so null here means neither
				// rejected body was stored.
				assertNull(Config.json);
			}
		} finally {
			// The finally block restores the proxy port even when an assertion fails, so later
			// tests still reach the shared station.
			wrong.stop();
			System.setProperty("http.proxyPort", String.valueOf(station.getPort()));
		}
	}
}
