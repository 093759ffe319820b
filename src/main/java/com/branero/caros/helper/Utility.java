/*
 * Static helpers used across the app for stored preferences, date formatting, dialogs, opening the
 * in-app web view, and sending readings and sleep data to the web server. Account and login values
 * sit in the preferences file named by R.string.pref_key_MyPrefsFile, while role, help-video and
 * sleep-time choices sit in the Settings file; static SHOULD_ flags carry login-prompt state for
 * the life of the process. An upload starts at sendReadingToServer, which checks connectivity and
 * may ask before using mobile data; uploadReading then checks login and either starts
 * AsyncUploadReadings or offers the login dialog. A single row is posted either through
 * getHttpConnection, getUrlEndcodedParams and sendHttpRequest over HttpsURLConnection, or, for
 * sleep rows, through uploadSleepReadings over the Apache client. getResponseMessage turns the
 * counts from server replies into the text shown to the user.
 */
package com.branero.caros.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.branero.caros.R;
import com.branero.caros.activity.CarosDeviceScanActivity;
import com.branero.caros.activity.WebActivity;
import com.branero.caros.dao.DeviceReadingDAO;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Every member is static except enterDummyEnteries, which is an instance method and so needs a
 * Utility instance.
 */
public class Utility {

	/**
	 * Like the other SHOULD_ flags, this is a mutable static held only in memory for the life of
	 * the process and never written to preferences.
	 */
	public static boolean SHOULD_FINISH_WEB_ACTIVITY = false;

	/**
	 * The KEY_ constants are stored strings, so changing a value makes data already saved under
	 * the old string unreachable.
	 */
	public static final String KEY_DRAWABLE_ID = "DRAWABLE_ID";

	public static final String KEY_QUOTATION = "quote";

	public static final String KEY_CAROUSEL_DRAWABLE_ID = "IMG_ID";

	public static final String KEY_DEVICE_SENSOR_TYPE = "DEVICE_SENSOR_TYPE";

	public static final String KEY_REMEMBER_ME = "REMEMBER_ME";

	public static final String KEY_START_SPLASHSCREEN_ACTIVITY = "START_SPLASHSCREEN_ACTIVITY";

	/**
	 * Appended as the company_name query value by modifyUrl.
	 */
	public static final String KEY_COMPANY_NAME = "caros";

	/**
	 * Set to true when the user taps Log In in the dialog built by showLoginOption.
	 */
	public static boolean SHOULD_UPLOAD_DATA = false;

	/**
	 * uploadReading checks this before showing the login prompt; the Ignore button clears it when
	 * the dialog came from CarosDeviceScanActivity, muting the prompt until the process restarts.
	 */
	public static boolean SHOULD_SHOW_LOGIN_DIALOG = true;

	/**
	 * Same string as the literal read in isUserLoggedIn and uploadSleepTimings, so all three see
	 * one login flag.
	 */
	public static final String KEY_LOGIN = "memLoggedIn";

	/**
	 * Name of the settings preferences file, kept apart from the account file named by
	 * R.string.pref_key_MyPrefsFile.
	 */
	public static final String KEY_SHARED_PREF_SETTINGS_FILE = "Settings";

	public static final String KEY_SLEEP_TIME_12_FORMAT = "SLEEP_TIME_12_FORMAT";

	public static final String KEY_SLEEP_TIME_24_FORMAT = "SLEEP_TIME_24_FORMAT";

	public static final String KEY_WAKEUP_TIME_12_FORMAT = "WAKEUP_TIME_12_FORMAT";

	/**
	 * The stored string does not match the constant's name, so code must refer to this constant
	 * rather than retype the key.
	 */
	public static final String KEY_WAKEUP_TIME_24_FORMAT = "WAKEUP_TIME_14_FORMAT";

	/**
	 * True while the bed and wake times still need sending: uploadSleepTimings sets it when it
	 * can't send, and AsyncSleepTiming sets it on failure or clears it on success.
	 */
	public static final String KEY_UPLOAD_SLEEP_TIMINGS = "UPLOAD_SLEEP_TIMINGS";

	public static final String KEY_SHOW_HELP_VIDEOS = "SHOW_HELP_VIDEOS";

	public static final String KEY_VIDEO_TITLE = "VIDEO_TITLE";

	public static final String KEY_VIDEO_LINK = "VIDEO_LINK";

	/**
	 * Written by enterDummyEnteries at each sleep start.
	 */
	public static final String KEY_SLEEP_GRAPH_DATE = "SLEEP_GRAPH_DATE";

	/**
	 * Holds the timestamp of the last sleep row in enterDummyEnteries; each new row's minutes are
	 * counted from it.
	 */
	public static final String KEY_SLEEP_PREVIOUS_TIME = "SLEEP_PREVIOUS_TIME";

	public static void showToast(Context context, String message) {
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
		// Centres the long toast on screen instead of leaving it at the default bottom position.
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public static String[] getDateParts(Context context) {
		// Splitting the stored account date on '-' gives year, month and day for a yyyy-MM-dd
		// value; when nothing is stored, splitting the empty default yields a single empty
		// element.
		String date = getAccountCreatedDate(context);
		return date.split("-");
	}

	public static String getAccountCreatedDate(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				context.getResources().getString(R.string.pref_key_MyPrefsFile),
				Context.MODE_PRIVATE);
		// Empty when no account creation date has been saved.
		return preferences.getString("accountCreatedDate", "");
	}

	public static String formatDateInISO8601Format(Date upDateDate) {
		// Puts a space between date and time, the layout that checkDate and stringToDate parse, so
		// the result reads back; it uses the 24-hour clock and the default locale and time zone.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String upDateDateStr = formatter.format(upDateDate);
		return upDateDateStr;
	}

	public static void storeLastReadingDateTime(Context context,
			String dateToStore, String deviceName) {
		SharedPreferences preferences = context.getSharedPreferences(
				context.getResources().getString(R.string.pref_key_MyPrefsFile),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// The key is built per device, so each device name keeps its own value; for example,
		// PEDOMETER gives PEDOMETER_last_reading_datetime.
		editor.putString(deviceName + "_last_reading_datetime", dateToStore);
		// commit writes synchronously before returning, so a read straight afterwards sees the new
		// value.
		editor.commit();
	}

	public static void storeLastUploadDateTime(Context context,
			String deviceName) {
		SharedPreferences preferences = context.getSharedPreferences(
				context.getResources().getString(R.string.pref_key_MyPrefsFile),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		Date currentDate = new Date();
		// Stored as two lines, the date and then the time, for example a day part followed by a
		// line break and 01:05 PM for 13:05; getDateTimeOnSingleLines reorders such a value into
		// one line.
		editor.putString(deviceName + "_last_upload_datetime",
				formatDateOnly(currentDate) + "\n" + formatTimeOnly(currentDate));
		editor.commit();
	}

	public static String getDeviceLastReadingDateTime(Context context,
			String deviceName) {
		SharedPreferences preferences = context.getSharedPreferences(
				context.getResources().getString(R.string.pref_key_MyPrefsFile),
				Context.MODE_PRIVATE);
		// Returns NA until a value has been stored for that device name.
		return preferences.getString(deviceName + "_last_reading_datetime",
				"NA");
	}

	public static String getDeviceLastUploadDateTime(Context context,
			String deviceName) {
		SharedPreferences preferences = context.getSharedPreferences(
				context.getResources().getString(R.string.pref_key_MyPrefsFile),
				Context.MODE_PRIVATE);
		return preferences.getString(deviceName + "_last_upload_datetime",
				"NA");
	}

	public static String formatDateOnly(Date upDateDate) {
		// Day, the month's short name in the default locale, and a two-digit year.
		SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yy");
		String upDateDateStr = formatter.format(upDateDate);
		return upDateDateStr;
	}

	public static String formatTimeOnly(Date upDateDate) {
		// 12-hour clock with an AM/PM marker, so 13:05 gives 01:05 PM.
		SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a");
		String upDateDateStr = formatter.format(upDateDate);
		return upDateDateStr;
	}

	public static String getTimeIn24Format(Date upDateDate) {
		// Hours on the 24-hour clock and minutes, so 1:05 PM gives 13:05.
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		String upDateDateStr = formatter.format(upDateDate);
		return upDateDateStr;
	}

	public static boolean checkDate(Context context, String readingDate) {
		// Parses the full timestamp first; a string that won't parse prints its stack trace and
		// counts as no match.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			date = formatter.parse(readingDate);
		} catch (ParseException e) {
			e.printStackTrace();
			return false;
		}
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		// Only the day is compared, as text, with the stored account date, so true means the
		// reading falls on the account creation day itself and not merely after it; the stored
		// date must be in yyyy-MM-dd form for any match.
		String dateStr = simpleDateFormat.format(date);
		String accountCreatedDate = Utility.getAccountCreatedDate(context);
		if (dateStr.equals(accountCreatedDate)) {
			return true;
		}
		return false;
	}

	public static Date stringToDate(String aDate) {
		SimpleDateFormat simpledateformat = null;
		// Any slash in the input selects the month-first slash pattern, otherwise the dash pattern
		// is used; both patterns need seconds, so a value without them fails to parse and the
		// method returns null.
		if (aDate.indexOf("/") == -1)
			simpledateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		else
			simpledateformat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		Date stringDate = null;
		try {

			stringDate = simpledateformat.parse(aDate);
		} catch (ParseException e) {
			return null;
		}
		return stringDate;
	}

	public static Date convertToDate(String aDate) {

		// parse reads only as far as the day, so trailing time text is ignored; input whose start
		// doesn't parse returns null.
		SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd");
		Date stringDate = null;
		try {

			stringDate = simpledateformat.parse(aDate);
		} catch (ParseException e) {
			return null;
		}
		return stringDate;
	}

	public static boolean[] isInternetAvailable(Context context) {
		boolean wifiStatus = false;
		boolean mobileStatus = false;
		boolean[] booleans = new boolean[] { wifiStatus, mobileStatus };
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Index 0 of the result is Wi-Fi and index 1 is mobile data. The initial array values are
		// always overwritten; a device without that network, such as a Wi-Fi-only tablet, has no
		// info for it and counts as not connected.
		NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		wifiStatus = wifi != null && wifi.isConnected();
		NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		mobileStatus = mobile != null && mobile.isConnected();
		booleans[0] = wifiStatus;
		booleans[1] = mobileStatus;
		return booleans;
	}

	public static void showAlertDialogBox(String dialogTitle,
			String dialogMessage, boolean showPositiveButton,
			String positiveBtnText, OnClickListener positiveClickListener,
			boolean showNegitiveButton, String negitiveBtnText,
			OnClickListener negitiveClickListener, boolean showNeutralButton,
			String neutralBtnText, OnClickListener neutralClickListener,
			Context context, float textSize) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		// A null or empty title or message is left off the builder, so the dialog shows no title
		// or message area for it.
		if (dialogTitle != null && !dialogTitle.equals("")) {
			builder.setTitle(dialogTitle);
		}
		if (dialogMessage != null && !dialogMessage.equals("")) {
			builder.setMessage(dialogMessage);
		}

		// Each button is added only when its flag is set; a button with a null listener is still
		// shown, and tapping it just closes the dialog.
		if (showPositiveButton) {
			builder.setPositiveButton(positiveBtnText, positiveClickListener);
		}
		if (showNegitiveButton) {
			builder.setNegativeButton(negitiveBtnText, negitiveClickListener);
		}

		if (showNeutralButton) {
			builder.setNeutralButton(neutralBtnText, neutralClickListener);
		}
		AlertDialog dialog = builder.create();

		// The message view exists only once the dialog has been shown, so the size, in sp, is
		// applied after show(); a textSize of zero or less keeps the theme's size.
		dialog.show();
		if (textSize > 0) {
			TextView textView = (TextView) dialog.findViewById(android.R.id.message);
			textView.setTextSize(textSize);
		}
	}

	public static boolean isUserLoggedIn(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				context.getResources().getString(R.string.pref_key_MyPrefsFile),
				Context.MODE_PRIVATE);
		// Reads the same memLoggedIn flag as KEY_LOGIN and gives false until a login stores true.
		return preferences.getBoolean("memLoggedIn", false);
	}

	public static String getMemberId(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				context.getResources().getString(R.string.pref_key_MyPrefsFile),
				Context.MODE_PRIVATE);
		// Returns 0 when no member id is stored; updateTCStatusTask sends whatever value this
		// returns.
		String usrMemID = preferences.getString("usrMemID", "0");
		return usrMemID;
	}

	public static String getSelectedUserName(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				context.getResources().getString(R.string.pref_key_MyPrefsFile),
				Context.MODE_PRIVATE);
		String userName = preferences.getString("userName", "");
		return userName;
	}

	public static boolean getAutoSync(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				Utility.KEY_SHARED_PREF_SETTINGS_FILE, Context.MODE_PRIVATE);
		// Read from the Settings file, not the account file, and off by default.
		return preferences.getBoolean(context.getResources().getString(
				R.string.pref_key_auto_sync), false);
	}

	public static void sendReadingToServer(final Context context,
			final boolean showProgress) {
		boolean[] booleans = isInternetAvailable(context);
		boolean wifiStatus = booleans[0];
		boolean mobileStatus = booleans[1];

		// Wi-Fi takes priority when both connections are up, so the mobile-data question is asked
		// only when Wi-Fi is down.
		if (!wifiStatus && !mobileStatus) {
			showToast(context, "No active Internet connection found.");
			return;
		} else {
			if (wifiStatus) {
				uploadReading(context, showProgress);
			} else {
				// On mobile data the upload waits for the Yes button; No has no listener and only
				// closes the dialog, so nothing is sent.
				OnClickListener onclickListener = new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						uploadReading(context, showProgress);
					}
				};
				// The dialog has no title, and a textSize of 0 keeps the default message size.
				showAlertDialogBox(null,
						context.getString(R.string.mobile_data), true, "Yes",
						onclickListener, true, "No", null, false, null, null,
						context, 0);
			}
		}
	}

	public static void uploadReading(Context context, final boolean showProgress) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				context.getResources().getString(R.string.pref_key_MyPrefsFile),
				Context.MODE_PRIVATE);
		// Both the login flag and a selected user id are required; a logged-in account without a
		// usrID gets a toast instead of an upload.
		boolean isLogin = sharedPreferences
				.getBoolean(Utility.KEY_LOGIN, false);
		if (isLogin) {
			String usrID = sharedPreferences.getString("usrID", "");

			if (!usrID.equals("")) {
				// Starts AsyncUploadReadings off the UI thread, passing showProgress and a single
				// empty string argument.
				new AsyncUploadReadings(context, showProgress).execute("");
			} else {
				Utility.showToast(context, "Please select a User to upload");
			}
		} else {
			// When the user isn't logged in, the prompt appears only while
			// SHOULD_SHOW_LOGIN_DIALOG is still true; otherwise the call does nothing.
			if (Utility.SHOULD_SHOW_LOGIN_DIALOG) {
				showLoginOption(context);
			}
		}
	}

	public static HttpPost setHeadersInPostRequest(HttpPost httppost, Context context) {
		// The host header comes from a resource, and the Cookie header carries whatever the
		// WebView CookieManager holds for the host of the web app URL, so the post sends the same
		// cookies the app's WebViews use.
		httppost.setHeader("host", context.getResources().getString(
				R.string.caros_web_host));
		CookieManager cookieManager = CookieManager.getInstance();
		if (cookieManager != null) {
			URL url;
			try {
				url = new URL(context.getResources().getString(
						R.string.caros_webapp_url));
				String cookieStr = cookieManager.getCookie(url.getHost());
				if (cookieStr != null) {
					httppost.setHeader("Cookie", cookieStr);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		// Returns the same object it changed, so callers may either reassign the result or ignore
		// it.
		return httppost;
	}

	public static String getUrlEndcodedParams(Cursor cursor,
			boolean isSleep) throws IOException {
		// Builds the form body by hand for the HttpsURLConnection path: each encodeParam result
		// ends in '&', so plain concatenation joins the fields, and the substring at the end drops
		// the final separator.
		String strEntity = "";
		if (isSleep) {
			int tempreadingDateColumnIndex = cursor
					.getColumnIndex("reading_date");
			int tempintensityLevelColumnIndex = cursor
					.getColumnIndex("intensity_level");
			int tempsleepStatusColumnIndex = cursor
					.getColumnIndex("sleep_status");
			int tempsleepTypeColumnIndex = cursor
					.getColumnIndex("sleep_type");
			int tempDurationColumnIndex = cursor
					.getColumnIndex("total_time");
			// reading_date must hold a date and a time separated by a space: part 0 is sent as
			// original_date and part 1 as time, and the whole value also goes out as
			// single_reading_date.
			String dateTokens[] = Utility.splitDate(cursor
					.getString(tempreadingDateColumnIndex));
			strEntity = "SleepData[original_date]=" + encodeParam(dateTokens[0]);
			strEntity += "SleepData[time]=" + encodeParam(dateTokens[1]);
			strEntity += "SleepData[intensity_level]="
					+ encodeParam(cursor
							.getString(tempintensityLevelColumnIndex));
			strEntity += "SleepData[sleep_status]="
					+ encodeParam(cursor.getString(tempsleepStatusColumnIndex));
			strEntity += "SleepData[minutes]="
					+ encodeParam(cursor.getString(tempDurationColumnIndex));
			strEntity += "SleepData[single_reading_date]="
					+ encodeParam(cursor.getString(tempreadingDateColumnIndex));
			strEntity += "SleepData[sleep_state]="
					+ encodeParam(cursor.getString(tempsleepTypeColumnIndex));

		} else {
			// getDeviceType maps the stored device name to a server title before it is encoded.
			strEntity = "DeviceReadings[mobile_device_title]="
					+ encodeParam(Utility.getDeviceType(cursor));
			strEntity += "DeviceReadings[reading_date]="
					+ encodeParam(cursor.getString(cursor
							.getColumnIndex("reading_date")));
			strEntity += "DeviceReadings[is_manual]="
					+ encodeParam(cursor.getString(cursor
							.getColumnIndex("is_manual")));
			strEntity += "DeviceReadings[created_on]="
					+ encodeParam(cursor.getString(cursor
							.getColumnIndex("date_created")));
			strEntity += "DeviceReadings[field_1_value]="
					+ encodeParam(cursor.getString(cursor
							.getColumnIndex("field_1_value")));

			String field2Val = cursor.getString(cursor
					.getColumnIndex("field_2_value"));
			String field3Val = cursor.getString(cursor
					.getColumnIndex("field_3_value"));

			// Fields 2 and 3 are left out of the body when their column is null, so the server
			// sees them as missing rather than empty.
			if (field2Val != null) {
				strEntity += "DeviceReadings[field_2_value]="
						+ encodeParam(field2Val);
			}
			if (field3Val != null) {
				strEntity += "DeviceReadings[field_3_value]="
						+ encodeParam(field3Val);
			}
		}
		// Cuts the trailing separator; for example, a=1&b=2& becomes a=1&b=2.
		strEntity = strEntity.substring(0, strEntity.length() - 1);
		return strEntity;
	}

	private static String encodeParam(String value)
			throws UnsupportedEncodingException {
		String string = null;
		// UTF-8 form encoding turns spaces into '+' and characters such as '&' or '=' into %XX
		// escapes, so a value can't break the field layout; the appended '&' separates it from the
		// next field.
		if (value != null)
			string = URLEncoder.encode(value, "UTF-8") + "&";
		return string;
	}

	public static String getDeviceType(Cursor cursor) {
		String device_type = cursor.getString(cursor
				.getColumnIndex("device_type"));
		// Three stored names are translated to server titles, and any other value passes through
		// unchanged.
		if (device_type.equals("Sphygmometer")) {
			device_type = "BP_MONITOR";
		} else if (device_type.equals("WeightScale")) {
			device_type = "BODY_SCALE";
		} else if (device_type.equals("Pedometer")) {
			device_type = "PEDOMETER";
		}
		return device_type;
	}

	public static String getResponseMessage(int uploadedTrue, int total,
			int errorDate, String deviceType, Context context) {
		String msg = "Data uploaded successfully";
		// With total 0 and nothing uploaded, this branch is taken too and success is reported. The
		// last-upload time is stored only when a device type is given. An empty message is a
		// failure, which the callers report themselves.
		if (uploadedTrue == total) {
			if (deviceType != null) {
				storeLastUploadDateTime(context, deviceType);
			}
			msg = "Data uploaded successfully";
		} else {
			// Every reading was refused for its date, for example errorDate 5 of total 5: the
			// message names the account creation date and no upload time is stored.
			if (errorDate == total) {
				msg = "The date of reading being uploaded must be from sign up date ("
						+ Utility.getAccountCreatedDate(context)
						+ ") and onward";
			} else if (uploadedTrue == 0 && errorDate == 0) {
				// Nothing was uploaded and nothing was refused for its date: the upload failed, and no
				// upload time is stored.
				msg = "";
			} else {
				// Partial results: 3 of 5 uploaded with no date errors gives '3 out of 5 readings
				// uploaded successfully', while any date refusals, such as 3 uploaded and 2
				// refused, give the 'except 2 readings' text; both store the upload time as full
				// success does.
				if (uploadedTrue > 0 && errorDate == 0) {
					msg = uploadedTrue + " out of " + total
							+ " readings uploaded successfully";
				} else {
					msg = "Data uploaded successfully except "
							+ errorDate
							+ " readings as the date of reading being uploaded must be from sign up date ("
							+ Utility.getAccountCreatedDate(context)
							+ ") and onward";
				}
				if (deviceType != null) {
					storeLastUploadDateTime(context, deviceType);
				}
			}
		}
		return msg;
	}

	public static void showLoginOption(final Context context) {

		OnClickListener positiveClickListener = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// The cast works as a type test: only when the dialog came from
					// CarosDeviceScanActivity does Ignore also stop later prompts; from any other
					// context the ClassCastException is caught and the dialog just closes.
					CarosDeviceScanActivity activity = (CarosDeviceScanActivity) context;
					SHOULD_SHOW_LOGIN_DIALOG = false;
					dialog.cancel();
				} catch (Exception e) {
					dialog.cancel();
				}
			}
		};

		// Log In sits on the negative button; it sets SHOULD_UPLOAD_DATA and opens the login page
		// in WebActivity with the company and platform parameters appended.
		OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SHOULD_UPLOAD_DATA = true;
				String url = context.getString(R.string.login);
				url = modifyUrl(context, url, true);
				Utility.startWebActivity(url, context);
			}
		};
		// The message is shown at 12 sp.
		showAlertDialogBox("Log In Required",
				context.getString(R.string.login_txt), true, "Ignore",
				positiveClickListener, true, "Log In", onClickListener, false,
				null, null, context, 12);
	}

	public static void getListViewSize(ListView myListView) {
		ListAdapter myListAdapter = myListView.getAdapter();
		if (myListAdapter == null) {
			return;
		}
		// Sets the list's height to fit every row at once: the row heights plus one divider
		// between each pair of rows. For example, three 40 px rows with 2 px dividers give 124 px.
		int totalHeight = 0;
		for (int size = 0; size < myListAdapter.getCount(); size++) {
			// getView is called with a null convertView, so a new row view is built for every
			// position.
			View listItem = myListAdapter.getView(size, null, myListView);
			// measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height
			// regardless of the list's width.
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = myListView.getLayoutParams();
		params.height = totalHeight
				+ (myListView.getDividerHeight() * (myListAdapter.getCount() - 1));
		myListView.setLayoutParams(params);
	}

	public static void startWebActivity(String url, Context context) {
		// Overload that adds no carousel extra.
		startWebActivity(url, context, false);
	}

	public static void startWebActivity(String url, Context context,
			boolean isComingFromCarouselActiviy) {
		Intent intent = new Intent(context, WebActivity.class);
		// The target travels in the EXTRA_PARAM_URL extra; the carousel extra is added only when
		// true, so its absence stands for false.
		intent.putExtra("EXTRA_PARAM_URL", url);

		if (isComingFromCarouselActiviy) {
			intent.putExtra("comingFromCarouselActvity", true);
		}

		// setFlags replaces any other flags with CLEAR_TOP: if a WebActivity is already in the
		// task, the activities above it are finished instead of another copy being stacked. No
		// new-task flag is set, so the context is expected to be an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	public static void onImageViewClick(View view) {
		Context context = view.getContext();
		// Routes image clicks by view id; each target is passed to startWebActivity as given, with
		// relative paths not prefixed, and unknown ids do nothing.
		switch (view.getId()) {
		case R.id.imgv_home:
			startWebActivity(view.getContext().getString(R.string.dashboard),
					context);
			break;
		case R.id.imgv_schedules:
			startWebActivity("Schedule/Index", context);
			break;
		case R.id.imgv_messages:
			startWebActivity("Message/Index", context);
			break;
		case R.id.imgv_supporters:
			startWebActivity("User/Userlist", context);
			break;
		case R.id.imgv_overview:
			startWebActivity("User/Overview", context);
			break;
		default:
			break;
		}
	}

	public static String getDateTimeOnSingleLines(String dateTimeStr) {
		// Swaps the two lines and joins them with a space, so a value of A, a line break, then B
		// becomes 'B A'; a value from storeLastUploadDateTime therefore comes out time first.
		// Values of two characters or fewer, such as the NA default, come back unchanged, and a
		// longer value must contain a line break or substring(0, -1) throws.
		if (dateTimeStr.length() > 2) {
			String time = dateTimeStr.substring(0, dateTimeStr.indexOf("\n"));
			String date = dateTimeStr.substring(dateTimeStr.indexOf("\n") + 1);
			dateTimeStr = date + " " + time;
		}
		return dateTimeStr;
	}

	public static boolean isChecked(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				KEY_SHARED_PREF_SETTINGS_FILE, Context.MODE_PRIVATE);
		// Reads the role checkbox state that setUserRole saves; false by default.
		return sharedPreferences.getBoolean(
				context.getString(R.string.key_chkbox_user_role), false);
	}

	public static void openBrowser(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		// Hands the URL to whichever app handles ACTION_VIEW; if none is installed, startActivity
		// throws ActivityNotFoundException.
		context.startActivity(intent);
	}

	public static int getUserRole(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				KEY_SHARED_PREF_SETTINGS_FILE, Context.MODE_PRIVATE);
		// Role 2 is the default when nothing is saved, and it is also the value setUserRole stores
		// for views it doesn't recognise.
		return sharedPreferences.getInt(
				context.getString(R.string.key_user_role_value), 2);
	}

	public static void setUserRole(Activity context, View view, boolean check) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				KEY_SHARED_PREF_SETTINGS_FILE, Context.MODE_PRIVATE).edit();
		// 0 for the user views and 1 for the supporter views; any other id keeps 2.
		int roleValue = 2;
		switch (view.getId()) {
		case R.id.rb_user:
		case R.id.rl_users:
			roleValue = 0;
			break;
		case R.id.rb_supporter:
		case R.id.rl_supporters:
			roleValue = 1;
			break;
		}
		editor.putInt(context.getString(R.string.key_user_role_value), roleValue);
		editor.putBoolean(context.getString(R.string.key_chkbox_user_role),
				check);
		editor.commit();

		// Needs an Activity: invalidateOptionsMenu makes the options menu rebuild so that it
		// reflects the role just saved.
		context.invalidateOptionsMenu();
	}

	public static void openCarosHelpDocumentForAndroid(
			Context context) {
		// Opens a fixed help page in an external browser.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/help/android-help"));
		context.startActivity(browserIntent);
	}

	public static void shouldShowWelcomeScreen(View view) {
		CheckBox chkBoxRememberMe = (CheckBox) view;
		SharedPreferences sharedPreferences = view.getContext()
				.getSharedPreferences(KEY_SHARED_PREF_SETTINGS_FILE,
						Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		// The view must be a CheckBox; unchecking removes the key rather than writing false, so
		// readers fall back to their own default.
		if (chkBoxRememberMe.isChecked()) {
			editor.putBoolean(KEY_REMEMBER_ME, true);
		} else {
			editor.remove(KEY_REMEMBER_ME);
		}
		editor.commit();
	}

	public static void donotShowHelpVideos(View view) {
		CheckBox chkBoxRememberMe = (CheckBox) view;
		SharedPreferences sharedPreferences = view.getContext()
				.getSharedPreferences(KEY_SHARED_PREF_SETTINGS_FILE,
						Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		// Follows the same pattern as shouldShowWelcomeScreen, but stores KEY_SHOW_HELP_VIDEOS.
		if (chkBoxRememberMe.isChecked()) {
			editor.putBoolean(KEY_SHOW_HELP_VIDEOS, true);
		} else {
			editor.remove(KEY_SHOW_HELP_VIDEOS);
		}
		editor.commit();
	}

	public static void showTimeDialog(final Context context, final View editText) {
		Calendar c = Calendar.getInstance();
		int currentHours = c.get(Calendar.HOUR_OF_DAY);
		int currentMinutes = c.get(Calendar.MINUTE);
		// The picker opens at the current time in 12-hour mode, which is the final false argument.
		TimePickerDialog mTimePicker = new TimePickerDialog(context,
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker timePicker, int hours,
							int minutes) {
						// Converts the 24-hour value into 12-hour text: hour 0 shows as 12, single
						// digits get a leading zero, and 12 or later is PM. For example, hours 13
						// and minutes 5 give 01:05 PM and 13:05, and hours 0 and minutes 30 give
						// 12:30 AM and 00:30.
						int hourOfDay = hours % 12;
						String hourOfDayAs12 = (hourOfDay == 0) ? "12"
								: (hourOfDay <= 9) ? "0" + hourOfDay + ""
										: hourOfDay + "";
						String mins = (minutes < 10) ? "0" + minutes + ""
								: minutes + "";
						String timeIn12Format = hourOfDayAs12 + ":" + mins
								+ ((hours >= 12) ? " PM" : " AM");

						String strPickedIs = "";
						SharedPreferences sharedPreferences = context
								.getSharedPreferences(
										KEY_SHARED_PREF_SETTINGS_FILE,
										Context.MODE_PRIVATE);
						Editor editor = sharedPreferences.edit();
						String timeIn24Format = (hours <= 9) ? "0" + hours + ""
								: hours + "";
						timeIn24Format = timeIn24Format + ":" + mins;
						// Only the sleep-time field is handled; for any other view nothing is
						// stored, the toast reads ' time is set' with an empty prefix, and
						// uploadSleepTimings still runs on the values saved earlier.
						switch (editText.getId()) {
						case R.id.et_sleep_time:
							((EditText) editText).setText(timeIn12Format);
							strPickedIs = "Bed";
							editor.putString(KEY_SLEEP_TIME_12_FORMAT,
									timeIn12Format);
							editor.putString(KEY_SLEEP_TIME_24_FORMAT,
									timeIn24Format);
							break;
						}
						// Committed before uploadSleepTimings reads the same file, so the new time
						// is the one it sees.
						editor.commit();
						showToast(context.getApplicationContext(),
								strPickedIs + " time is set");
						uploadSleepTimings(sharedPreferences, context);
					}

				}, currentHours, currentMinutes, false);
		mTimePicker.show();
	}

	public static void uploadSleepTimings(
			SharedPreferences sharedPreferences, Context context) {

		String sleepTime12Format = sharedPreferences.getString(
				KEY_SLEEP_TIME_12_FORMAT, "");

		String wakeupTime12Format = sharedPreferences.getString(
				KEY_WAKEUP_TIME_12_FORMAT, "");

		Editor editor = sharedPreferences.edit();

		// Nothing happens until both a bed time and a wake time are saved in 12-hour form; only
		// those 12-hour strings are sent, never the 24-hour copies.
		if (!sleepTime12Format.equals("") && !wakeupTime12Format.equals("")) {
			boolean[] booleans = Utility.isInternetAvailable(context);
			boolean wifiStatus = booleans[0];

			// Login data is read from the account file, while the pending flag goes to the
			// Settings file passed in.
			SharedPreferences preferences = context.getSharedPreferences(
					context.getResources().getString(
							R.string.pref_key_MyPrefsFile),
					Context.MODE_PRIVATE);
			boolean memLoggedIn = preferences.getBoolean("memLoggedIn", false);
			String userID = preferences.getString("usrID", "");
			boolean isMemberLoggedIn = !userID.equals("");

			// The times are sent only over Wi-Fi, with the login flag set and a usrID present;
			// otherwise KEY_UPLOAD_SLEEP_TIMINGS marks them as pending, so mobile data alone never
			// sends them from here.
			if (wifiStatus && memLoggedIn && isMemberLoggedIn) {
				new AsyncSleepTiming(context).execute(sleepTime12Format,
						wakeupTime12Format);
			} else {
				editor.putBoolean(KEY_UPLOAD_SLEEP_TIMINGS, true);
				editor.commit();
			}
		}
	}

	public static long calculateMinutes(Date startTime, Date endTime) {
		Calendar startCalendarTime = Calendar.getInstance();
		Calendar endCalendarTime = Calendar.getInstance();
		startCalendarTime.setTime(startTime);
		endCalendarTime.setTime(endTime);
		long diff = startCalendarTime.getTimeInMillis()
				- endCalendarTime.getTimeInMillis();
		// Takes the first argument minus the second and truncates toward zero by integer division:
		// 90 s gives 1, and a start earlier than the end gives a negative count, such as -1 for
		// -90 s.
		long diffMinutes = diff / (60 * 1000);
		return diffMinutes;
	}

	public static String modifyUrl(Context context, String url,
			boolean isLoginNeeded) {
		if (isLoginNeeded) {
			// Appends with '&' and no '?', so the URL must already carry a query string: U?r=x
			// becomes U?r=x&company_name=caros&mobile=android.
			url = url + "&company_name=" + KEY_COMPANY_NAME + "&"
					+ "mobile=android";
		}
		return url;

	}

	public static String getCompleteUrl(Context context, String url) {
		// Plain concatenation with no separator, the same way the endpoints in this class append
		// r=… to this base.
		return context.getString(R.string.caros_webapp_url) + url;
	}

	public static String[] splitDate(String date) {
		// Splits on single spaces, so a yyyy-MM-dd HH:mm:ss value gives the date at index 0 and
		// the time at index 1.
		return date.split(" ");
	}

	public static BufferedReader getBufferedReader(Cursor cursor,
			HttpPost httppost, HttpClient httpClient, boolean isSleepReading) throws IOException {
		// Sends the same fields as getUrlEndcodedParams, but as name/value pairs encoded by
		// UrlEncodedFormEntity; on this path fields 2 and 3 are always added, even when their
		// columns are null.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(7);
		if (isSleepReading) {
			int tempreadingDateColumnIndex = cursor
					.getColumnIndex("reading_date");
			int tempintensityLevelColumnIndex = cursor
					.getColumnIndex("intensity_level");
			int tempsleepStatusColumnIndex = cursor
					.getColumnIndex("sleep_status");
			int tempsleepTypeColumnIndex = cursor
					.getColumnIndex("sleep_type");
			int tempDurationColumnIndex = cursor
					.getColumnIndex("total_time");
			String dateTokens[] = Utility.splitDate(cursor
					.getString(tempreadingDateColumnIndex));
			nameValuePairs.add(new BasicNameValuePair("SleepData[original_date]", dateTokens[0]));
			nameValuePairs.add(new BasicNameValuePair("SleepData[time]", dateTokens[1]));
			nameValuePairs.add(new BasicNameValuePair("SleepData[intensity_level]",
					cursor.getString(tempintensityLevelColumnIndex)));
			nameValuePairs.add(new BasicNameValuePair("SleepData[sleep_status]", cursor
					.getString(tempsleepStatusColumnIndex)));
			nameValuePairs.add(new BasicNameValuePair("SleepData[minutes]", cursor.getString(tempDurationColumnIndex)));

			nameValuePairs.add(new BasicNameValuePair("SleepData[single_reading_date]",
					cursor.getString(tempreadingDateColumnIndex)));
			nameValuePairs.add(new BasicNameValuePair("SleepData[sleep_state]", cursor.getString(tempsleepTypeColumnIndex)));


		} else {
			nameValuePairs.add(new BasicNameValuePair(
					"DeviceReadings[reading_date]", cursor
							.getString(cursor
									.getColumnIndex("reading_date"))));
			nameValuePairs.add(new BasicNameValuePair("DeviceReadings[is_manual]",
					cursor.getString(cursor
							.getColumnIndex("is_manual"))));
			nameValuePairs.add(new BasicNameValuePair(
					"DeviceReadings[created_on]", cursor
							.getString(cursor
									.getColumnIndex("date_created"))));
			nameValuePairs
					.add(new BasicNameValuePair("DeviceReadings[field_1_value]",
							cursor.getString(cursor
									.getColumnIndex("field_1_value"))));
			nameValuePairs
					.add(new BasicNameValuePair("DeviceReadings[field_2_value]",
							cursor.getString(cursor
									.getColumnIndex("field_2_value"))));
			nameValuePairs
					.add(new BasicNameValuePair("DeviceReadings[field_3_value]",
							cursor.getString(cursor
									.getColumnIndex("field_3_value"))));
			String device_type = getDeviceType(cursor);
			nameValuePairs.add(new BasicNameValuePair(
					"DeviceReadings[mobile_device_title]", device_type));
		}

		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs);
		httppost.setEntity(entity);
		// Runs the request on the calling thread and returns the response body unread; the caller
		// reads it line by line.
		HttpResponse httpresponse = httpClient.execute(httppost);
		InputStream responseStream = httpresponse.getEntity().getContent();
		InputStreamReader streamReader = new InputStreamReader(responseStream);
		BufferedReader reader = new BufferedReader(streamReader);
		return reader;
	}

	public static BufferedReader getBufferedReader(HttpsURLConnection connection, String entity) throws IOException {
		// writeBytes keeps only the low byte of each char, which is enough because the body from
		// getUrlEndcodedParams is percent-encoded ASCII; closing the stream finishes the body
		// before getInputStream reads the reply, and getInputStream throws IOException for an HTTP
		// error status.
		DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
		outputStream.writeBytes(entity);
		outputStream.flush();
		outputStream.close();
		InputStream responseStream = connection.getInputStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
		return reader;
	}

	public static String uploadSleepReadings(Cursor cursor,
			Context context, boolean uploadingToServer) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httppost;
		int total = cursor.getCount();
		// Uses the Apache client; a single HttpPost is reused, and getBufferedReader replaces its
		// entity for each row.
		httppost = new HttpPost(
				context.getResources().getString(R.string.caros_webapp_url)
						+ "r=Schedule/SaveSleepData");
		httppost = Utility.setHeadersInPostRequest(httppost, context);
		String strTemp = "";
		try {
			// When uploading, every row from the first one is sent; otherwise the do-while body
			// runs once, for the row the cursor already points at.
			if (uploadingToServer) {
				cursor.moveToFirst();
			}
			String response = "";
			int errorDate = 0, uploadedTrue = 0;
			do {
				BufferedReader reader = Utility.getBufferedReader(cursor, httppost, httpClient, true);
				// The server may answer on several lines: each line equal to 'success' after
				// trimming and lowercasing counts one upload and passes the row's date part and
				// sleep_type to DeviceReadingDAO.updateSleepReadings, each '1' counts a date
				// refusal, and any other line is ignored.
				while ((response = reader.readLine()) != null) {
					response = response.toString().trim().toLowerCase();
					Log.wtf("Hello", response);
					if (response.equals("success")) {
						uploadedTrue++;
						String[] dateTokens = splitDate(cursor.getString(cursor
								.getColumnIndex("reading_date")));
						DeviceReadingDAO.updateSleepReadings(context,
								dateTokens[0], cursor.getString(cursor.getColumnIndex("sleep_type")));
					} else if (response.equals("1")) {
						errorDate++;
					}
				}
			} while (uploadingToServer && cursor.moveToNext());

			// Passing a null deviceType keeps getResponseMessage from storing an upload time.
			strTemp = Utility.getResponseMessage(uploadedTrue, total,
					errorDate, null, context);

		} catch (Exception e) {
			// Any exception, including a network error on one row, abandons the remaining rows and
			// returns the empty string, the same value getResponseMessage gives for failure.
			e.printStackTrace();
		}
		return strTemp;
	}

	public void enterDummyEnteries(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				Utility.KEY_SHARED_PREF_SETTINGS_FILE, Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		// Three blocks of 18 times, one per base day in rhs; iLevel and sStatus are indexed by
		// position within a block, so no time array may have more entries than those two.
		String remainingtime[] = { "23:24:59", "01:29:59", "01:59:59",
				"02:04:59", "02:44:59", "04:39:59", "04:59:59", "05:49:59",
				"06:09:59", "06:49:59", "06:59:59", "07:14:59", "07:29:59",
				"07:34:59", "08:09:59", "08:14:59", "08:19:59", "08:24:59" };

		String remainingtime2[] = { "13:39:59", "13:44:59", "13:49:59",
				"13:54:59", "13:59:59", "14:04:59", "14:09:59", "14:14:59",
				"14:19:59", "14:24:59", "14:30:59", "14:36:59", "14:40:59",
				"14:50:59", "15:05:59", "15:19:59", "15:24:59", "15:29:59", };
		String remainingtime3[] = { "23:24:59", "01:29:59", "01:59:59", // SHIFT,
																		// MOVE
																		// TO
																		// NEXT
																		// DAY
				"02:04:59", "02:44:59", "04:39:59", "04:59:59", "05:49:59",
				"06:09:59", "06:49:59", "06:59:59", "07:14:59", "07:29:59",
				"07:34:59", "08:09:59", "08:14:59", "08:19:59", "08:24:59" };
		String rhs[] = { "2015-11-25 ", "2015-11-26 ", "2015-11-26 " };
		int iLevel[] = { 5, 5, 1, 4, 3, 1, 1, 1, 2, 2, 5, 4, 5, 1, 1, 2, 5, 0 };
		int sStatus[] = { 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3 };
		String deviceType = "";
		for (int i = 0; i < rhs.length; i++) {
			String[] rt = null;
			// Block i uses the time array chosen here together with rhs[i] as its base day.
			switch (i) {
			case 0:
				rt = remainingtime;
				break;
			case 1:
				rt = remainingtime2;
				break;
			case 2:
				rt = remainingtime3;
				break;
			}
			for (int j = 0; j < rt.length; j++) {
				// Each entry has its own try block, so an exception, such as a date that parses to
				// null, skips only that entry.
				try {
					String lsLevel = sStatus[j] + "," + iLevel[j];
					String dtimeStr = rhs[i];
					// Status 1 starts a sleep: its timestamp is saved as both the graph date and
					// the previous time, and no row is written.
					if (sStatus[j] == 1) {
						dtimeStr = dtimeStr + rt[j];
						deviceType = "";

						editor.putString(
								Utility.KEY_SLEEP_GRAPH_DATE, dtimeStr);

						editor.putString(
								Utility.KEY_SLEEP_PREVIOUS_TIME, dtimeStr);

						editor.commit();
						continue;
					} else if (sStatus[j] == 2) {
						// For status 2 the day may move forward: in the first and third blocks,
						// which start late in the evening, times outside hour 23 fall on the next
						// day, while the afternoon block keeps its own day.
						if (rhs[i].endsWith("25 ") && !rt[j].startsWith("23")) {
							dtimeStr = "2015-11-26 ";
						} else if ((rhs[i].endsWith("26 ") && (rt[j]
								.startsWith("13") || rt[j].startsWith("14") || rt[j]
								.startsWith("15")))
								|| !(rhs[i].endsWith("26 ") && !rt[j]
										.startsWith("23"))) {
							// no need to update date
						} else {
							dtimeStr = "2015-11-27 ";
						}
					} else if (sStatus[j] == 3) {
						deviceType = "";
						continue;

					} else {
						continue;
					}

					Log.e("Hello",
							"Date--" + dtimeStr + rt[j] + "ss--" + sStatus[j]
									+ ", IL--" + iLevel[j]);
					long value = 0;
					// Counts the minutes since the previous row, then moves the previous time to
					// this row; for example, a start at 23:24:59 followed by 01:29:59 on the next
					// day gives 125.
					Date d2 = stringToDate(dtimeStr + rt[j]);
					value = Utility.calculateMinutes(
							d2,
							stringToDate(sharedPreferences.getString(
									Utility.KEY_SLEEP_PREVIOUS_TIME, "")));

					editor.putString(
							Utility.KEY_SLEEP_PREVIOUS_TIME, dtimeStr + rt[j]);
					editor.commit();
					// Status 2 with intensity 0 or 1 is Deep, 2 or 3 Light, and 4 or 5 Awake; any
					// other level keeps whatever deviceType held before.
					if ((lsLevel.equals("2,0") || lsLevel.equals("2,1"))) {
						deviceType = "Deep";
					} else if ((lsLevel.equals("2,2") || lsLevel.equals("2,3"))) {
						deviceType = "Light";
					} else if ((lsLevel.equals("2,4") || lsLevel
							.equals("2,5"))) {
						deviceType = "Awake";
					}

					ContentValues cv = new ContentValues();
					cv.put("reading_date", dtimeStr + rt[j]);

					cv.put("sleep_status", sStatus[j]);

					cv.put("intensity_level", iLevel[j]);

					cv.put("is_sync", 0);
					cv.put("sleep_type", deviceType);

					// graph_reading_date keeps the block's base day even when the reading itself
					// moved to the next day, so a night's rows group under the day it began.
					cv.put("graph_reading_date",
							rhs[i]);
					cv.put("sleep_duration", value);
					DatabaseHelper.getInstance(context).getWritableDatabase()
							.insert("tbl_sleep", null, cv);
				} catch (Exception e) {
				}
			}
		}
	}

	public static HttpsURLConnection getHttpConnection(Context context, boolean isSleepReading) throws Exception {
		URL url;
		// Sleep rows and device readings go to different endpoints under the same base URL.
		if (isSleepReading) {
			url = new URL(context.getResources().getString(R.string.caros_webapp_url)
					+ "r=Schedule/SaveSleepData");
		} else {
			url = new URL(context.getResources().getString(R.string.caros_webapp_url)
					+ "r=Schedule/InsertNewReadingFromAndroid");
		}
		// The cast needs the web app URL resource to be https; an http base throws
		// ClassCastException to the caller.
		HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setRequestMethod("POST");
		// Headers must be set here, before getBufferedReader opens the output stream, because they
		// can't be changed once the connection is made.
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		CookieManager cookieManager = CookieManager.getInstance();
		// Carries the WebView cookies for this host, as setHeadersInPostRequest does for the
		// Apache client.
		if (cookieManager != null) {
			String cookieStr = cookieManager.getCookie(url.getHost());
			if (cookieStr != null) {
				connection.setRequestProperty("Cookie", cookieStr);
			}
		}
		return connection;
	}

	public static int[] sendHttpRequest(Cursor cursor, int uploadedTrue,
			int errorDate, Context context, boolean isSleepReading) {
		// Takes the running counts and returns them updated as [uploaded, date errors], so a
		// caller can loop over rows and feed each result back in; for example, {2, 1} and a
		// 'success' reply give {3, 1}.
		int[] counters = new int[]{uploadedTrue, errorDate};
		HttpsURLConnection connection = null;
		try {
			// Posts only the row the cursor currently points at and never moves the cursor.
			connection = getHttpConnection(context, isSleepReading);
			String entity = Utility.getUrlEndcodedParams(cursor, isSleepReading);
			BufferedReader reader = Utility.getBufferedReader(connection, entity);
			String response = "";
			while ((response = reader.readLine()) != null) {
				response = response.toString().trim().toLowerCase();
				Log.wtf("Hello", response);
				// 'success' counts an upload and passes the row to the DAO, sleep rows by date
				// part and sleep_type and device readings by _id; '1' counts a date refusal.
				if (response.equals("success")) {
					uploadedTrue++;
					if (isSleepReading) {
						String[] dateTokens = splitDate(cursor.getString(cursor
								.getColumnIndex("reading_date")));
						DeviceReadingDAO.updateSleepReadings(context,
								dateTokens[0],
								cursor.getString(cursor
										.getColumnIndex("sleep_type")));
					} else {
						DeviceReadingDAO.updateReadings(context, cursor.getString(cursor
								.getColumnIndex("_id")));
					}
				} else if (response.equals("1")) {
					errorDate++;
				}
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Disconnects whether the request completed or threw.
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Counts reached before any exception are still returned.
		counters[0] = uploadedTrue;
		counters[1] = errorDate;
		return counters;
	}

	/**
	 * Posts the bed time and wake time, data[0] and data[1], to the sleep-timings endpoint in the
	 * background, then records the outcome as the pending flag on the UI thread.
	 */
	public static class AsyncSleepTiming extends
			AsyncTask<String, Void, Boolean> {

		/**
		 * Kept for the whole task run, because onPostExecute needs it to reach preferences.
		 */
		private Context context;

		public AsyncSleepTiming(Context context) {
			this.context = context;
		}

		@Override
		protected Boolean doInBackground(String... data) {
			boolean toReturn = false;
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(context.getResources().getString(
					R.string.caros_webapp_url)
					+ context.getResources().getString(
							R.string.url_sleep_timings));
			httppost = Utility.setHeadersInPostRequest(httppost, context);
			// An IOException leaves the result false, so onPostExecute marks the times as pending;
			// other exception types are not caught here.
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						3);
				nameValuePairs
						.add(new BasicNameValuePair("SleepTimings[bed_time]",
								data[0]));
				nameValuePairs.add(new BasicNameValuePair(
						"SleepTimings[wakeup_time]", data[1]));

				UrlEncodedFormEntity entity;
				entity = new UrlEncodedFormEntity(nameValuePairs);

				httppost.setEntity(entity);
				HttpResponse httpresponse = httpClient.execute(httppost);
				InputStream responseStream = httpresponse.getEntity()
						.getContent();
				InputStreamReader streamReader = new InputStreamReader(
						responseStream);
				BufferedReader reader = new BufferedReader(streamReader);
				String response = "";
				while ((response = reader.readLine()) != null) {
					response = response.trim().toLowerCase();
					// Counts as success when any reply line contains 'success' after trimming and
					// lowercasing, a looser test than the exact match used for readings.
					if (response.contains("success")) {
						toReturn = true;
					}
				}
			} catch (IOException e) {
			}
			return toReturn;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// The pending flag lives in the settings file, where uploadSleepTimings sets it.
			SharedPreferences sharedPreferences = context
					.getSharedPreferences(KEY_SHARED_PREF_SETTINGS_FILE,
							Context.MODE_PRIVATE);
			Editor editor = sharedPreferences.edit();

			// Success clears the pending flag, and any failure sets it again.
			if (success) {
				editor.putBoolean(KEY_UPLOAD_SLEEP_TIMINGS, false);
			} else {
				editor.putBoolean(KEY_UPLOAD_SLEEP_TIMINGS, true);
			}
			editor.commit();
		}
	}

	/**
	 * Asynctask to update the member's terms and conditions status on the server
	 *
	 */
	public static class updateTCStatusTask extends AsyncTask<String, Void, Boolean> {

		private Context context;

		public updateTCStatusTask(Context context) {
			this.context = context;
		}

		@Override
		protected Boolean doInBackground(String... data) {
			boolean toReturn = false;
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(context.getResources().getString(
					R.string.caros_webapp_url)
					+ "r=Member/UpdateTCStatus");
			httppost = Utility.setHeadersInPostRequest(httppost, context);
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						3);
				// Sends the stored member id, which is 0 when none is saved.
				nameValuePairs.add(new BasicNameValuePair("member_id", Utility.getMemberId(context)));

				UrlEncodedFormEntity entity;
				entity = new UrlEncodedFormEntity(nameValuePairs);

				httppost.setEntity(entity);
				HttpResponse httpresponse = httpClient.execute(httppost);
				InputStream responseStream = httpresponse.getEntity()
						.getContent();
				InputStreamReader streamReader = new InputStreamReader(
						responseStream);
				BufferedReader reader = new BufferedReader(streamReader);
				String response = "";
				String strFinalResponse = null;

				// Only the last line of the reply decides the result, and it must contain
				// 'success'.
				while ((response = reader.readLine()) != null) {
					response = response.trim().toLowerCase();
					strFinalResponse = response;
				}

				if (strFinalResponse != null && strFinalResponse.contains("success")) {
					toReturn = true;
				}
			} catch (IOException e) {
			}
			return toReturn;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			SharedPreferences sharedPreferences = context
					.getSharedPreferences(context
									.getString(R.string.pref_key_MyPrefsFile),
							Context.MODE_PRIVATE);
			Editor editor = sharedPreferences.edit();

			// A successful update shows a toast; a failure passes without any message.
			if (success) {
				Toast.makeText(context, "Thank You", Toast.LENGTH_LONG).show();
			}
			editor.commit();
		}
	}
}
