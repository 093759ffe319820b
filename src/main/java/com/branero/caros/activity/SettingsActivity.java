/*
 * Shows the app settings and keeps them in the private "Settings" preferences that the splash,
 * role and web screens also read. onCreate finds every view, opens the preferences and sets each
 * checkbox from its stored flag. It then wires listeners: three boxes write through applySettings,
 * two hand their view to Utility, and the role radio group stores the role through
 * Utility.setUserRole. onStart runs after onCreate and selects the saved role and fills the days
 * field. onStop writes the days field back, so the days value is saved when the screen is left,
 * not on each keystroke.
 */
package com.branero.caros.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.branero.caros.R;
import com.branero.caros.helper.Utility;

public class SettingsActivity extends MenuActivity {

	private int id;

	/**
	 * Opened once in onCreate and used by every later read and write in this screen, so onStart,
	 * onStop and applySettings depend on onCreate having run first.
	 */
	private SharedPreferences spSettings;
	private CheckBox chkboxAutoDelet, chkboxRememberMe, chkboxAutoUpload,
			chkboxWelcomeScreen, chkboxHelpVideos;
	private EditText etDeleteEntry;
	private RadioGroup rgUserTypes;
	private RadioButton rbUser, rbSupporter;
	private RelativeLayout rlForUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		setTitle("");

		chkboxAutoDelet = (CheckBox) findViewById(R.id.chkbox_auto_delete);
		chkboxAutoUpload = (CheckBox) findViewById(R.id.chkbox_auto_upload);
		chkboxRememberMe = (CheckBox) findViewById(R.id.chkbox_remember_me);
		chkboxWelcomeScreen = (CheckBox) findViewById(R.id.chkbox_welcome_screen);
		chkboxHelpVideos = (CheckBox) findViewById(R.id.chkbox_help_videos);

		etDeleteEntry = (EditText) findViewById(R.id.et_delete_entry);

		rgUserTypes = (RadioGroup) findViewById(R.id.rg_user_types);
		rbUser = (RadioButton) findViewById(R.id.rb_user);
		rbSupporter = (RadioButton) findViewById(R.id.rb_supporter);
		rlForUser = (RelativeLayout) findViewById(R.id.rl_for_user);

		// The same file name is opened by SplashActivity, UserTypesActivity and WebActivity, so
		// flags committed here are what those screens see on their next start.
		spSettings = getSharedPreferences("Settings", Activity.MODE_PRIVATE);

		// Every flag defaults to false when its key is absent, so on a first run all five boxes
		// start unchecked.
		chkboxAutoDelet
				.setChecked(spSettings.getBoolean(
						getString(R.string.pref_key_auto_delete), false));
		chkboxAutoUpload.setChecked(spSettings.getBoolean(
				getString(R.string.pref_key_auto_sync), false));
		// This box mirrors key_chkbox_user_role, the key UserTypesActivity reads to decide whether
		// to skip straight to the dashboard.
		chkboxRememberMe.setChecked(spSettings.getBoolean(
				getString(R.string.key_chkbox_user_role), false));
		// This box mirrors "REMEMBER_ME", the key SplashActivity checks before showing its own
		// layout.
		chkboxWelcomeScreen.setChecked(spSettings.getBoolean(
				"REMEMBER_ME", false));
		chkboxHelpVideos.setChecked(spSettings.getBoolean(
				"SHOW_HELP_VIDEOS", false));

		// Listeners

		chkboxAutoUpload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The auto-upload, auto-delete and remember-me boxes share applySettings, which
				// picks what to store by the clicked view's id.
				applySettings(v);
			}
		});

		chkboxAutoDelet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applySettings(v);
			}
		});

		chkboxRememberMe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applySettings(v);
			}
		});

		chkboxWelcomeScreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The welcome-screen and help-video boxes are not handled by applySettings; only
				// the view is passed to Utility.
				Utility.shouldShowWelcomeScreen(v);
			}
		});

		chkboxHelpVideos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utility.donotShowHelpVideos(v);
			}
		});

		etDeleteEntry.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// The check only warns with a toast and stores nothing. For example, "" warns that
				// days can't be empty, "0" warns that days must be greater than 0, and "30" shows
				// nothing. No warning appears while auto delete is unchecked.
				String string = s.toString();
				if (chkboxAutoDelet.isChecked()) {
					if (string.equals("")) {
						Utility.showToast(SettingsActivity.this,
								"Days cann't be empty");
					} else {
						try {
							if (Integer.parseInt(s.toString()) <= 0) {
								Utility.showToast(SettingsActivity.this,
										"Days must be greater than 0.");
							}
						} catch (NumberFormatException e) {
							// The field takes digits only, so this is a number too large for an
							// int, which is more than 0.
						}
					}
				}

			}
		});

		rgUserTypes
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {

						// A role change reuses the current remember-me state, so the role and that
						// flag are stored together. The user-only section is shown for the user
						// role and removed from layout for the supporter role.
						boolean isChecked = chkboxRememberMe.isChecked();
						switch (checkedId) {
						case R.id.rb_user:
							Utility.setUserRole(SettingsActivity.this,
									rbUser, isChecked);
							rlForUser.setVisibility(View.VISIBLE);
							break;
						case R.id.rb_supporter:
							Utility.setUserRole(SettingsActivity.this,
									rbSupporter, isChecked);
							rlForUser.setVisibility(View.GONE);
							break;
						}

					}
				});
	}

	/**
	 * Commits one editor for each click. Auto delete and auto upload store their own boolean keys.
	 * Remember-me stores nothing through the editor and instead passes the selected radio button
	 * to Utility.setUserRole. The commit at the end runs for every id, including ids with no
	 * edits.
	 */
	public void applySettings(View view) {
		SharedPreferences.Editor editor = spSettings.edit();

		CheckBox checkBox = (CheckBox) view;

		switch (checkBox.getId()) {
		case R.id.chkbox_auto_delete:

			boolean isAutoDeleteEnabled = chkboxAutoDelet.isChecked();
			editor.putBoolean(getString(R.string.pref_key_auto_delete),
					isAutoDeleteEnabled);

			// The days field is editable only while auto delete is on; turning it off greys the
			// field but keeps its text.
			if (isAutoDeleteEnabled) {
				etDeleteEntry.setEnabled(true);
			} else {
				etDeleteEntry.setEnabled(false);
			}

			break;

		case R.id.chkbox_auto_upload:

			boolean isAutoUploadEnabled = checkBox.isChecked();
			editor.putBoolean(getString(R.string.pref_key_auto_sync),
					isAutoUploadEnabled);
			break;

		case R.id.chkbox_remember_me:
			// Store Preferences according to user type
			boolean isApplyPrefEnabled = chkboxRememberMe.isChecked();

			// If neither radio button is selected, a remember-me click stores nothing.
			if (rbUser.isChecked()) {
				Utility.setUserRole(SettingsActivity.this, rbUser,
						isApplyPrefEnabled);

			} else if (rbSupporter.isChecked()) {
				Utility.setUserRole(SettingsActivity.this, rbSupporter,
						isApplyPrefEnabled);
			}
			break;

		default:
			break;
		}

		// commit writes synchronously, so WebActivity's onStart reads the new auto-delete flag as
		// soon as it next starts.
		editor.commit();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Get user role

		int userRole = Utility.getUserRole(getApplicationContext());

		if (userRole == 0) {
			rbUser.setChecked(true);
			rlForUser.setVisibility(View.VISIBLE);
		} else if (userRole == 1) {
			rbSupporter.setChecked(true);
			rlForUser.setVisibility(View.GONE);
		}

		// Set saved number of days in text view
		String daysEnteredFromTextview = spSettings.getString(
				getString(R.string.pref_key_day_auto_delete),
				getString(R.string.default_days));
		etDeleteEntry.setText(daysEnteredFromTextview);

		// Enable days edittextview, if auto delete is enabled
		if (chkboxAutoDelet.isChecked()) {
			etDeleteEntry.setEnabled(true);
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		putDaysInPreferences();
	}

	private void putDaysInPreferences() {
		String daysEnteredFromTextview = etDeleteEntry.getText().toString();
		SharedPreferences.Editor editor = spSettings.edit();
		// An empty field is saved as default_days rather than as "". Any other text is saved
		// exactly as typed and parsed later by WebActivity.
		if (!daysEnteredFromTextview.equals("")) {
			editor.putString(getString(R.string.pref_key_day_auto_delete),
					daysEnteredFromTextview);
		} else {
			editor.putString(getString(R.string.pref_key_day_auto_delete),
					getString(R.string.default_days));
		}

		editor.commit();
	}

	// Onclick handler that shows the time dialog
	public void ShowDateTimeDialog(View view) {

		Utility.showTimeDialog(this, view);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home arrow opens the dashboard route in the web screen instead of going back.
		case android.R.id.home:
			Utility.startWebActivity(getString(R.string.dashboard), this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
