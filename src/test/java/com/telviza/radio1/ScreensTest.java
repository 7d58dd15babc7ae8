/*
 * Tests the three screens against the settings the station serves: the colours and title bar from
 * Config, the volume bar and keys, the tabs between screens, the web view and the contact form's
 * email. Every screen reads Config's static fields, so each test first loads settings through
 * loadSettings or launchPlayer. A test that changes a Config field does so after loading and
 * before building the activity.
 */
package com.telviza.radio1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends StationTest {

	private static int colourOf(Activity screen, int id) {
		// Only works when the view's background is a plain ColorDrawable; any other background
		// throws ClassCastException.
		return ((ColorDrawable) screen.findViewById(id).getBackground()).getColor();
	}

	@Test
	public void playerScreenTakesTheStationsLook() throws Exception {
		PlayerActivity player = launchPlayer();

		int theme = Color.parseColor("#1E3A5F"), text = Color.parseColor("#FFEB3B");
		assertEquals(theme, colourOf(player, R.id.imageView1));
		assertEquals(theme, colourOf(player, R.id.tabLayout));
		assertEquals(text, ((TextView) player.findViewById(R.id.titleView)).getCurrentTextColor());
		assertEquals(text, ((TextView) player.findViewById(R.id.button2)).getCurrentTextColor());
		assertEquals(text, ((TextView) player.findViewById(R.id.button3)).getCurrentTextColor());
		// With backgroundType "colour", backgroundValue is applied as the background colour.
		assertEquals(Color.parseColor("#102030"), colourOf(player, R.id.backgroundImage));
		assertEquals(View.VISIBLE, player.findViewById(R.id.imageView1).getVisibility());
		ImageView play = player.findViewById(R.id.playButton);
		// The button's image arrives after setup, so it is polled for.
		waitFor("the Play image", () -> shows(play, PLAY_COLOUR));
	}

	@Test
	public void imageBackgroundAndHiddenTitleBar() throws Exception {
		Intent intent = loadSettings();
		// These Config fields are overwritten after loadSettings filled them and before the player
		// reads them. Pointing the background at the Stop image lets the pixel check reuse
		// STOP_COLOUR.
		Config.backgroundType = "image";
		Config.backgroundValue = Config.IMAGEURL + "buttons/1/Stop.png";
		Config.showTitle = false;
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();

		ImageView background = player.findViewById(R.id.backgroundImage);
		waitFor("the background image", () -> shows(background, STOP_COLOUR));
		// showTitle false removes the title bar entirely (GONE, not just hidden).
		assertEquals(View.GONE, player.findViewById(R.id.imageView1).getVisibility());
	}

	@Test
	public void volumeBarAndKeysSetTheMusicVolume() throws Exception {
		PlayerActivity player = launchPlayer();
		AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
		SeekBar bar = player.findViewById(R.id.volumeBar);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());

		// A progress set from code still reaches the music stream volume.
		bar.setProgress(3);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Each volume key moves the volume by one step and moves the bar with it: 3 goes to 4,
		// then back to 3.
		player.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(4, bar.getProgress());
		player.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(3, bar.getProgress());
	}

	private static void assertTabs(Activity screen, int ownTab, int tab, Class<?> opens, int otherTab, Class<?> otherOpens) {
		// After a full down-and-up touch the screen's own tab must stay pressed. The other two
		// tabs open their screens on ACTION_UP.
		View own = screen.findViewById(ownTab);
		touch(own, MotionEvent.ACTION_DOWN);
		touch(own, MotionEvent.ACTION_UP);
		assertTrue(own.isPressed());
		touch(screen.findViewById(tab), MotionEvent.ACTION_UP);
		// Each getNextStartedActivity removes the intent it returns, so the two assertions check
		// the two touches in order.
		assertEquals(opens.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		touch(screen.findViewById(otherTab), MotionEvent.ACTION_UP);
		assertEquals(otherOpens.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void eachScreensTabsOpenTheOtherTwo() throws Exception {
		assertTabs(launchPlayer(), R.id.button1, R.id.button2, WebActivity.class, R.id.button3, ContactActivity.class);
		assertTabs(Robolectric.buildActivity(WebActivity.class).setup().get(),
				R.id.button2, R.id.button1, PlayerActivity.class, R.id.button3, ContactActivity.class);
		assertTabs(Robolectric.buildActivity(ContactActivity.class).setup().get(),
				R.id.button3, R.id.button1, PlayerActivity.class, R.id.button2, WebActivity.class);

		// The launch mode is read from the manifest through the package manager.
		ActivityInfo player = app().getPackageManager().getActivityInfo(new ComponentName(app(), PlayerActivity.class), 0);
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, player.launchMode);
	}

	@Test
	public void webTabLoadsTheWebsiteAndKeepsLinksInside() throws Exception {
		// Loading settings fills Config.website, which the web screen loads.
		loadSettings();
		WebView view = Robolectric.buildActivity(WebActivity.class).setup().get().findViewById(R.id.webView1);

		assertTrue(view.getSettings().getJavaScriptEnabled());
		assertEquals("http://www.example/", shadowOf(view).getLastLoadedUrl());
		// Returning true means the web view client keeps the link in the same WebView rather than
		// handing it to another app.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://www.example/news"));
		assertEquals("http://www.example/news", shadowOf(view).getLastLoadedUrl());
	}

	/**
	 * Loads settings, fills in the subject and message, and touches send on ACTION_UP; the caller
	 * inspects what happened.
	 */
	private static ContactActivity typeMessageAndSend() throws Exception {
		loadSettings();
		ContactActivity contact = Robolectric.buildActivity(ContactActivity.class).setup().get();
		((EditText) contact.findViewById(R.id.subjectText)).setText("Request");
		((EditText) contact.findViewById(R.id.messageText)).setText("Play it again");
		touch(contact.findViewById(R.id.sendButton), MotionEvent.ACTION_UP);
		return contact;
	}

	@Test
	public void sendOpensAnEmailChooserToTheStation() throws Exception {
		Intent chooser = shadowOf(typeMessageAndSend()).getNextStartedActivity();

		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// EXTRA_EMAIL holds an array holding the single address from the settings.
		assertArrayEquals(new String[] {"studio@radio.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Request", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Play it again", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
	}

	@Test
	public void sendWithNoEmailAppShowsAToast() throws Exception {
		// Robolectric then throws ActivityNotFoundException for any intent that nothing resolves.
		// No email app is registered, so the toast shows the screen caught that.
		shadowOf(app()).checkActivities(true);
		typeMessageAndSend();
		assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
	}
}
