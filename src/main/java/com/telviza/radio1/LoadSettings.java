/*
 * Acts as the entry screen and makes sure the shared settings in Config are loaded before the
 * player opens. If a parsed settings object is already present, it forwards straight to
 * PlayerActivity. Otherwise it downloads and parses the settings JSON on a worker thread, fills
 * Config, then starts the player and finishes. If any step fails, it reveals a retry button and
 * image, and the button runs the same download again.
 */
package com.telviza.radio1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadSettings extends Activity {
	/**
	 * Each download thread writes this field, so every retry replaces it with a new connection.
	 */
	private HttpURLConnection cn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_load_settings);
		
		final ImageView img = (ImageView)findViewById(R.id.imageView1);
		// Both failure views start hidden and are shown only after a download attempt fails.
		img.setVisibility(ImageView.GONE);
		
		final ImageButton btn = (ImageButton)findViewById(R.id.tryAgainBtn);
		btn.setVisibility(ImageButton.GONE);
		
		if(Config.json != null) {
			Intent intent = new Intent();
			intent.setClass(LoadSettings.this, PlayerActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			// Finishing removes the loader, so Back from the player does not return to it.
			finish();
		} else {
			downloadJSON();	
			btn.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean eventConsumed = false;
					
					if(event.getAction() == MotionEvent.ACTION_UP) {
						// Each tap starts a fresh worker thread through the same path as the first
						// attempt.
						downloadJSON();
						
						eventConsumed = true;
					}
					return eventConsumed;
				}
			});
		}
	}
	
	private void downloadJSON() {
		// Network work runs off the main thread, where Android forbids it. The view changes at the
		// end are posted back with runOnUiThread.
		new Thread(new Runnable(){
			public void run() {
				try {
					URL url = new URL(Config.CONFIGURL + Config.APPHASH + ".json");
					cn = (HttpURLConnection) url.openConnection();
					// Gives up on connecting after 5000 ms, which then leads to the failure path.
					cn.setConnectTimeout(5000);
					cn.connect();
					
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				try {
					InputStream is = cn.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
					StringBuilder sb = new StringBuilder();
					
					String line = null;
					while((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					
					try {
						// Every key below is required, because getString, getBoolean and
						// getJSONObject throw JSONException when one is missing. Fields set before
						// a failing key keep their new values.
						Config.json = new JSONObject(sb.toString());
						
						Config.title = Config.json.getString("title");
						Config.streamURL = Config.json.getString("streamURL");
						Config.themeColour = Config.json.getString("themeColour");
						Config.textColour = Config.json.getString("textColour");
						// iconSet and the play-button coordinates arrive as strings and are parsed
						// into numbers here.
						Config.ICONSET = Integer.parseInt(Config.json.getString("iconSet"));
						Config.website = Config.json.getString("websiteURL");
						Config.contact = Config.json.getString("contact");
						Config.showTitle = Config.json.getBoolean("showStreamTitle");
						
						JSONObject obj = Config.json.getJSONObject("player");
						Config.backgroundType = obj.getString("backgroundType");
						Config.backgroundValue = obj.getString("backgroundValue");
						Config.playButtonX = Double.parseDouble(obj.getString("playButtonX"));
						Config.playButtonY = Double.parseDouble(obj.getString("playButtonY"));
						Intent intent = new Intent();
						intent.setClass(LoadSettings.this, PlayerActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
						// Returning skips the code below that reveals the retry views.
						return;
					} catch (JSONException e) {
						// Clearing this makes a later launch or retry download again, instead of
						// trusting a partly applied result.
						Config.json = null;
						e.printStackTrace();
					}

				} catch (IOException e) {
					e.printStackTrace();
				}
				final ImageButton btn = (ImageButton)findViewById(R.id.tryAgainBtn);
				final ImageView img = (ImageView)findViewById(R.id.imageView1);
				LoadSettings.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						btn.setVisibility(ImageButton.VISIBLE);
						img.setVisibility(ImageView.VISIBLE);
					}
					
				});
				}
		}).start();
	}
	
	@Override
	public void onPause()  {
		overridePendingTransition(0, 0);
		super.onPause();
	}

	@Override
	public void onResume() {
		overridePendingTransition(0, 0);
		super.onResume();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
}
