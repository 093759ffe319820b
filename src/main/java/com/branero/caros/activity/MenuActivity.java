package com.branero.caros.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.branero.caros.R;
import com.branero.caros.helper.Utility;

/**
 * Base of the screens with the options menu: the action bar's Up item (back to the opening screen
 * unless a screen handles it), and the menu that leads to the device list, the readings list and
 * settings. The menu follows login state and role, the two things after which the app calls
 * invalidateOptionsMenu.
 */
public class MenuActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Nothing while logged out; a supporter (role 1) takes no readings, so only settings.
		boolean isLoggedIn = Utility.isUserLoggedIn(this);
		boolean isUser = Utility.getUserRole(this) != 1;
		menu.findItem(R.id.action_devices).setVisible(isLoggedIn && isUser);
		menu.findItem(R.id.action_readings).setVisible(isLoggedIn && isUser);
		menu.findItem(R.id.action_settings).setVisible(isLoggedIn);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.action_devices:
			startActivity(new Intent(this, CarosDeviceScanActivity.class));
			return true;
		case R.id.action_readings:
			startActivity(new Intent(this, ReadingsActivity.class));
			return true;
		case R.id.action_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The footer's onClick handler.
	 */
	public void onImageViewClick(View view) {
		Utility.onImageViewClick(view);
	}
}
