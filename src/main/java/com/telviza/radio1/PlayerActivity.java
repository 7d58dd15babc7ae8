/*
 * Runs the main player screen. It builds its look from the settings in Config, starts or stops the
 * StreamingMediaPlayer service when the play button is pressed, and updates the button and title
 * from two broadcasts whose action names include APPHASH. isPlaying and the button icon follow
 * those broadcasts rather than the press itself, so the button reflects what the service reports.
 * The hardware volume keys and the on-screen seek bar both drive the music stream volume and are
 * kept in step. When the activity is destroyed, it unregisters both receivers and stops the
 * service.
 */
package com.telviza.radio1;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.spoledge.aacdecoder.IcyURLStreamHandler;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class PlayerActivity extends Activity {
	private boolean isPlaying = false;
	private ImageView backgroundImage;
	private ImageView playButton;
	private TextView streamTitle;
	private SeekBar volumeControl;
	private Button tab;
	private AudioManager audio;
	/**
	 * These are button appearances for setPlayButton, not player states. PLAY shows the play icon
	 * while stopped, and STOP shows the stop icon while playing.
	 */
	private static final int PLAY = 0, STOP = 1, LOADING = 2;
	/**
	 * Set in onCreate and cleared in onDestroy.
	 */
	static Context context;
	public static StreamingMediaPlayer mp;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		int action = event.getAction();
		
	    switch (keyCode) {
	        case KeyEvent.KEYCODE_VOLUME_UP:
	        	if(action == KeyEvent.ACTION_DOWN) {
	        		audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
		        	// setProgress can fire onProgressChanged, which writes the same volume back to
		        	// the stream.
		        	volumeControl.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	        	}
	           break;
	        case KeyEvent.KEYCODE_VOLUME_DOWN:
	        	if(action == KeyEvent.ACTION_DOWN) {
	        		audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
		        	volumeControl.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	        	}
	            break;
	        default:
	            handled = super.onKeyDown(keyCode, event);
	            break;
	    }
	    
	    return handled;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		super.setContentView(R.layout.activity_player);
		context = this;
		
		View decorView = getWindow().getDecorView();
		int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
		decorView.setSystemUiVisibility(uiOptions);
		
		// These action names must match whatever sends the title and state broadcasts. Both
		// receivers are unregistered in onDestroy.
		IntentFilter titleFilter = new IntentFilter("com.igniso.h" + Config.APPHASH + ".updateTitle");		
		registerReceiver(titleBroadcastReceiver, titleFilter);
		
		IntentFilter filter = new IntentFilter("com.igniso.h" + Config.APPHASH + ".stateChanged");
		registerReceiver(streamBroadcastReceiver, filter);
		
		audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		
		backgroundImage = (ImageView)findViewById(R.id.backgroundImage);
		playButton = (ImageView)findViewById(R.id.playButton);
		streamTitle = (TextView)findViewById(R.id.titleView);
		volumeControl = (SeekBar)findViewById(R.id.volumeBar);
		tab = (Button)findViewById(R.id.button1);
		
		ImageView titleBackground = (ImageView)findViewById(R.id.imageView1);
		titleBackground.setBackgroundColor(Color.parseColor(Config.themeColour));
		
		if(Config.showTitle == false) 
			titleBackground.setVisibility(ImageView.GONE);
		
		LinearLayout tabBars = (LinearLayout)findViewById(R.id.tabLayout);
		tabBars.setBackgroundColor(Color.parseColor(Config.themeColour));
		
		Display display = getWindowManager().getDefaultDisplay();
		
		Point outSize = new Point();
		
		display.getSize(outSize);
		
		int width = outSize.x;
		int height = outSize.y;
		
		// Caps the background image at the display size in pixels.
		backgroundImage.setMaxHeight(height);
		backgroundImage.setMaxWidth(width);
		
		tab.setPressed(true);
		
		// The player tab is the current one, so every touch on it is consumed and it just stays
		// pressed.
		tab.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				tab.setPressed(true);
				return true;
			}
		});
		
		Button webTab = (Button)findViewById(R.id.button2);
		webTab.setTextColor(Color.parseColor(Config.textColour));
		
		webTab.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean eventConsumed = false;
				
				if(event.getAction() == MotionEvent.ACTION_UP) {
					// Unlike the contact screen, this screen is not finished when navigating away.
					// It stays underneath the new screen and keeps receiving broadcasts.
					startActivity(new Intent(PlayerActivity.this, WebActivity.class));
					eventConsumed = true;
				}
				
				return eventConsumed;
			}
		});
		
		Button contactTab = (Button)findViewById(R.id.button3);
		contactTab.setTextColor(Color.parseColor(Config.textColour));
		
		contactTab.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean eventConsumed = false;
				
				if(event.getAction() == MotionEvent.ACTION_UP) {
					startActivity(new Intent(PlayerActivity.this, ContactActivity.class));
					eventConsumed = true;
				}
				
				return eventConsumed;
			}
		});
		
		// The first call uses the bar's default range. Once setMax matches the stream's step
		// count, the volume is set again within that range. For example, with a max of 15 and a
		// volume of 7, the thumb sits near the middle.
		volumeControl.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		volumeControl.setMax(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeControl.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		
		volumeControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar volumeBar, int progress,
					boolean fromTouch) {
				// This fires for programmatic setProgress calls as well as drags, so any change to
				// the bar becomes the stream volume.
				audio.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}

			@Override
			public void onStartTrackingTouch(SeekBar volumeBar) {
				// Touching the bar unmutes the music stream.
				audio.setStreamMute(AudioManager.STREAM_MUSIC, false);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
		});
		
		streamTitle.bringToFront();
		streamTitle.setSelected(true);
		streamTitle.setTextColor(Color.parseColor(Config.textColour));
		
		// Any value other than "colour", in any letter case, is treated as an image URL.
		if(Config.backgroundType.equalsIgnoreCase("colour")) {
			backgroundImage.setBackgroundColor(Color.parseColor(Config.backgroundValue));
		} else {
			// 600000 ms, or ten minutes, is passed as the cache duration for the downloaded
			// background.
			UrlImageViewHelper.setUrlDrawable(backgroundImage, Config.backgroundValue, null, 600000L);
		}
		
		// With ICONSET 1 the path ends in /buttons/1/Play.png. Loading.png and Stop.png sit in the
		// same folder.
		UrlImageViewHelper.setUrlDrawable(playButton, Config.IMAGEURL + "/buttons/" + Config.ICONSET +  "/Play.png");

		playButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent evt) {
				boolean eventConsumed = false;
				
				// Acts on the press rather than the release.
				if(evt.getAction() == MotionEvent.ACTION_DOWN) {
					Intent i = new Intent(PlayerActivity.this, StreamingMediaPlayer.class);

			        // Starting passes the stream URL and station name as extras. Stopping disables
			        // the button until a STOPPED broadcast enables it again through
			        // setPlayButton(PLAY).
			        if(!isPlaying) {
			        	i.putExtra("MEDIA_URL", Config.streamURL);
				        i.putExtra("stationName", Config.title);
				        
				        PlayerActivity.this.startService(i); 
			        } else {
			        	PlayerActivity.this.stopService(i);
			        	playButton.setEnabled(false);
			        	streamTitle.setText("");
			        	isPlaying = false;
			        }
			        
				    eventConsumed = true;
				}
				
				return eventConsumed;
			}
			
		});
        
        try{
            // The JVM accepts a stream handler factory only once and throws an Error on later
            // calls, for example when this activity is created again. Catching Throwable keeps
            // that from crashing. The factory maps icy URLs to IcyURLStreamHandler and returns
            // null for every other protocol, so those keep their default handlers.
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
					public URLStreamHandler createURLStreamHandler(String protocol) {
						return "icy".equals(protocol) ? new IcyURLStreamHandler() : null;
					}
				}) ;
        } catch (Throwable t) {}
	}
	
	private BroadcastReceiver titleBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateUI(intent);
		}
	};
	
	private BroadcastReceiver streamBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			changeState(intent);
		}
	};
	
	private void updateUI(Intent intent) {
		// An empty title is ignored, so the previous title stays on screen.
		if(!(intent.getStringExtra("title").contentEquals(""))) {
			streamTitle.setText(intent.getStringExtra("title"));
		}
	}
	
	private void changeState(Intent intent) {
		// A missing state extra counts as STOPPED.
		int state = intent.getIntExtra("state", StreamingMediaPlayer.STOPPED);
		
		if(state == StreamingMediaPlayer.PLAYING) {
			setPlayButton(STOP); 
			isPlaying = true;
		} else if(state == StreamingMediaPlayer.BUFFERING) {
			// isPlaying is already true here, so once the button is enabled again a press stops
			// the stream instead of starting it. The LOADING icon keeps the button disabled until
			// then.
			setPlayButton(LOADING); 
			isPlaying = true;
		} else if(state == StreamingMediaPlayer.STOPPED) {
			setPlayButton(PLAY);
			isPlaying = false;
			// A STOPPED report also stops the service explicitly, even if the stop was not
			// requested from this screen.
			Intent i = new Intent(this, StreamingMediaPlayer.class);
			stopService(i);
		}
	}
	
	private void setPlayButton(int state) {
		if(state == PLAY) {
			// A disabled view does not deliver touches to its OnTouchListener, so this enabled
			// flag is what gates presses on the play button.
			playButton.setEnabled(true);
			UrlImageViewHelper.setUrlDrawable(playButton, Config.IMAGEURL + "/buttons/" + Config.ICONSET + "/Play.png");
		} else if(state == LOADING) {
			playButton.setEnabled(false); 
			
			UrlImageViewHelper.setUrlDrawable(playButton, Config.IMAGEURL + "/buttons/" + Config.ICONSET +  "/Loading.png");
		} else if(state == STOP) {
			playButton.setEnabled(true);
			UrlImageViewHelper.setUrlDrawable(playButton, Config.IMAGEURL + "/buttons/" + Config.ICONSET +  "/Stop.png");
		}
	}

	@Override
    protected void onResume() {
		overridePendingTransition(0, 0);
		
		View decorView = getWindow().getDecorView();
		int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
		decorView.setSystemUiVisibility(uiOptions);
		super.onResume();
		tab.setPressed(true);
		
		// Picks up any volume changes made while this screen was in the background.
		volumeControl.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

	@Override
    protected void onPause() {
		overridePendingTransition(0, 0);
        super.onPause();
    }

	@Override
	protected void onDestroy() {
		// Each receiver registered in onCreate is unregistered here once. Destroying the screen
		// also stops playback.
		unregisterReceiver(titleBroadcastReceiver);
		unregisterReceiver(streamBroadcastReceiver);
		context = null;
		
	    Intent i = new Intent(this, StreamingMediaPlayer.class);
	    stopService(i);

        overridePendingTransition(0, 0);
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Marks the player tab as current whenever the screen becomes visible.
		tab.setPressed(true);
	}
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            
    		tab.setPressed(true);
    		// Re-asserts the current tab and low-profile mode, because the system can clear
    		// low-profile mode when focus changes.
    		this.overridePendingTransition(0, 0);
            
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
            decorView.setSystemUiVisibility(uiOptions);
    } 
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}
	
}
