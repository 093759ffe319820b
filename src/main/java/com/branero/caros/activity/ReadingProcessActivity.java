/*
 * Runs one reading session with a paired Bluetooth device (sphygmomanometer, weight scale or
 * pedometer), stepping from an instruction screen to a waiting screen with a countdown and then to
 * a success or error screen. onResume loads the saved devices from the database off the UI thread
 * and registers each with the BLE manager. The take-reading button checks Bluetooth and starts the
 * receive service. Each reading is moved onto the UI thread, stored through DeviceReadingDAO, and
 * schedules the success screen; a timeout task shows the error screen if nothing arrived. The
 * static TOTAL_READING_TIME is shared by the countdown thread and both delayed tasks, so its value
 * when each task is scheduled sets that task's delay.
 */
package com.branero.caros.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branero.caros.R;
import com.branero.caros.dao.DeviceDAO;
import com.branero.caros.dao.DeviceReadingDAO;
import com.branero.caros.helper.TypeConversion;
import com.branero.caros.helper.Utility;
import com.calrovia.ble.DeviceConnectState;
import com.calrovia.ble.LsBleManager;
import com.calrovia.ble.ReceiveDataCallback;
import com.calrovia.ble.bean.BloodPressureData;
import com.calrovia.ble.bean.DeviceUserInfo;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PedometerData;
import com.calrovia.ble.bean.WeightData_A2;
import com.calrovia.ble.bean.WeightData_A3;
import com.calrovia.ble.commom.DeviceType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReadingProcessActivity extends MenuActivity {

	private List<DeviceUserInfo> deviceUsersList;
	private boolean scanResult = false;
	private Handler handler;
	private LinearLayout rootView;
	public boolean showErrorView = false;
	private TextView timerTv;
	/**
	 * Set true by every add method and read only by the timeout task in getCalroviaDeviceData,
	 * which uses it to choose between doing nothing and showing the error screen.
	 */
	private boolean shouldShowToast = true;
	/**
	 * Static, so the value outlives this activity instance. onCreate raises it to 60 for a
	 * pedometer, and displayTimer counts it down and resets it to 45 once it drops below zero.
	 */
	private static int TOTAL_READING_TIME = 45;
	private SharedPreferences sp;
	private Editor editor;
	/**
	 * Filled by onResume from the 12-hour settings strings; all four stay -1 when either setting
	 * is empty.
	 */
	private int bedTimeHour = -1, bedTimeMinute = -1, wakeupTimeHour = -1,
			wakeupTimeMinute = -1;
	private String bedTime = "", wakeupTime = "";
	private LsBleManager mLsBleManager;
	/**
	 * Read by every screen builder and passed on by retryListener; it comes only from the
	 * DEVICE_SENSOR_TYPE intent extra.
	 */
	private String sensorType = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reading_process);
		setTitle("");

		rootView = (LinearLayout) findViewById(R.id.rootView);

		sensorType = getIntent().getStringExtra(
				"DEVICE_SENSOR_TYPE");
		// The intent must carry DEVICE_SENSOR_TYPE because equalsIgnoreCase is called on the extra
		// directly. A pedometer gets a 60 second window; the other types use the current static
		// value.
		if (sensorType
				.equalsIgnoreCase(TypeConversion.LF_SENSOR_TYPE_PEDOMETER))
			TOTAL_READING_TIME = 60;
		// The first screen only needs views and the intent, so it can be drawn before the
		// preferences, handler and BLE manager are set up below.
		setScreenOne();

		sp = getSharedPreferences("Settings", Context.MODE_PRIVATE);
		editor = sp.edit();
		handler = new Handler();
		mLsBleManager = LsBleManager.newInstance();
		mLsBleManager.initialize(getApplicationContext());
	}

	/**
	 * Picks the text, device image and button image from the sensor type and, for a
	 * sphygmomanometer, from the "screen" extra, which defaults to 0. With an unrecognised type,
	 * or a screen extra other than 0 or 1, the three ids stay 0.
	 */
	private void setScreenOne() {
		View view;
		int txtSRID = 0, imgSRID = 0, btnSRID = 0;
		boolean shouldRedirect = false;
		if (sensorType
				.equalsIgnoreCase(TypeConversion.LF_SENSOR_TYPE_SPHYGMOMANOMETER)) {
			if (getIntent().getIntExtra("screen", 0) == 0) {
				txtSRID = R.string.bp_txt_1;
				imgSRID = R.drawable.bp_unpaired;
				btnSRID = R.drawable.bmp_ok;
				shouldRedirect = true;
			} else if (getIntent().getIntExtra("screen", 0) == 1) {
				txtSRID = R.string.bp_txt_2;
				imgSRID = R.drawable.bluetooth_bmp;
				btnSRID = R.drawable.take_reading;
			}
		} else {
			if (sensorType
					.equalsIgnoreCase(TypeConversion.LF_SENSOR_TYPE_WEIGHT_SCALE)) {
				txtSRID = R.string.ws_tv_top_reading;
				imgSRID = R.drawable.weightscale;
				btnSRID = R.drawable.take_reading;
			} else if (sensorType
					.equalsIgnoreCase(TypeConversion.LF_SENSOR_TYPE_PEDOMETER)) {
				btnSRID = R.drawable.press_here;
				txtSRID = R.string.at_tv_top_reading;
				imgSRID = R.drawable.at_unpaired;
			}
		}
		view = getLayoutInflater().inflate(R.layout.reading_screen_1, rootView,
				false);
		TextView tv = (TextView) view.findViewById(R.id.tv_top);
		tv.setText(getString(txtSRID));
		ImageView iv = (ImageView) view.findViewById(R.id.img_device);
		iv.setBackgroundResource(imgSRID);
		ImageView buttonIV = (ImageView) view.findViewById(R.id.img_take_readings);
		buttonIV.setBackgroundResource(btnSRID);
		
		// Only the first sphygmomanometer screen hides the unpair image and gets a click listener
		// from this code. That listener moves to screen 1, so the second pass draws the bluetooth
		// image and the take-reading button.
		if (shouldRedirect) {
			iv = (ImageView) view.findViewById(R.id.img_unpair);
			iv.setVisibility(View.GONE);
			buttonIV.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Writing the extra into the activity's own intent makes the recursive
					// setScreenOne read screen 1.
					getIntent().putExtra("screen", 1);
					setScreenOne();
				}
			});
		}

		// Every screen builder replaces the whole content of rootView, so only one screen is shown
		// at a time.
		rootView.removeAllViews();
		rootView.addView(view);
	}
	
	public void goToOverViewPage(View v) {
		Utility.startWebActivity("User/Overview", this);
	}
	
	public void goToFAQ(View v) {
		Utility.openBrowser(
				this,
				"http://www.healthapp.example/faq");
	}


	@SuppressLint("InflateParams")
	private void setScreenThree(boolean isSync) {
		View view = getLayoutInflater().inflate(R.layout.reading_screen_3,
				rootView, false);
		Button button = (Button) view.findViewById(R.id.btn_bottom);
		if (isSync) {
			view.findViewById(R.id.rl_success).setVisibility(View.VISIBLE);
			view.findViewById(R.id.rl_error).setVisibility(View.GONE);
			button.setText("Show me my reading");
			button.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					goToOverViewPage(v);					
				}
			});
		} else {
			view.findViewById(R.id.rl_error).setVisibility(View.VISIBLE);
			view.findViewById(R.id.rl_success).setVisibility(View.GONE);
			if (sensorType.equalsIgnoreCase(TypeConversion.LF_SENSOR_TYPE_SPHYGMOMANOMETER)) {
				TextView tvError = (TextView) view.findViewById(R.id.tv_error);
				tvError.setText("Please take another reading and retry");
			}
			
			button.setText("Help");
			button.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					goToFAQ(v);					
				}
			});
		}
		rootView.removeAllViews();
		rootView.addView(view);
	}

	public void finishActivity(View view) {
		finish();
	}

	/**
	 * Starts a fresh instance with only the sensor type, so the "screen" extra falls back to 0 and
	 * the flow restarts from the first screen.
	 */
	public void retryListener(View view) {
		startActivity(new Intent(this, ReadingProcessActivity.class).putExtra(
				"DEVICE_SENSOR_TYPE", sensorType));
		finish();
	}

	public void getReadingsFromDevice(View view) {
		blueToothClicked(sensorType);
	}

	/**
	 * Queries every saved device on a worker thread. Registration happens in onPostExecute, on the
	 * UI thread, where each row is turned into an LsDeviceInfo for the BLE manager and the cursor
	 * is closed after the last row. A null cursor registers nothing.
	 */
	private class AsyncAvailableDevices extends
			AsyncTask<Void, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Void... params) {
			return DeviceDAO.getAllDevices(ReadingProcessActivity.this);
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			if (cursor != null) {
				while (cursor.moveToNext()) {
					LsDeviceInfo info = getLSDeviceInfo(cursor);
					mLsBleManager.addMeasureDevice(info);
				}
				cursor.close();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so the saved devices are handed to the manager again each time the
		// screen returns.
		new AsyncAvailableDevices().execute();

		SharedPreferences prefs;
		prefs = getSharedPreferences("Settings", Context.MODE_PRIVATE);
		bedTime = prefs.getString("SLEEP_TIME_12_FORMAT", "")
				.toLowerCase();
		wakeupTime = prefs.getString("WAKEUP_TIME_12_FORMAT", "")
				.toLowerCase();
		// Parsing needs both settings in the form "h:mm am". For example "10:30 pm" splits into
		// "10" and "30 pm", and dropping the last three characters (" pm") leaves minute 30.
		if (!(bedTime.equals("") || wakeupTime.equals(""))) {
			String bedhour[] = bedTime.split(":");
			String wakeupHour[] = wakeupTime.split(":");
			bedTimeHour = Integer.parseInt(bedhour[0]);
			bedTimeMinute = Integer.parseInt(bedhour[1].substring(0,
					bedhour[1].length() - 3));
			wakeupTimeHour = Integer.parseInt(wakeupHour[0]);
			wakeupTimeMinute = Integer.parseInt(wakeupHour[1].substring(0,
					wakeupHour[1].length() - 3));
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Utility.SHOULD_SHOW_LOGIN_DIALOG = true;
	}

	private boolean readingsReceived = false;
	/**
	 * Each handler runs on a BLE callback thread and moves its work onto the UI thread before
	 * storing anything. Readings that are null or have a zero value are dropped, and
	 * connection-state changes are ignored.
	 */
	private ReceiveDataCallback reDataCallback = new ReceiveDataCallback() {

		@Override
		public void onConnectStateChange(final DeviceConnectState connectState) {
			// connection state changes are not tracked
		}

		@Override
		public void onReceiveWeightDta_A2(final WeightData_A2 wData) {

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (wData != null && wData.getWeight() > 0) {
						addWeightA2InDB(wData);
					}
				}
			});

		}

		@Override
		public void onReceiveWeightData_A3(final WeightData_A3 wData) {

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (wData != null && wData.getWeight() > 0) {
						addWeightA3InDB(wData);
					}
				}
			});

		}

		@Override
		public void onReceiveBloodPressureData(final BloodPressureData bData) {

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// A blood pressure reading is kept only when systolic, diastolic and pulse are
					// all above zero.
					if (bData != null && bData.getSystolic() > 0
							&& bData.getDiastolic() > 0
							&& bData.getPulseRate() > 0) {
						addBloodpressuerInDB(bData);
					}
				}
			});

		}

		@Override
		public void onReceivePedometerData(final PedometerData pData) {

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Walk and run steps are summed, so a reading with only run steps still
					// counts.
					if (pData != null && pData.getWalkSteps()+pData.getRunSteps() > 0)
					{
						addPedometerData(pData);
					}
				}
			});

		}
	};

	/**
	 * Writes one weight row in kilograms. The null third argument means no sleep row goes with it.
	 */
	private void addWeightA2InDB(WeightData_A2 wData_A2) {
		readingsReceived = true;
		ContentValues cv = new ContentValues();
		cv.put("device_id", wData_A2.getDeviceId());
		cv.put("is_manual", false);
		cv.put("reading_date", wData_A2.getDate());
		cv.put("device_type", "WeightScale");

		cv.put("field_1_value", wData_A2.getWeight());
		cv.put("field_1_unit", "kg");
		DeviceReadingDAO.insertReading(this, cv, null);
		showMessage();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Utility.startWebActivity(getString(R.string.dashboard), this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void addWeightA3InDB(WeightData_A3 wData_A3) {
		readingsReceived = true;
		ContentValues cv = new ContentValues();
		cv.put("device_id", wData_A3.getDeviceId());
		cv.put("device_type", "WeightScale");
		cv.put("reading_date", wData_A3.getDate());
		cv.put("is_manual", false);

		cv.put("field_1_value", wData_A3.getWeight());
		cv.put("field_1_unit", "kg");
		DeviceReadingDAO.insertReading(this, cv, null);
		showMessage();
	}

	/**
	 * Stores systolic and diastolic in mmHg as fields 1 and 2, and the pulse as field 3 with an
	 * empty unit.
	 */
	private void addBloodpressuerInDB(BloodPressureData bData) {
		readingsReceived = true;
		ContentValues cv = new ContentValues();
		cv.put("device_id", bData.getDeviceId());
		cv.put("device_type", "Sphygmometer");
		cv.put("reading_date", bData.getDate());
		cv.put("is_manual", false);

		cv.put("field_1_value", bData.getSystolic());
		cv.put("field_1_unit", "mmHg");
		cv.put("field_2_value", bData.getDiastolic());
		cv.put("field_2_unit", "mmHg");
		cv.put("field_3_value", bData.getPulseRate());
		cv.put("field_3_unit", "");

		DeviceReadingDAO.insertReading(this, cv, null);
		showMessage();
	}

	/**
	 * Stores distance, calories and total steps as one pedometer row. It can also add a sleep row,
	 * using the SLEEP_PREVIOUS_TIME preference as the start of the current sleep interval.
	 */
	private void addPedometerData(PedometerData pData) {
		readingsReceived = true;
		ContentValues cv = new ContentValues();
		String dateTime = pData.getDate();
		cv.put("device_id", pData.getDeviceId());
		cv.put("device_type", "Pedometer");
		cv.put("reading_date", dateTime);
		cv.put("is_manual", false);

		// The device distance is divided by 1000 and labelled km.
		cv.put("field_1_value", pData.getDistance()/1000);
		cv.put("field_1_unit", "km");
		cv.put("field_2_value", pData.getCalories());
		cv.put("field_2_unit", "cal");
		cv.put("field_3_value", pData.getWalkSteps()+pData.getRunSteps());
		cv.put("field_3_unit", "steps");
		// entries for sleep readings.

		int sleepStatus = pData.getSleepStatus();
		int intensityLvl = pData.getIntensityLevel();

		Log.wtf("Sleep Readings", "Date--" + dateTime + ", ss--" + sleepStatus
				+ ", IL--" + intensityLvl);

		ContentValues sleepCV = null;

		// Status 0 and any status other than 1, 2 or 3 leave the stored time alone and add no
		// sleep row.
		if (sleepStatus != 0) {
			String prevSleepTime;
			switch (sleepStatus) {
			// Status 1 marks the start of an interval and status 3 clears it, so a status 2
			// reading only becomes a sleep row between a start and an end.
			case 1: // start of sleep
				editor.putString("SLEEP_PREVIOUS_TIME", dateTime);
				editor.commit();
				break;
			case 3: // end of sleep
				editor.putString("SLEEP_PREVIOUS_TIME", "");
				editor.commit();
				break;
			case 2: // in sleep
				prevSleepTime = sp.getString("SLEEP_PREVIOUS_TIME", "");
				if (prevSleepTime.equals("")) {
					break;
				}
				Date dateA = Utility.stringToDate(dateTime);
				Date dateB = Utility.stringToDate(prevSleepTime);
				// The gap between this reading and the stored time becomes the row's duration. A
				// zero gap adds no row and keeps the old stored time.
				long minutes = Utility.calculateMinutes(dateA, dateB);
				if (minutes != 0) {
					// Moving the stored time forward makes the next status 2 reading measure only
					// its own slice rather than the whole span since sleep began.
					editor.putString("SLEEP_PREVIOUS_TIME", dateTime);
					editor.commit();
					String key = sleepStatus + "," + intensityLvl;
					String sleepType = "";
					sleepCV = new ContentValues();

					// The status is always 2 in this branch, so only the intensity decides the
					// type. For example, intensity 3 gives key "2,3", which is Light. Any
					// intensity outside 0 to 5 leaves the type empty.
					if (key.equals("2,0") || key.equals("2,1")) {
						sleepType = "Deep";
					} else if (key.equals("2,2") || key.equals("2,3")) {
						sleepType = "Light";
					} else if (key.equals("2,4") || key.equals("2,5")) {
						sleepType = "Awake";
					}

					sleepCV.put("sleep_status", sleepStatus + "");
					sleepCV.put("intensity_level", intensityLvl + "");
					sleepCV.put("sleep_type", sleepType);
					sleepCV.put("sleep_duration", minutes);
					sleepCV.put("reading_date", dateTime);

				}
				break;

			}
		}

		DeviceReadingDAO.insertReading(this, cv, sleepCV);
		showMessage();
	}

	/**
	 * Builds the waiting screen with the device image, an animated loader page and the countdown
	 * text.
	 */
	private void setScreenTwo() {
		int imgSRID = 0;
		if (sensorType
				.equalsIgnoreCase(TypeConversion.LF_SENSOR_TYPE_SPHYGMOMANOMETER)) {
			imgSRID = R.drawable.bp_device_mobile;
		} else if (sensorType
				.equalsIgnoreCase(TypeConversion.LF_SENSOR_TYPE_WEIGHT_SCALE)) {
			imgSRID = R.drawable.ws_device_mobile;
		} else if (sensorType
				.equalsIgnoreCase(TypeConversion.LF_SENSOR_TYPE_PEDOMETER)) {
			imgSRID = R.drawable.at_device_mobile;
		}
		View view = getLayoutInflater().inflate(R.layout.reading_screen_2,
				rootView, false);
		WebView v = (WebView) view.findViewById(R.id.webview);
		v.loadUrl("file:///android_asset/loader.html");
		ImageView imageView = (ImageView) view
				.findViewById(R.id.img_take_readings);
		imageView.setBackgroundResource(imgSRID);
		
		// timerTv has to be set here before displayTimer posts its first tick.
		timerTv = (TextView) view.findViewById(R.id.tv_timer);
		rootView.removeAllViews();
		rootView.addView(view);
	}

	/**
	 * The order matters: the waiting screen comes first so the timer view exists, the search stops
	 * before the receive service starts, and the timeout is scheduled last.
	 */
	private void getCalroviaDeviceData() {
		setScreenTwo();
		mLsBleManager.stopSearch();
		mLsBleManager.startDataReceiveService(reDataCallback);
		displayTimer();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					if (readingsReceived) {

					} else {
						setScreenThree(false);
					}
					mLsBleManager.stopDataReceiveService();
				} catch (Exception e) {
				}
			}
		}, TOTAL_READING_TIME * 1000);
	}
	
	private void displayTimer() {
		// Runs on its own thread because it sleeps between ticks, and it sends each value back
		// through the handler so the TextView is only touched on the UI thread.
		new Thread(new Runnable() {

			@Override
			public void run() {

				// The loop lowers the static on this thread and posts the value it had, so the
				// loop's test and the reset below see every decrement. Each tick therefore shows
				// the current value and then lowers it by one.
				while (TOTAL_READING_TIME >= 0) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					final int secondsLeft = TOTAL_READING_TIME--;
					handler.post(new Runnable() {

						@Override
						public void run() {
							timerTv.setText(secondsLeft + "");

						}
					});
				}
				// After a start of 45 the loop shows 45 down to 0, which is 46 ticks, and exits at
				// -1. This line then restores the default for the next session.
				TOTAL_READING_TIME = 45;
			}
		}).start();

	}

	public void ShowDateTimeDialog(View v) {
		Utility.showTimeDialog(this, v);
	}

	private AlertDialog userListDialog;

	/**
	 * If confirmed, deletes the saved devices of this sensor type and returns to the scan activity
	 * with the stack above it cleared, then closes this screen.
	 */
	public void unpairDevice(View v) {
		Utility.showAlertDialogBox("UnPair Device",
				"Are you sure, you want to unpair the device", true, "Unpair",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						DeviceDAO.deleteDevice(ReadingProcessActivity.this,
								sensorType);
						startActivity(new Intent(ReadingProcessActivity.this,
								CarosDeviceScanActivity.class)
								.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
						finish();
					}
				}, true, "Cancel", null, false, null, null, this, 0);
	}
	
	/**
	 * The device must support Bluetooth Low Energy and have Bluetooth switched on before any
	 * reading starts; otherwise only a prompt is shown. The parameter is not used and the field is
	 * read instead.
	 */
	public void blueToothClicked(String sensorType) {
		try {
			if(mLsBleManager!=null && mLsBleManager.isSupportLowEnergy())
			{
				if(mLsBleManager.isOpenBluetooth())
				{
					getCalroviaDeviceData();
				}
				else
				{
					showAlertDialog("Prompt!",
							"Please turn on the Bluetooth.");
				}
			}
			else{
				showAlertDialog("Prompt!",
						"Bluetooth 4.0 not supported on your Android device.");	
			}
		} catch (Exception e) {

		}

	}
	
	private void showAlertDialog(String title,String message)
	{
		new AlertDialog.Builder(this)
		    .setTitle(title)
		    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Dismissing either prompt also stops any running device search.
					mLsBleManager.stopSearch();
				}
			})
		    .setMessage(message)

		    .create().show();
	}

	private List<DeviceType> getScanDeviceList() {
		List<DeviceType> list = new ArrayList<DeviceType>();
		list.add(DeviceType.SPHYGMOMANOMETER);
		list.add(DeviceType.WEIGHT_SCALE);
		list.add(DeviceType.PEDOMETER);
		return list;
	}

	/**
	 * Only the first reading in an activity instance schedules the success screen. Later readings
	 * are still stored but schedule nothing more. The upload flag is true only when auto sync is
	 * on and the user is logged in.
	 */
	private void showMessage() {
		if (shouldShowToast) {
			String msg = getString(R.string.success_msg);
			boolean shouldSync = Utility.getAutoSync(this);
			boolean isLoggedIn = Utility.isUserLoggedIn(this);
			if (shouldSync && isLoggedIn) {
				msg += " and uploading started";
			}
			sendPostRunnable(msg, shouldSync && isLoggedIn);
		}
		shouldShowToast = false;
	}

	/**
	 * Copies one saved device row into the form the BLE manager expects, reading each column by
	 * name.
	 */
	private LsDeviceInfo getLSDeviceInfo(Cursor c) {
		LsDeviceInfo info = new LsDeviceInfo();
		info.setBroadcastID(c.getString(c.getColumnIndex("device_brocastID")));
		info.setDeviceId(c.getString(c.getColumnIndex("device_id")));
		info.setDeviceName(c.getString(c.getColumnIndex("device_name")));
		info.setDeviceSn(c.getString(c.getColumnIndex("device_sn")));
		info.setDeviceType(c.getString(c.getColumnIndex("caros_device_type")));
		info.setDeviceUserNumber(c.getInt(c.getColumnIndex("device_user_number")));
		info.setFirmwareVersion(c.getString(c.getColumnIndex("firmware_version")));
		info.setHardwareVersion(c.getString(c.getColumnIndex("hardware_version")));
		info.setManufactureName(c.getString(c.getColumnIndex("manufacture_name")));
		info.setMaxUserQuantity(c.getInt(c.getColumnIndex("max_User_quantity")));
		info.setModelNumber(c.getString(c.getColumnIndex("device_modelnumber")));
		info.setPairStatus(c.getInt(c.getColumnIndex("device_pairflags")));
		info.setPassword(c.getString(c.getColumnIndex("device_password")));
		info.setProtocolType(c.getString(c.getColumnIndex("protocol_type")));
		info.setSoftwareVersion(c.getString(c.getColumnIndex("software_version")));
		info.setSystemId(c.getString(c.getColumnIndex("device_systemID")));
		return info;
	}

	/**
	 * The delay is the countdown value at this moment. For example, a reading that arrives with 20
	 * s left shows the success screen about 20 s later, near the end of the countdown. The upload
	 * starts only after the success screen has been shown.
	 */
	private void sendPostRunnable(final String msg, final boolean shouldUpload) {
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				setScreenThree(true);
				if (shouldUpload) {
					Utility.sendReadingToServer(ReadingProcessActivity.this,
							false);
				}
			}
		}, TOTAL_READING_TIME * 1000);
	}
}
