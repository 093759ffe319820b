/*
 * Checks the app's uploads against a local HTTPS server object that records what it receives in
 * lists: readings, sleepData, sleepTimings and agreedMembers. A static field shares this server
 * across tests. It is started on first use and cleared before each test, which also sets the Wi-Fi
 * and mobile network state. Uploads are driven from the readings list, a scale reading with auto
 * sync on, the bed-time dialog and the web screen's JavaScript bridge. Each test checks the
 * recorded lists, toasts, dialogs and is_sync flags.
 */
package com.branero.caros;

import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.branero.caros.activity.HowToPairDeviceActivity;
import com.branero.caros.activity.ReadingProcessActivity;
import com.branero.caros.activity.ReadingsActivity;
import com.branero.caros.activity.SettingsActivity;
import com.branero.caros.activity.WebActivity;
import com.branero.caros.helper.Utility;
import com.branero.caros.helper.WebAppInterface;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import devices.DeviceStandIn;
import server.ServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Uploads, the automatic upload and the login bridge, against the server stand-in. */
public class UploadsTest extends AppTest {

	private static ServerStandIn server;

	@Before
	public void serverAndWifi() throws Exception {
		if (server == null) {
			// The keystore path and password come from system properties. The date argument
			// matches the sign-up date these tests pass to logIn.
			server = new ServerStandIn(System.getProperty("keystore"), System.getProperty("keystore.password"), "2026-01-01");
			server.start();
		}
		// Clearing empties the recorded lists, so every count starts at zero in each test.
		server.clear();
		// Default network: Wi-Fi connected, mobile disconnected.
		network(true, false);
	}

	/**
	 * Replaces both network entries in the shadow ConnectivityManager. A disconnected entry still
	 * exists, unlike the null mobile entry set in the first test.
	 */
	private void network(boolean wifi, boolean mobile) {
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null,
				ConnectivityManager.TYPE_WIFI, 0, true, wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(null,
				ConnectivityManager.TYPE_MOBILE, 0, true, mobile ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/**
	 * Builds the list, switches to one device filter, then selects every row. idle runs between
	 * steps so the filter's rows are loaded before selection.
	 */
	private ReadingsActivity listWithAllSelected(int device) {
		ReadingsActivity list = Robolectric.buildActivity(ReadingsActivity.class).setup().get();
		idle();
		list.findViewById(device).performClick();
		idle();
		list.findViewById(R.id.btn_select_all).performClick();
		return list;
	}

	private static void upload(ReadingsActivity list) {
		list.findViewById(R.id.btnSyncReadings).performClick();
		idle();
	}

	@Test
	public void readingsListUploadsTheSelectedReadings() {
		logIn("7", "2026-01-01");
		// A Wi-Fi-only tablet has no mobile network at all.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		// One automatic and one manual reading. The server must receive only the automatic one,
		// dated 2026-03-01.
		addReading("Sphygmometer", "2026-03-01 08:00:00", false, 120.0, 80.0, 60.0);
		addReading("Sphygmometer", "2026-03-02 08:00:00", true, 130.0, 85.0, 65.0);
		ReadingsActivity list = listWithAllSelected(R.id.chkBP);
		upload(list);

		assertEquals("Data uploaded successfully", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.readings.size());
		// The server gets its own device title, BP_MONITOR, instead of the local Sphygmometer
		// type. 120.0 arrives as 120.
		assertEquals("BP_MONITOR", server.readings.get(0).get("mobile_device_title"));
		assertEquals("2026-03-01 08:00:00", server.readings.get(0).get("reading_date"));
		assertEquals("120", server.readings.get(0).get("field_1_value"));
		assertEquals(1, count("SELECT COUNT(*) FROM tbl_readings WHERE is_sync = 1 AND is_manual = 0"));
		// The uploaded filter then lists the one synced row.
		list.findViewById(R.id.btn_uploaded).performClick();
		idle();
		assertEquals(1, ((ListView) list.findViewById(R.id.list)).getAdapter().getCount());
		// A successful upload records a last upload time. NA is the value when none is stored, as
		// the failure case below checks.
		assertFalse("NA".equals(Utility.getDeviceLastUploadDateTime(app, "Sphygmometer")));
	}

	@Test
	public void sleepViewUploadsTheSelectedSleepRowsAfterTheMobileDataQuestion() {
		logIn("7", "2026-01-01");
		// Mobile only, so the upload first asks whether to use mobile data.
		network(false, true);
		addTrackerReading("2026-03-02 02:00:00", "Light", 45);

		ReadingsActivity list = listWithAllSelected(R.id.chkPedo);
		list.findViewById(R.id.imgview_sleep).performClick();
		idle();
		// Select all is clicked again after switching to sleep, so the sleep row is the one
		// selected.
		list.findViewById(R.id.btn_select_all).performClick();
		upload(list);
		assertEquals(app.getString(R.string.mobile_data), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Accepting the question lets the upload go ahead, and idle runs it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals(1, server.sleepData.size());
		assertEquals("Light", server.sleepData.get(0).get("sleep_state"));
		assertEquals("45", server.sleepData.get(0).get("minutes"));
		// The sleep row's day is sent as original_date, taken from the reading time 2026-03-02
		// 02:00:00.
		assertEquals("2026-03-02", server.sleepData.get(0).get("original_date"));
		assertEquals(1, count("SELECT COUNT(*) FROM tbl_sleep WHERE is_sync = 1"));
		// Only sleep data was sent, none of it as readings.
		assertEquals(0, server.readings.size());
	}

	@Test
	public void readingDatedBeforeSignUpIsRefusedAndStaysPending() {
		logIn("7", "2026-01-01");
		// The reading is dated 2025-12-24, before the 2026-01-01 sign-up date given to logIn, so
		// the upload is refused.
		addReading("WeightScale", "2025-12-24 08:00:00", false, 71.0);
		upload(listWithAllSelected(R.id.chkBodyScale));
		assertEquals("The date of reading being uploaded must be from sign up date (2026-01-01) and onward",
				ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.readings.size());
		// The refused row keeps is_sync 0 and stays pending.
		assertEquals(1, count("SELECT COUNT(*) FROM tbl_readings WHERE is_sync = 0"));
	}

	@Test
	public void uploadNeedsANetworkAndALogin() {
		addReading("Sphygmometer", "2026-03-01 08:00:00", false, 120.0, 80.0, 60.0);
		// With no network at all, the upload stops before any login question.
		network(false, false);
		ReadingsActivity list = listWithAllSelected(R.id.chkBP);
		upload(list);
		assertEquals("No active Internet connection found.", ShadowToast.getTextOfLatestToast());

		network(true, false);
		upload(list);
		// With a network but no login, a dialog asks the user to log in.
		assertEquals("Log In Required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The negative button leads to login. It sets SHOULD_UPLOAD_DATA, so the waiting readings
		// are sent once login completes, as the bridge test shows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(Utility.SHOULD_UPLOAD_DATA);
		Intent login = shadowOf(list).getNextStartedActivity();
		assertEquals("Site/Login&company_name=caros&mobile=android", login.getStringExtra("EXTRA_PARAM_URL"));
		assertEquals(0, server.readings.size());

		// Logged in, but no server answers: a failure, not a success, and no upload time.
		logIn("7", "2026-01-01");
		// Stopping the server and nulling the field makes the next test's @Before start a new one.
		server.stop();
		server = null;
		upload(list);
		assertEquals("Uploading Failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// A failed upload leaves the last upload time at NA.
		assertEquals("NA", Utility.getDeviceLastUploadDateTime(app, "Sphygmometer"));
	}

	/**
	 * Stores a paired scale, has a device object advertise one weight, turns auto sync on and
	 * takes a reading. idleFor moves the main looper 61 seconds ahead so delayed work posted
	 * during the reading runs.
	 */
	private void readScale(double kilograms, String date) {
		bluetooth(true, true);
		// The stored device and the advertising device use the same identifiers A3, A1B2C3D4E5F1
		// and 0000BC01.
		storeDevice("02", "A3", 0, "A1B2C3D4E5F1", "0000BC01");
		DeviceStandIn scale = new DeviceStandIn(app, DeviceStandIn.Kind.WEIGHT_SCALE, "A3", "00:11:22:33:44:01",
				"A1B2C3D4E5F1", "0000BC01");
		scale.addWeight(kilograms, date);
		scale.advertise(true);
		// Auto sync is stored before the reading screen is built.
		settings().edit().putBoolean(app.getString(R.string.pref_key_auto_sync), true).commit();
		ReadingProcessActivity reading = Robolectric.buildActivity(ReadingProcessActivity.class,
				new Intent(app, ReadingProcessActivity.class).putExtra("DEVICE_SENSOR_TYPE", "02")).setup().get();
		idle();
		reading.findViewById(R.id.img_take_readings).performClick();
		idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
	}

	@Test
	public void readingIsUploadedAutomaticallyWhenLoggedIn() {
		logIn("7", "2026-01-01");
		readScale(68.2, "2026-03-07 07:00:00");
		assertEquals(1, server.readings.size());
		// The scale is sent as BODY_SCALE, and 68.2 keeps its decimal.
		assertEquals("BODY_SCALE", server.readings.get(0).get("mobile_device_title"));
		assertEquals("68.2", server.readings.get(0).get("field_1_value"));
		assertEquals("Data uploaded successfully", ShadowToast.getTextOfLatestToast());
		assertEquals(1, count("SELECT COUNT(*) FROM tbl_readings WHERE is_sync = 1"));
	}

	@Test
	public void refusedAutomaticUploadDoesNotSayItUploaded() {
		logIn("7", "2026-01-01");
		// The reading is dated before sign-up, so the automatic upload is refused. It shows the
		// same message as the list upload and no success toast.
		readScale(68.2, "2025-11-07 07:00:00");
		assertEquals(0, server.readings.size());
		assertEquals("The date of reading being uploaded must be from sign up date (2026-01-01) and onward",
				ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Opens the time picker from the bed-time field, sets the time and confirms. idle lets any
	 * upload posted by the confirmation run.
	 */
	private static void setBedTime(SettingsActivity screen, int hour, int minute) {
		screen.findViewById(R.id.et_sleep_time).performClick();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(hour, minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void bedTimeIsSentWithTheWakeUpTime() {
		logIn("7", "2026-01-01");
		// The wake-up time is stored first, because it is sent together with the bed time.
		settings().edit().putString(Utility.KEY_WAKEUP_TIME_12_FORMAT, "06:30 AM").commit();
		SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		network(false, false);
		// Offline, the bed time cannot be sent, so a pending flag is stored instead.
		setBedTime(screen, 21, 45);
		assertTrue(settings().getBoolean(Utility.KEY_UPLOAD_SLEEP_TIMINGS, false));

		network(true, false);
		// Back online, the new bed time is sent with the stored wake-up time and the pending flag
		// is cleared. 22:15 arrives as 10:15 PM.
		setBedTime(screen, 22, 15);
		assertEquals(1, server.sleepTimings.size());
		assertEquals("10:15 PM", server.sleepTimings.get(0).get("bed_time"));
		assertEquals("06:30 AM", server.sleepTimings.get(0).get("wakeup_time"));
		assertFalse(settings().getBoolean(Utility.KEY_UPLOAD_SLEEP_TIMINGS, true));
	}

	/**
	 * Fetches the object the web screen registered under the JavaScript name Android.
	 */
	private WebAppInterface bridge(WebActivity web) {
		return (WebAppInterface) shadowOf((WebView) web.findViewById(R.id.webView)).getJavascriptInterface("Android");
	}

	/** The web view calls the bridge on a thread of its own, then the main thread runs what was posted. */
	private static void onBridgeThread(Runnable call) throws InterruptedException {
		// Runs the call on a new thread and waits for it. idle then runs, on the main thread,
		// whatever the call posted.
		Thread bridge = new Thread(call);
		bridge.start();
		bridge.join();
		idle();
	}

	@Test
	public void loginBridgeStoresTheMemberFetchesThePictureAndUploadsWhatWaited() throws Exception {
		addReading("Sphygmometer", "2026-03-01 08:00:00", false, 120.0, 80.0, 60.0);
		// Set before the web screen opens, so a reading is waiting to be sent once the member is
		// stored.
		Utility.SHOULD_UPLOAD_DATA = true;
		final WebActivity web = Robolectric.buildActivity(WebActivity.class,
				new Intent(app, WebActivity.class).putExtra("EXTRA_PARAM_URL", "Site/Login")).setup().get();
		// A third-party page in the same view, such as a social login, gets no answer.
		WebView webView = (WebView) web.findViewById(R.id.webView);
		// The bridge checks the page that last started loading. A page on another host makes it
		// ignore the call, so no login is stored.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://www.facebook.com/login", null);
		bridge(web).showToast("u6", "6", "2026-01-01", "1");
		assertFalse(Utility.isUserLoggedIn(app));

		// A page on localhost:8443 is accepted, so the same call now stores the member.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://localhost:8443/index.php?r=Site/Login", null);
		onBridgeThread(new Runnable() {
			@Override
			public void run() {
				bridge(web).showToast("u7", "7", "2026-01-01", "1");
			}
		});

		assertTrue(Utility.isUserLoggedIn(app));
		assertEquals("7", Utility.getMemberId(app));
		assertEquals("2026-01-01", Utility.getAccountCreatedDate(app));
		// The profile picture is fetched and saved in app storage as a non-empty file.
		assertTrue(app.getFileStreamPath("user_profile_picture").length() > 0);
		assertEquals(HowToPairDeviceActivity.class.getName(),
				shadowOf(web).getNextStartedActivity().getComponent().getClassName());
		// The waiting upload ran and cleared the flag, and the server holds the one reading.
		assertFalse(Utility.SHOULD_UPLOAD_DATA);
		assertEquals(1, server.readings.size());

		// The guide opens only the first time.
		bridge(web).showToast("u7", "7", "2026-01-01", "1");
		// A second login call for the same member starts no activity.
		assertEquals(null, shadowOf(web).getNextStartedActivity());
	}

	@Test
	public void termsDialogPostsTheAgreement() throws Exception {
		final WebActivity web = Robolectric.buildActivity(WebActivity.class,
				new Intent(app, WebActivity.class).putExtra("EXTRA_PARAM_URL", "Site/Login")).setup().get();
		onBridgeThread(new Runnable() {
			@Override
			public void run() {
				// Passing 0 as the last argument brings up the terms dialog here.
				bridge(web).showToast("u9", "9", "2026-01-01", "0");
			}
		});
		android.app.AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("I Agree", terms.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Agreeing posts the member id, 9, to the server, which records it.
		assertEquals(1, server.agreedMembers.size());
		assertEquals("9", server.agreedMembers.get(0));
		assertEquals("Thank You", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pageDialogAndMailChooserShowFromTheBridgeThread() throws Exception {
		// The mail app is registered twice: as a handler of mailto intents, which fills the
		// chooser, and with a launcher activity, which the chosen item starts.
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "com.example.mail";
		mail.activityInfo.name = "com.example.mail.Compose";
		mail.nonLocalizedLabel = "Example Mail";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "someone@example.com", null)), mail);
		ComponentName inbox = new ComponentName("com.example.mail", "com.example.mail.Inbox");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(inbox);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(inbox, launcher);

		final WebActivity web = Robolectric.buildActivity(WebActivity.class,
				new Intent(app, WebActivity.class).putExtra("EXTRA_PARAM_URL", "Site/Login")).setup().get();
		onBridgeThread(new Runnable() {
			@Override
			public void run() {
				bridge(web).showDialog("Profile saved");
			}
		});
		// The dialog shows even though showDialog ran off the main thread.
		assertEquals("Profile saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		onBridgeThread(new Runnable() {
			@Override
			public void run() {
				bridge(web).openMailClient();
			}
		});
		android.app.AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// The chooser lists the registered mail app by its label.
		assertEquals("Example Mail", shadowOf(chooser).getItems()[0].toString());
		shadowOf(chooser).clickOnItem(0);
		// Choosing it starts the app's launcher activity, not the compose screen that answered the
		// mailto intent.
		assertEquals(inbox, shadowOf(web).getNextStartedActivity().getComponent());
	}
}
