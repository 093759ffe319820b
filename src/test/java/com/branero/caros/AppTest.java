/*
 * Base class for Robolectric tests. Before each test it takes the application and replaces the
 * AsyncTask executor with one that runs each task at once on the calling thread, so database work
 * the app starts has finished when the test checks it. After each test it closes and drops
 * DatabaseHelper's singleton through reflection and resets Utility's two static flags. The helpers
 * write state the app reads (preferences, readings, device rows, Bluetooth switches), and count
 * reads state back with SQL.
 */
package com.branero.caros;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;

import com.branero.caros.dao.DeviceDAO;
import com.branero.caros.dao.DeviceReadingDAO;
import com.branero.caros.helper.DatabaseHelper;
import com.branero.caros.helper.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.concurrent.Executor;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test in a fresh app: AsyncTasks work on the calling thread, and the process-wide
 * singletons start again.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Application app;

	@Before
	public void setUpApp() {
		app = RuntimeEnvironment.getApplication();
		// command.run() runs inline; without this, background work would still be queued when the
		// assertions run.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
	}

	@After
	public void resetProcess() throws Exception {
		// The field is private and static, so reflection reads and writes it with null as the
		// target. Closing first releases the open database before the reference is cleared, so the
		// next test does not reuse it.
		Field instance = DatabaseHelper.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		if (instance.get(null) != null) {
			((DatabaseHelper) instance.get(null)).close();
		}
		instance.set(null, null);
		// These static flags survive between tests in the same JVM, so they go back to false and
		// true after every test.
		Utility.SHOULD_UPLOAD_DATA = false;
		Utility.SHOULD_SHOW_LOGIN_DIALOG = true;
	}

	/**
	 * The main looper is paused under this runner. idle runs the tasks already due without moving
	 * the clock; idleFor in DevicesTest moves time forward.
	 */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected SharedPreferences settings() {
		return app.getSharedPreferences("Settings", Context.MODE_PRIVATE);
	}

	/**
	 * The file name comes from a string resource, unlike settings(), which uses the literal
	 * "Settings".
	 */
	protected SharedPreferences memberPrefs() {
		return app.getSharedPreferences(app.getString(R.string.pref_key_MyPrefsFile), Context.MODE_PRIVATE);
	}

	/**
	 * For example, logIn("42", d) writes usrMemID "42" and usrID "u42". commit writes
	 * synchronously, so the app sees the values at once.
	 */
	protected void logIn(String memberId, String createdDate) {
		memberPrefs().edit().putBoolean("memLoggedIn", true).putString("usrID", "u" + memberId)
				.putString("usrMemID", memberId).putString("accountCreatedDate", createdDate).commit();
	}

	/**
	 * values fill field_1_value onwards in order: addReading("WeightScale", d, false, 72.4, 0.0)
	 * sets field_1_value 72.4 and field_2_value 0.0. No sleep values are passed, and the result is
	 * whatever insertReading returns.
	 */
	protected long addReading(String deviceType, String date, boolean manual, Double... values) {
		ContentValues cv = new ContentValues();
		cv.put("device_type", deviceType);
		cv.put("reading_date", date);
		cv.put("is_manual", manual);
		for (int i = 0; i < values.length; i++) {
			cv.put("field_" + (i + 1) + "_value", values[i]);
		}
		return DeviceReadingDAO.insertReading(app, cv, null);
	}

	/**
	 * The two switches are separate, so a test can have LE with the adapter off, or no LE feature
	 * at all.
	 */
	protected void bluetooth(boolean lowEnergy, boolean enabled) {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, lowEnergy);
		shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(enabled);
	}

	/** A device row as pairing stores it. */
	protected void storeDevice(String sensorType, String protocol, int userNumber, String deviceId, String broadcastId) {
		ContentValues device = new ContentValues();
		device.put("device_id", deviceId);
		device.put("device_brocastID", broadcastId);
		device.put("caros_device_type", sensorType);
		device.put("protocol_type", protocol);
		device.put("device_user_number", userNumber);
		DeviceDAO.insert(app, device);
	}

	/** An activity tracker's reading that also brings a sleep row. */
	protected void addTrackerReading(String date, String sleepType, int minutes) {
		// The step values are fixed; only the sleep type and duration vary between calls.
		ContentValues steps = new ContentValues();
		steps.put("device_type", "Pedometer");
		steps.put("reading_date", date);
		steps.put("is_manual", false);
		steps.put("field_1_value", 1.2);
		steps.put("field_2_value", 40.0);
		steps.put("field_3_value", 1500.0);
		ContentValues sleep = new ContentValues();
		sleep.put("sleep_status", "2");
		sleep.put("intensity_level", "1");
		sleep.put("sleep_type", sleepType);
		sleep.put("sleep_duration", minutes);
		DeviceReadingDAO.insertReading(app, steps, sleep);
	}

	/**
	 * args bind to the ? placeholders in order. This reads the first column of the first row,
	 * which a COUNT(*) query always has. The cursor is closed in finally even if getInt throws.
	 */
	protected int count(String sql, String... args) {
		Cursor cursor = DatabaseHelper.getInstance(app).getReadableDatabase().rawQuery(sql, args);
		try {
			cursor.moveToFirst();
			return cursor.getInt(0);
		} finally {
			cursor.close();
		}
	}
}
