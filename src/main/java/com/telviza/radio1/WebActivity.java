/*
 * Shows Config.website in a WebView as the middle of three tabs. The other two buttons start
 * PlayerActivity or ContactActivity and finish this activity. button2 is set pressed at create,
 * resume, focus change and each touch-up to mark it as the current tab. Links load inside the same
 * WebView.
 */
package com.telviza.radio1;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

public class WebActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		// Dims the system bars; onResume and onWindowFocusChanged set this again.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

		LinearLayout tabBars = (LinearLayout) findViewById(R.id.tabLayoutWeb);
		tabBars.setBackgroundColor(Color.parseColor(Config.themeColour));
		
		final Button tab = (Button) findViewById(R.id.button2);
		tab.setPressed(true);
		// Consuming ACTION_UP keeps the button's own release handling from running, and setPressed
		// keeps the current tab highlighted.
		tab.setOnTouchListener(new Button.OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		        boolean result = false;

		            if (event.getAction() == MotionEvent.ACTION_UP) {
		            	tab.setPressed(true);
		                result = true;
		             }

		        return result;
		    }

		});

		Button playerTab = (Button) findViewById(R.id.button1);
		playerTab.setTextColor(Color.parseColor(Config.textColour));
		playerTab.setOnTouchListener(new Button.OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		        boolean result = false;

		            if (event.getAction() == MotionEvent.ACTION_UP) {
		                result = true;
		                Intent myIntent = new Intent(WebActivity.this, PlayerActivity.class);
						startActivity(myIntent);
						// Finishing keeps switched tabs from piling up in the back stack.
						finish();
		             }

		        return result;
		    }

		});

		Button contactTab = (Button) findViewById(R.id.button3);
		contactTab.setTextColor(Color.parseColor(Config.textColour));
		contactTab.setOnTouchListener(new Button.OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		        boolean result = false;

		            if (event.getAction() == MotionEvent.ACTION_UP) {
		                result = true;
		                Intent myIntent = new Intent(WebActivity.this, ContactActivity.class);
						startActivity(myIntent);
						finish();
		             }

		        return result;
		    }

		});
		
		WebView webView = (WebView) findViewById(R.id.webView1);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);		
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setDisplayZoomControls(false);
		// onReceivedError does nothing, so load errors get no added handling.
		webView.setWebViewClient(new WebViewClient(){

	        @SuppressWarnings("deprecation")
			@Override
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        }

	        // Loading the URL here and returning true keeps navigation inside this WebView.
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            //WebView el método principal controla la carga de nuevas url

	            //Carga la url en propio WebView
	            view.loadUrl(url);

	            return true;

	        }
		});
		// Enabled before loadUrl so scripts run on the first page.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(Config.website);
	}

	
	@Override
	public void onResume(){
		super.onResume();
		final Button tab = (Button) findViewById(R.id.button2);
		tab.setPressed(true);
		// Zero animations make switching tabs look instant.
		overridePendingTransition(0, 0);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
	}
	
	@Override
	public void onPause()
	{
	    super.onPause();
	    overridePendingTransition(0, 0);
	}

	@Override
	public void onWindowFocusChanged (boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		final Button tab = (Button) findViewById(R.id.button2);
		tab.setPressed(true);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false shows no options menu.
		return false;
	}

}
