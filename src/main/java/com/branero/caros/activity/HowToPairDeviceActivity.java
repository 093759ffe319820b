/*
 * Offers a help video for pairing each device type and a button that leads on to the splash
 * screen. If the stored preference says the videos are hidden, it goes straight to the splash
 * screen. Each video button appends its device's video id to a base address and opens the result
 * in the web screen.
 */
package com.branero.caros.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.branero.caros.R;
import com.branero.caros.helper.Utility;

public class HowToPairDeviceActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = getSharedPreferences("Settings", Context.MODE_PRIVATE);
		// A true value skips this screen; the default of false keeps it shown until the preference
		// is set.
		boolean isVideoHiddenByUser = prefs.getBoolean("SHOW_HELP_VIDEOS", false);

		if (isVideoHiddenByUser) {
			startActivity(new Intent(this, SplashActivity.class));
			finish();
		}
		
		setContentView(R.layout.activity_how_to_pair_device);
	}
	
	public void showHelpVideo(View v) {
		String url = getString(R.string.help_videos);
		switch (v.getId()) {
		case R.id.bp:
			url = url + getString(R.string.bp_video_id);
			break;

		case R.id.ws:
			url = url + getString(R.string.ws_video_id);
			break;
			
		case R.id.at:
			url = url + getString(R.string.ac_video_id);
			break;

		// Any other view id opens the base help address with nothing appended.
		default:
			break;
		}
		
		Utility.startWebActivity(url, this);
	}
	
	public void donotShowHelpVideos(View v) {
		Utility.donotShowHelpVideos(v);
	}
	
	public void proceed(View v) {
		// Unlike the hidden case, this screen stays on the back stack.
		startActivity(new Intent(HowToPairDeviceActivity.this, SplashActivity.class));
	}
}
