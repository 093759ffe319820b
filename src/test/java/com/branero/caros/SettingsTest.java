/*
 * Checks the settings screen. Its checkboxes and day count write to shared preferences, the
 * bed-time field opens a time picker, and the role radio buttons decide whether the user-only
 * section shows. The day count is validated as its text changes, and each refusal shows a toast.
 * The accepted value is found saved after the controller pauses and stops the activity.
 */
package com.branero.caros;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.branero.caros.activity.SettingsActivity;
import com.branero.caros.helper.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends AppTest {

	@Test
	public void settingsKeepTheirValuesAndCheckTheDays() {
		// Role 0 is stored before setup, so the screen starts with the user-only section shown.
		settings().edit().putInt(app.getString(R.string.key_user_role_value), 0).commit();
		// The controller is kept so the test can drive pause and stop later.
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity screen = controller.get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_for_user).getVisibility());

		screen.findViewById(R.id.chkbox_auto_upload).performClick();
		assertTrue(Utility.getAutoSync(app));
		screen.findViewById(R.id.chkbox_auto_delete).performClick();
		assertTrue(settings().getBoolean(app.getString(R.string.pref_key_auto_delete), false));
		EditText days = (EditText) screen.findViewById(R.id.et_delete_entry);
		// Turning auto-delete on enables the day count field.
		assertTrue(days.isEnabled());

		// Each setText runs the check at once. 0 is refused as not above zero. An empty field and
		// 99999999999, which is larger than an int holds, both give the empty message.
		days.setText("0");
		assertEquals("Days must be greater than 0.", ShadowToast.getTextOfLatestToast());
		days.setText("");
		assertEquals("Days cann't be empty", ShadowToast.getTextOfLatestToast());
		days.setText("99999999999");
		assertEquals("Days cann't be empty", ShadowToast.getTextOfLatestToast());
		days.setText("15");
		// The saved value is 15, the last one typed. It is read only after pause and stop.
		controller.pause().stop();
		assertEquals("15", settings().getString(app.getString(R.string.pref_key_day_auto_delete), ""));
	}

	@Test
	public void bedTimeDialogStoresTheTimeAndSupportersLoseUserSettings() {
		SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		EditText bedTime = (EditText) screen.findViewById(R.id.et_sleep_time);
		bedTime.performClick();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The time is set to 22:05 on the 24-hour clock. The dialog is driven directly rather than
		// through its picker widget.
		dialog.updateTime(22, 5);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The time is kept in two formats: 22:05 is shown and stored as 10:05 PM under the 12-hour
		// key, and stays 22:05 under the 24-hour key.
		assertEquals("10:05 PM", bedTime.getText().toString());
		assertEquals("10:05 PM", settings().getString(Utility.KEY_SLEEP_TIME_12_FORMAT, ""));
		assertEquals("22:05", settings().getString(Utility.KEY_SLEEP_TIME_24_FORMAT, ""));
		assertEquals("Bed time is set", ShadowToast.getTextOfLatestToast());

		// Choosing supporter stores role 1 and hides the user-only section straight away, without
		// rebuilding the screen.
		screen.findViewById(R.id.rb_supporter).performClick();
		assertEquals(1, Utility.getUserRole(app));
		assertEquals(View.GONE, screen.findViewById(R.id.rl_for_user).getVisibility());
	}
}
