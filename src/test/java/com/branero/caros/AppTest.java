package com.branero.caros;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;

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
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
	}

	@After
	public void resetProcess() throws Exception {
		Field instance = DatabaseHelper.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		if (instance.get(null) != null) {
			((DatabaseHelper) instance.get(null)).close();
		}
		instance.set(null, null);
		Utility.SHOULD_UPLOAD_DATA = false;
		Utility.SHOULD_SHOW_LOGIN_DIALOG = true;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected SharedPreferences settings() {
		return app.getSharedPreferences("Settings", Context.MODE_PRIVATE);
	}

	protected SharedPreferences memberPrefs() {
		return app.getSharedPreferences(app.getString(R.string.pref_key_MyPrefsFile), Context.MODE_PRIVATE);
	}

	protected void logIn(String memberId, String createdDate) {
		memberPrefs().edit().putBoolean("memLoggedIn", true).putString("usrID", "u" + memberId)
				.putString("usrMemID", memberId).putString("accountCreatedDate", createdDate).commit();
	}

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
