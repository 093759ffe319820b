/*
 * Decides where the app opens. If "REMEMBER_ME" is set, onCreate routes at once; otherwise the
 * splash layout waits for a tap on continueToScreen. Routing opens the web dashboard only when
 * Utility.isChecked is true and Utility.isUserLoggedIn is false; every other case opens
 * UserTypesActivity with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.branero.caros.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.branero.caros.R;
import com.branero.caros.helper.Utility;

public class SplashActivity extends Activity {

	/** Duration of wait **/
	private final int SPLASH_DISPLAY_LENGTH = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("");
		SharedPreferences sharedPreferences = getSharedPreferences("Settings",
				Activity.MODE_PRIVATE);
		// Routing runs before setContentView; finish only marks the activity, so onCreate still
		// goes on to set the layout.
		if (sharedPreferences.getBoolean("REMEMBER_ME", false)) {
			goToUserDefaultScreen();
		}
		setContentView(R.layout.activity_splash);
	}

	public void continueToScreen(View v) {
		goToUserDefaultScreen();
	}

	private void goToUserDefaultScreen() {

		if (Utility.isChecked(getApplicationContext())) {

			if (!Utility.isUserLoggedIn(SplashActivity.this)) {
				Utility.startWebActivity(getString(R.string.dashboard),
						SplashActivity.this);
				finish();
			} else {
				startUserTypesActivity();
			}

		} else {
			startUserTypesActivity();
		}
	}

	private void startUserTypesActivity() {
		// This screen is finished before the role screen opens, so back does not return to it.
		finish();
		Intent i = new Intent(SplashActivity.this, UserTypesActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	public void goToVideosPage(View v) {
		// This path does not finish the splash screen, so back returns here.
		startActivity(new Intent(SplashActivity.this, UserTypesActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	public void remembermMe(View v) {
		Utility.shouldShowWelcomeScreen(v);
	}
}
