/*
 * Builds an entry form for one device type taken from the intent extra, with one to three number
 * fields, each hinted with its label, and the current date and time filled in. saveReading checks
 * the fields in order and stops with a toast at the first one that is empty or not a number. It
 * then parses the date and time and saves each value with its unit, the device type and a manual
 * flag as one reading, then closes the screen.
 */
package com.branero.caros.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.branero.caros.R;
import com.branero.caros.dao.DeviceReadingDAO;
import com.branero.caros.helper.Utility;

import java.util.Date;

/**
 * Lets the user type a reading of the device the readings list shows (KEY_DEVICE_TYPE): the values
 * that list shows for that device, with a date and time. Save stores it as a manual reading.
 */
public class ManualReadingsEntryActivity extends Activity {

	private String deviceType;
	private String[] labels;
	private String[] units;
	private EditText[] fields;
	private EditText etDate, etTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manual_readings_entry);
		setTitle("");

		deviceType = getIntent().getStringExtra(ReadingsActivity.KEY_DEVICE_TYPE);
		int titleId;
		if (ReadingsActivity.DEVICE_TYPE_BODY_S.equals(deviceType)) {
			titleId = R.string.lable_body_scale;
			labels = new String[] { "Weight (kg)" };
			units = new String[] { "kg" };
		} else if (ReadingsActivity.DEVICE_TYPE_PEDO_M.equals(deviceType)) {
			titleId = R.string.lable_activity_tracker;
			labels = new String[] { "Distance (km)", "Calories (cal)", "Steps" };
			units = new String[] { "km", "cal", "steps" };
		} else {
			// A missing or unknown extra falls back to blood pressure, and deviceType is
			// overwritten so the saved row names that type.
			deviceType = ReadingsActivity.DEVICE_TYPE_BLOOD_P;
			titleId = R.string.lable_bp_monitor;
			labels = new String[] { "Systolic (mmHg)", "Diastolic (mmHg)", "Pulse" };
			units = new String[] { "mmHg", "mmHg", "" };
		}
		((TextView) findViewById(R.id.tv_device)).setText(titleId);

		// The layout always has three fields. Those past labels.length are hidden, so fields holds
		// only the shown ones: a body scale keeps field 1 and hides fields 2 and 3.
		int[] ids = new int[] { R.id.et_field_1, R.id.et_field_2, R.id.et_field_3 };
		fields = new EditText[labels.length];
		for (int i = 0; i < ids.length; i++) {
			EditText field = (EditText) findViewById(ids[i]);
			if (i < labels.length) {
				field.setHint(labels[i]);
				fields[i] = field;
			} else {
				field.setVisibility(View.GONE);
			}
		}

		Date now = new Date();
		// Only the date part of the split ISO string fills the date field; the time field comes
		// from getTimeIn24Format.
		String[] dateTime = Utility.splitDate(Utility.formatDateInISO8601Format(now));
		etDate = (EditText) findViewById(R.id.et_date);
		etDate.setText(dateTime[0]);
		etTime = (EditText) findViewById(R.id.et_time);
		etTime.setText(Utility.getTimeIn24Format(now));
	}

	public void saveReading(View view) {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < fields.length; i++) {
			String value = fields[i].getText().toString().trim();
			if (value.equals("")) {
				Utility.showToast(this, labels[i] + " can't be empty");
				return;
			}
			try {
				// Keys are numbered from 1, so the second value goes to field_2_value and its unit
				// to field_2_unit.
				cv.put("field_" + (i + 1) + "_value", Double.parseDouble(value));
			} catch (NumberFormatException e) {
				Utility.showToast(this, labels[i] + " must be a number");
				return;
			}
			cv.put("field_" + (i + 1) + "_unit", units[i]);
		}

		// Seconds are added as ":00", so a typed 08:30 is parsed as 08:30:00; a null result is
		// treated as input that could not be read.
		Date date = Utility.stringToDate(etDate.getText().toString().trim() + " "
				+ etTime.getText().toString().trim() + ":00");
		if (date == null) {
			Utility.showToast(this, "Please enter the date as yyyy-MM-dd and the time as HH:mm");
			return;
		}
		cv.put("device_type", deviceType);
		cv.put("reading_date", Utility.formatDateInISO8601Format(date));
		cv.put("is_manual", true);
		DeviceReadingDAO.insertReading(this, cv, null);
		Utility.showToast(this, getString(R.string.success_msg));
		finish();
	}
}
