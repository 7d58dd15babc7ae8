/*
 * Shows the contact screen. It has a tab bar tinted from the loaded theme, with the contact tab
 * held pressed, and subject and message fields that are passed to an email app through a chooser.
 * Tapping the player or web tab starts that activity and finishes this one, with transition
 * animations turned off. The theme colour, text colour and contact values in Config must already
 * be filled by the settings loader, because they are parsed and used directly here.
 */
package com.telviza.radio1;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

public class ContactActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);
		
		// Low-profile mode dims the status and navigation bars. The system can drop it when the
		// user interacts with them, so it is applied again in onResume and onWindowFocusChanged.
		View decorView = getWindow().getDecorView();
		// Dim the system bars.
		int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
		decorView.setSystemUiVisibility(uiOptions);
		
		LinearLayout tabBars = (LinearLayout)findViewById(R.id.tabLayoutContact);
		tabBars.setBackgroundColor(Color.parseColor(Config.themeColour));
		
		// button3 is this screen's own tab, so it is kept pressed to mark it as the current one.
		final Button tab = (Button)findViewById(R.id.button3);
		tab.setPressed(true);
		
		// Only the release is consumed, and it just re-asserts the pressed look. Tapping the
		// current tab never navigates.
		tab.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean eventConsumed = false;
				
				if(event.getAction() == MotionEvent.ACTION_UP) {
					tab.setPressed(true);
					eventConsumed = true;
				}
				return eventConsumed;
			}
		});
		
		Button playerTab = (Button)findViewById(R.id.button1);
		playerTab.setTextColor(Color.parseColor(Config.textColour));

		playerTab.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean eventConsumed = false;
				
				if(event.getAction() == MotionEvent.ACTION_UP) {
					// The transition override is applied after starting the new activity and again
					// after finishing this one, so neither the opening nor the closing animates.
					startActivity(new Intent(ContactActivity.this, PlayerActivity.class));
					ContactActivity.this.overridePendingTransition(0, 0);
					ContactActivity.this.finish();
					ContactActivity.this.overridePendingTransition(0, 0);
					
					eventConsumed = true;
				}
				return eventConsumed;
			}
		});
		
		Button webTab = (Button)findViewById(R.id.button2);
		webTab.setTextColor(Color.parseColor(Config.textColour));
		
		webTab.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean eventConsumed = false;
				
				if(event.getAction() == MotionEvent.ACTION_UP)  {
					startActivity(new Intent(ContactActivity.this, WebActivity.class));
					ContactActivity.this.overridePendingTransition(0, 0);
					ContactActivity.this.finish();
					ContactActivity.this.overridePendingTransition(0, 0);
					
					eventConsumed = true;
				}
				
				return eventConsumed;
			}
		});
		
		final EditText subjectView = (EditText)findViewById(R.id.subjectText);
		final EditText messageView = (EditText)findViewById(R.id.messageText);
		Button sendButton = (Button)findViewById(R.id.sendButton);
		
		sendButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean eventConsumed = false;
				
				if(event.getAction() == MotionEvent.ACTION_UP) {
					Intent i = new Intent(Intent.ACTION_SEND);
					// The message/rfc822 type narrows the chooser to apps that handle email.
					i.setType("message/rfc822");
					// EXTRA_EMAIL takes an array of addresses. Here it holds the single contact
					// address from the settings.
					i.putExtra(Intent.EXTRA_EMAIL, new String[] {Config.contact} );
					i.putExtra(Intent.EXTRA_SUBJECT, subjectView.getText().toString());
					i.putExtra(Intent.EXTRA_TEXT   , messageView.getText());
					try {
					    startActivity(Intent.createChooser(i, "Send mail..."));
					} catch (ActivityNotFoundException ex) {
					    Toast.makeText(ContactActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
					}
				}
				
				return eventConsumed;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The pressed look is plain view state, not a selection, so it is set again on every
		// resume and focus change. This keeps the current tab looking selected after returning
		// from another screen.
		Button tab = (Button)findViewById(R.id.button3);
		tab.setPressed(true);
		overridePendingTransition(0, 0);
		
		View decorView = getWindow().getDecorView();
		// Dim the system bars.
		int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
		decorView.setSystemUiVisibility(uiOptions);
	}

	@Override
	public void onPause()  {
		super.onPause();
		
		// Suppresses the animation as this screen leaves the foreground.
		overridePendingTransition(0, 0);
	}
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            
            Button tab = (Button)findViewById(R.id.button3);
    		tab.setPressed(true);
            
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
