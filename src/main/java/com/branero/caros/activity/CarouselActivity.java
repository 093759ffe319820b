/*
 * Pages through carousel images with a circle indicator and, once the user reaches the fifth page
 * (index 4), opens login or the pairing guide after two seconds. onPageSelected, onResume and
 * onPause share handler, delayedLogin and isLoginPending: the flag marks a login that is scheduled
 * but has not yet run, so pausing can cancel the post and resuming can post it again. Each resume
 * relabels the bottom bar based on whether a user is logged in, and login routes on the same
 * check.
 */
package com.branero.caros.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branero.caros.R;
import com.branero.caros.adapter.CarouselFragmentPageAdapter;
import com.branero.caros.helper.Utility;
import com.viewpagerindicator.CirclePageIndicator;

public class CarouselActivity extends FragmentActivity {
	
	private ViewPager mPager;
	private CarouselFragmentPageAdapter mAdapter;
	private CirclePageIndicator pageIndicator;
	private LinearLayout bottomBar;
	/**
	 * Built during construction on the main thread, so it uses that thread's looper and
	 * delayedLogin runs on the main thread.
	 */
	private Handler handler = new Handler();
	/**
	 * True from the last page's selection until its delayed login runs; the login waits while the
	 * screen is paused and is posted again when it resumes.
	 */
	private boolean isLoginPending = false;
	private Runnable delayedLogin = new Runnable() {

		@Override
		public void run() {
			// Cleared before login so that onResume does not post it again when the user comes
			// back from the screen login opens.
			isLoginPending = false;
			// Null is fine because login never reads its View.
			login(null);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_carousel);
		setTitle("");
		mAdapter = new CarouselFragmentPageAdapter(getSupportFragmentManager());
		
		mPager = (ViewPager)findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		bottomBar = (LinearLayout) findViewById(R.id.ll);
		pageIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
		pageIndicator.setBackgroundColor(getResources().getColor(R.color.screen_1));
		pageIndicator.setViewPager(mPager);
		pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				switch (arg0) {
				case 0:
					break;
					
				default:
					break;
				}
				// On the last carousel page, move on to login after a short delay. Selecting
				// another page cancels a pending one, so only one is ever queued.
				handler.removeCallbacks(delayedLogin);
				// Example: selecting page 4 sets the flag and posts the login; swiping back to
				// page 3 removes that post above and sets the flag false.
				isLoginPending = arg0 == 4;
				if (isLoginPending) {
					handler.postDelayed(delayedLogin, 2000L);
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
	}
	
	@Override
	protected void onResume() {
		// Runs on every resume, so coming back after signing in shows Home and hides the
		// create-profile link.
		if (Utility.isUserLoggedIn(getApplicationContext())) {
			TextView tv = (TextView)bottomBar.findViewById(R.id.tv_create_profile);
			tv.setVisibility(View.INVISIBLE);
			TextView tv2 = (TextView) bottomBar.findViewById(R.id.tv_signin);
			tv2.setText("Home");
		}else {
			TextView tv = (TextView)bottomBar.findViewById(R.id.tv_create_profile);
			tv.setVisibility(View.VISIBLE);
			TextView tv2 = (TextView) bottomBar.findViewById(R.id.tv_signin);
			tv2.setText("Sign in");
		}
		if (isLoginPending) {
			// Posts the full two-second delay again, not whatever time was left when the screen
			// paused.
			handler.postDelayed(delayedLogin, 2000L);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// A user who leaves the screen is not sent to login meanwhile.
		handler.removeCallbacks(delayedLogin);
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // The settings item is consumed without doing anything.
	        case R.id.action_settings:
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	public void createProfile(View v) {
		Utility.startWebActivity(Utility.modifyUrl(getApplicationContext(), getString(R.string.signup), true), this, true);
	}
	
	public void goToDevicesPage(View v) {
		Utility.openBrowser(this, getString(R.string.kinetik_url));
	}
	
	/**
	 * Called from the layout and also by delayedLogin with a null view; a logged-in user goes to
	 * the pairing guide and anyone else to the login page.
	 */
	public void login(View v) {
		if (Utility.isUserLoggedIn((getApplicationContext()))) {
			startActivity(new Intent(this, HowToPairDeviceActivity.class));
		}else {
			Utility.startWebActivity(Utility.modifyUrl(getApplicationContext(), getString(R.string.login), true), this);
		}
	}
}
