/*
 * Runs playback end to end. A test launches the player with loaded settings and touches play, then
 * builds StreamingMediaPlayer by hand from the intent the player started, because Robolectric only
 * records started services. Audio comes from the shared station or from a ServerSocket that the
 * test writes raw HTTP and ICY bytes to, which controls the headers and the timing of each read.
 * Playback runs on other threads, so results are polled with waitFor through the button's image
 * pixel, the title view, state broadcasts and the foreground notification. Some tests overwrite
 * Config.streamURL after launch; play() compares the service intent against that current value.
 */
package com.telviza.radio1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioTrack;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import station.Station;

public class PlayTest extends StationTest {
	/**
	 * The titles the station sends in its stream metadata; any one of them is accepted, because
	 * the test does not control which track is current when it connects.
	 */
	static final List<String> TITLES = List.of("The Tones - First Light", "Sine Wave Trio - Four Forty", "The Station Band - Last Call");

	/** Touches play and runs the service that the player asked for. */
	static ServiceController<StreamingMediaPlayer> play(PlayerActivity player) {
		// The play button acts on ACTION_DOWN.
		touch(player.findViewById(R.id.playButton), MotionEvent.ACTION_DOWN);
		// getNextStartedService removes the intent it returns, so a later call sees only services
		// started after this one.
		Intent start = shadowOf(app()).getNextStartedService();
		assertEquals(Config.streamURL, start.getStringExtra(StreamingMediaPlayer.MEDIA_URL));
		assertEquals(Config.title, start.getStringExtra("stationName"));
		// create() runs onCreate and startCommand(0, 1) runs onStartCommand with flags 0 and
		// startId 1, which is the order Android would use.
		return Robolectric.buildService(StreamingMediaPlayer.class, start).create().startCommand(0, 1);
	}

	static String notificationText(StreamingMediaPlayer service, String extra) {
		// String.valueOf turns a missing extra into the text "null", so a comparison fails with a
		// message instead of a NullPointerException.
		return String.valueOf(shadowOf(service).getLastForegroundNotification().extras.getCharSequence(extra));
	}

	@Test
	public void playsTheMp3StationWithItsTitlesUntilStopped() throws Exception {
		PlayerActivity player = launchPlayer();
		List<Integer> states = new ArrayList<>();
		// The receiver is registered before play so that the first BUFFERING broadcast is caught.
		app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// -1 records a broadcast that carried no "state" extra.
				states.add(intent.getIntExtra("state", -1));
			}
		}, new IntentFilter(StreamingMediaPlayer.CHANGE_STATE));
		ImageView button = player.findViewById(R.id.playButton);
		TextView title = player.findViewById(R.id.titleView);

		ServiceController<StreamingMediaPlayer> service = play(player);
		waitFor("the Stop image", () -> shows(button, STOP_COLOUR));
		// The exact list requires exactly BUFFERING then PLAYING, with nothing in between, by the
		// time Stop shows.
		assertEquals(List.of(StreamingMediaPlayer.BUFFERING, StreamingMediaPlayer.PLAYING), states);
		waitFor("a track title", () -> TITLES.contains(title.getText().toString()));
		// The notification's text must follow the title shown on screen.
		assertEquals(title.getText().toString(), notificationText(service.get(), Notification.EXTRA_TEXT));

		// A touch while playing asks for the service to stop.
		touch(button, MotionEvent.ACTION_DOWN);
		assertEquals(StreamingMediaPlayer.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		// Robolectric only records stopService, so destroy() must be called by hand to run
		// onDestroy.
		service.destroy();
		waitFor("the Play image", () -> shows(button, PLAY_COLOUR) && button.isEnabled());
		// Stopping clears the title to an empty string.
		assertEquals("", title.getText().toString());
		assertTrue(shadowOf(service.get()).isForegroundStopped());
	}

	@Test
	public void unreachableStreamEndsStopped() throws Exception {
		PlayerActivity player = launchPlayer();
		// Java's default http.nonProxyHosts skips the proxy for 127.* addresses, so this URL goes
		// straight to a port where nothing listens.
		Config.streamURL = "http://127.0.0.1:" + closedPort() + "/stream.mp3";
		ImageView button = player.findViewById(R.id.playButton);
		play(player);
		waitFor("STOPPED", () -> shadowOf(app()).getNextStoppedService() != null);
		waitFor("the Play image", () -> shows(button, PLAY_COLOUR) && button.isEnabled());
	}

	@Test
	public void titleSplitOverTwoReadsComesOutWhole() throws Exception {
		// The test needs at least 8000 bytes of this file.
		byte[] audio = Files.readAllBytes(Paths.get("stubs/station/files/stream.mp3"));
		// The ICY metadata block that carries this title.
		byte[] block = Station.metadata("Split Title");
		PlayerActivity player = launchPlayer();
		ImageView button = player.findViewById(R.id.playButton);
		TextView title = player.findViewById(R.id.titleView);
		try (ServerSocket server = new ServerSocket(0)) {
			Config.streamURL = "http://127.0.0.1:" + server.getLocalPort() + "/";
			play(player);
			try (Socket socket = server.accept()) {
				OutputStream out = socket.getOutputStream();
				// HTTP/1.0 with no Content-Length means the body ends when the socket closes.
				// icy-metaint 4000 puts a metadata block after every 4000 audio bytes.
				out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-metaint: 4000\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				out.write(audio, 0, 4000);
				// Only the first 20 bytes of the block are sent. The flush and the 300 ms pause
				// make the reader get the block in two reads, and the title must still be put back
				// together whole.
				out.write(block, 0, 20);
				out.flush();
				Thread.sleep(300);
				out.write(block, 20, block.length - 20);
				// 4000 more audio bytes complete the next interval, so no later block is expected
				// before the socket closes.
				out.write(audio, 4000, 4000);
				out.flush();
				waitFor("the split title", () -> "Split Title".equals(title.getText().toString()));
				waitFor("the Stop image", () -> shows(button, STOP_COLOUR));
			}
		}
		// Leaving the try blocks closes the socket, which ends the stream, and the player must go
		// back to Play.
		waitFor("the Play image once the stream ends", () -> shows(button, PLAY_COLOUR));
	}

	@Test
	public void secondTouchOnPlayKeepsTheStreamPlaying() throws Exception {
		PlayerActivity player = launchPlayer();
		ImageView button = player.findViewById(R.id.playButton);
		TextView title = player.findViewById(R.id.titleView);
		ServiceController<StreamingMediaPlayer> service = play(player);
		// A second touch on play, made while the stream is already playing, starts the service
		// again rather than stopping it.
		touch(button, MotionEvent.ACTION_DOWN);
		// The second start command uses startId 2; the stream must keep playing, and no stop may
		// be requested.
		service.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 2);
		waitFor("the Stop image", () -> shows(button, STOP_COLOUR));
		waitFor("a track title", () -> TITLES.contains(title.getText().toString()));
		assertTrue(shows(button, STOP_COLOUR));
		assertNull(shadowOf(app()).getNextStoppedService());
		service.destroy();
		waitFor("the Play image", () -> shows(button, PLAY_COLOUR));
	}

	@Test
	public void restartWithoutAnIntentStopsTheService() {
		StreamingMediaPlayer service = Robolectric.buildService(StreamingMediaPlayer.class).create().get();
		// Android passes a null intent when it restarts a sticky service; with no URL to play, the
		// service must stop itself.
		service.onStartCommand(null, 0, 1);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void stereoStreamUnder64KbpsPlaysInStereo() throws Exception {
		byte[] audio = Files.readAllBytes(Paths.get("stubs/station/files/stream.mp3"));
		PlayerActivity player = launchPlayer();
		ImageView button = player.findViewById(R.id.playButton);
		try (ServerSocket server = new ServerSocket(0)) {
			Config.streamURL = "http://127.0.0.1:" + server.getLocalPort() + "/";
			ServiceController<StreamingMediaPlayer> service = play(player);
			try (Socket socket = server.accept()) {
				OutputStream out = socket.getOutputStream();
				// icy-br: 48 announces 48 kbps, but the track must still be stereo at 44100 Hz.
				out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-br: 48\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				out.write(audio);
				out.flush();
				waitFor("the Stop image", () -> shows(button, STOP_COLOUR));
				// Reads the service's private field "track" by reflection, so renaming that field
				// breaks this test.
				AudioTrack track = ReflectionHelpers.getField(service.get(), "track");
				assertEquals(2, track.getChannelCount());
				assertEquals(44100, track.getSampleRate());
			}
		}
		waitFor("the Play image once the stream ends", () -> shows(button, PLAY_COLOUR));
	}

	@Test
	public void playsTheAacStationWithItsTitlesUntilStopped() throws Exception {
		PlayerActivity player = launchPlayer();
		// This hostname goes through the proxy to the station; the .aac URL makes the service play
		// AAC.
		Config.streamURL = "http://stream.example/stream.aac";
		AtomicInteger pcmBytes = new AtomicInteger();
		// Counts the PCM bytes written to any AudioTrack, which proves that decoding produced
		// audio.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcmBytes.addAndGet(data.length));
		ImageView button = player.findViewById(R.id.playButton);
		TextView title = player.findViewById(R.id.titleView);

		ServiceController<StreamingMediaPlayer> service = play(player);
		waitFor("the Stop image", () -> shows(button, STOP_COLOUR));
		assertTrue(pcmBytes.get() > 0);
		// EXTRA_TITLE carries the station's name.
		assertEquals(Config.title, notificationText(service.get(), Notification.EXTRA_TITLE));
		waitFor("a track title", () -> TITLES.contains(title.getText().toString()));
		// The AAC thread broadcasts the title just before it puts it in the notification.
		waitFor("the title in the notification", () -> title.getText().toString().equals(notificationText(service.get(), Notification.EXTRA_TEXT)));

		touch(button, MotionEvent.ACTION_DOWN);
		service.destroy();
		waitFor("the Play image", () -> shows(button, PLAY_COLOUR) && button.isEnabled());
	}

	@Test
	public void aacUrlGivenToTheServiceIsTheOneThatPlays() throws Exception {
		PlayerActivity player = launchPlayer();
		ImageView button = player.findViewById(R.id.playButton);
		// The intent has no stationName, and its URL differs from Config.streamURL (still the MP3
		// stream after loading). Audio playing therefore shows that the URL in the intent decides
		// what plays.
		Intent start = new Intent(app(), StreamingMediaPlayer.class).putExtra(StreamingMediaPlayer.MEDIA_URL, "http://stream.example/stream.aac");
		ServiceController<StreamingMediaPlayer> service = Robolectric.buildService(StreamingMediaPlayer.class, start).create().startCommand(0, 1);
		// The player's button follows the service's broadcasts even though the player did not
		// start this service.
		waitFor("the Stop image", () -> shows(button, STOP_COLOUR));
		service.destroy();
		waitFor("the Play image", () -> shows(button, PLAY_COLOUR));
	}

	@Test
	public void stationThatIsNotAacEndsStopped() throws Exception {
		Path folder = Files.createTempDirectory("station");
		// Plain text repeated past 2000 bytes, so the stream has data but no AAC frames.
		Files.writeString(folder.resolve("bad.aac"), "This is not AAC audio. ".repeat(100));
		Files.copy(Paths.get("stubs/station/files/titles.txt"), folder.resolve("titles.txt"));
		Station bad = new Station(folder, 0);
		try {
			PlayerActivity player = launchPlayer();
			Config.streamURL = "http://127.0.0.1:" + bad.getPort() + "/bad.aac";
			ImageView button = player.findViewById(R.id.playButton);
			ServiceController<StreamingMediaPlayer> service = play(player);
			waitFor("STOPPED", () -> shadowOf(app()).getNextStoppedService() != null);
			waitFor("the Play image", () -> shows(button, PLAY_COLOUR) && button.isEnabled());
			// A stream that cannot be decoded must make the service stop itself.
			assertTrue(shadowOf(service.get()).isStoppedBySelf());
		} finally {
			bad.stop();
		}
	}
}
