/*
 * Drives the app's device screens end to end under Robolectric. Each test either makes a
 * DeviceStandIn advertise or stores a device row directly, then builds the activity with an intent
 * naming the sensor type, presses its buttons and runs the main looper. It then checks the page
 * shown, any alert, and the rows in tbl_devices, tbl_readings and tbl_sleep. Time-outs are reached
 * by moving the paused main looper's clock forward, not by waiting. Bluetooth LE is on and enabled
 * before each test, after AppTest's own @Before, which JUnit runs first.
 */
package com.branero.caros;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.branero.caros.activity.CarosDeviceScanActivity;
import com.branero.caros.activity.PairProcessActivity;
import com.branero.caros.activity.ReadingProcessActivity;
import com.branero.caros.dao.DeviceDAO;
import com.branero.caros.helper.TypeConversion;
import com.calrovia.ble.LsBleManager;
import com.calrovia.ble.SearchCallback;
import com.calrovia.ble.commom.BroadcastType;
import com.calrovia.ble.commom.DeviceType;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;
import java.util.Arrays;

import devices.DeviceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device list, pairing, taking a reading and unpairing, with the device stand-in. */
public class DevicesTest extends AppTest {

	/**
	 * Sensor type strings sent as DEVICE_SENSOR_TYPE and stored in caros_device_type. tbl_readings
	 * uses its own device_type names, such as 'WeightScale', as the queries below show.
	 */
	private static final String BP = TypeConversion.LF_SENSOR_TYPE_SPHYGMOMANOMETER;
	private static final String SCALE = TypeConversion.LF_SENSOR_TYPE_WEIGHT_SCALE;
	private static final String TRACKER = TypeConversion.LF_SENSOR_TYPE_PEDOMETER;

	@Before
	public void bluetoothOn() {
		bluetooth(true, true);
	}

	/**
	 * Each kind gets its ids from its ordinal: ordinal 1 gives "A1B2C3D4E5F1" and "0000BC01", the
	 * values the scale test later finds in tbl_devices.
	 */
	private DeviceStandIn device(DeviceStandIn.Kind kind, String protocol, String address) {
		return new DeviceStandIn(app, kind, protocol, address, "A1B2C3D4E5F" + kind.ordinal(), "0000BC0" + kind.ordinal());
	}

	/**
	 * Looks the fragment up by the tag "android:switcher:<pager id>:<current item>", the form
	 * FragmentPagerAdapter gives its pages. If that page has not been added, getView is called on
	 * null and throws NullPointerException.
	 */
	private static View page(FragmentActivity activity) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		return activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem()).getView();
	}

	/**
	 * A click runs its handler at once, but work the handler posts to the main looper runs only on
	 * idle(), so the page check after a tap sees the result.
	 */
	private static void tap(FragmentActivity activity, int id) {
		page(activity).findViewById(id).performClick();
		idle();
	}

	/**
	 * setup() takes the activity through create, start and resume; idle() then runs what those
	 * steps posted.
	 */
	private PairProcessActivity startPairing(String sensorType) {
		PairProcessActivity pairing = Robolectric.buildActivity(PairProcessActivity.class,
				new Intent(app, PairProcessActivity.class).putExtra("DEVICE_SENSOR_TYPE", sensorType)).setup().get();
		idle();
		return pairing;
	}

	/**
	 * Builds a fresh row view from the adapter rather than reading the one on screen, and returns
	 * the drawable resource its icon background was made from. Row 0 is the blood pressure monitor
	 * and row 1 the scale, as the icon checks show.
	 */
	private static int iconOf(CarosDeviceScanActivity list, int row) {
		ListView rows = (ListView) list.findViewById(R.id.listviewCS);
		View view = rows.getAdapter().getView(row, null, rows);
		return shadowOf(((ImageView) view.findViewById(R.id.icon)).getBackground()).getCreatedFromResId();
	}

	private ReadingProcessActivity startReading(String sensorType) {
		ReadingProcessActivity reading = Robolectric.buildActivity(ReadingProcessActivity.class,
				new Intent(app, ReadingProcessActivity.class).putExtra("DEVICE_SENSOR_TYPE", sensorType)).setup().get();
		idle();
		return reading;
	}

	/**
	 * The click starts the reading. idleFor then moves the main looper's clock 61 seconds and runs
	 * every delayed task due in that span, so a reading that never arrives reaches its time-out
	 * within this call.
	 */
	private static void takeReading(ReadingProcessActivity reading) {
		reading.findViewById(R.id.img_take_readings).performClick();
		idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
	}

	@Test
	public void deviceListShowsThreeRowsAndPairsAScaleThenTakesItsReading() {
		CarosDeviceScanActivity list = Robolectric.buildActivity(CarosDeviceScanActivity.class).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.listviewCS);
		// One row per sensor type. With no device stored, the scale's icon is the unpaired one.
		assertEquals(3, rows.getAdapter().getCount());
		assertEquals(R.drawable.ws_unpaired_circle, iconOf(list, 1));
		// Tapping the scale row starts PairProcessActivity for that sensor type instead of pairing
		// in place.
		rows.getAdapter().getView(1, null, rows).performClick();
		Intent pair = shadowOf(list).getNextStartedActivity();
		assertEquals(PairProcessActivity.class.getName(), pair.getComponent().getClassName());
		assertEquals(SCALE, pair.getStringExtra("DEVICE_SENSOR_TYPE"));

		DeviceStandIn scale = device(DeviceStandIn.Kind.WEIGHT_SCALE, "A3", "00:11:22:33:44:01");
		// In this class, advertise(false) comes before each pairing and advertise(true) before
		// each reading.
		scale.advertise(false);
		PairProcessActivity pairing = startPairing(SCALE);
		// For the scale, one tap on Next reaches the result page at index 2.
		tap(pairing, R.id.btn_next);
		assertEquals(2, ((ViewPager) pairing.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(app.getString(R.string.pair_success),
				((TextView) page(pairing).findViewById(R.id.tv_result)).getText().toString());
		// The expected serial and password are "SN" plus the device id and "pw" plus the broadcast
		// id that device() gave this scale. Its user number is 0.
		assertEquals(1, count("SELECT COUNT(*) FROM tbl_devices WHERE caros_device_type = ? AND device_id = 'A1B2C3D4E5F1'"
				+ " AND device_sn = 'SNA1B2C3D4E5F1' AND device_modelnumber = 'Model Body Scale' AND manufacture_name = 'Calrovia'"
				+ " AND device_password = 'pw0000BC01' AND device_user_number = 0 AND device_pairflags = 1", SCALE));

		// A new list activity reads the stored row, so the scale's icon now shows as paired.
		CarosDeviceScanActivity paired = Robolectric.buildActivity(CarosDeviceScanActivity.class).setup().get();
		assertEquals(R.drawable.ws_paired, iconOf(paired, 1));

		// The queued weight must be stored with its own date, not the time of reading, and with
		// is_manual 0.
		scale.addWeight(72.4, "2026-03-05 07:30:00");
		scale.advertise(true);
		ReadingProcessActivity reading = startReading(SCALE);
		takeReading(reading);
		assertEquals(View.VISIBLE, reading.findViewById(R.id.rl_success).getVisibility());
		assertEquals(1, count("SELECT COUNT(*) FROM tbl_readings WHERE device_type = 'WeightScale' AND device_id = 'A1B2C3D4E5F1'"
				+ " AND reading_date = '2026-03-05 07:30:00' AND field_1_value = 72.4 AND is_manual = 0"));
	}

	@Test
	public void bloodPressureMonitorPairsForUserOneThenUserTwo() {
		DeviceStandIn monitor = device(DeviceStandIn.Kind.BLOOD_PRESSURE, "A3", "00:11:22:33:44:00");
		monitor.advertise(false);
		PairProcessActivity first = startPairing(BP);
		// The monitor needs a second Next before its result, which is at page index 3; that page
		// offers to pair a second user.
		tap(first, R.id.btn_next);
		tap(first, R.id.btn_next);
		assertEquals(3, ((ViewPager) first.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(View.VISIBLE, page(first).findViewById(R.id.btn_second_user).getVisibility());
		page(first).findViewById(R.id.btn_second_user).performClick();
		Intent next = shadowOf(first).getNextStartedActivity();
		// The intent carries userNumber 2. The default of 0 given here would fail the check if the
		// extra were missing.
		assertEquals(2, next.getIntExtra("userNumber", 0));

		// Built from that same intent, so it pairs for user 2 and ends on page 2 after one tap.
		PairProcessActivity second = Robolectric.buildActivity(PairProcessActivity.class, next).setup().get();
		idle();
		tap(second, R.id.btn_next);
		assertEquals(2, ((ViewPager) second.findViewById(R.id.pager)).getCurrentItem());

		// Both pairings wrote their user slot on the device and left one row each. The second row
		// also records 2 as the maximum user count.
		assertEquals(Arrays.asList("User1", "User2"), Arrays.asList(monitor.getUserNames()));
		assertEquals(1, count("SELECT COUNT(*) FROM tbl_devices WHERE caros_device_type = ? AND device_user_number = 1", BP));
		assertEquals(1, count("SELECT COUNT(*) FROM tbl_devices WHERE caros_device_type = ? AND device_user_number = 2"
				+ " AND max_User_quantity = 2", BP));
		CarosDeviceScanActivity list = Robolectric.buildActivity(CarosDeviceScanActivity.class).setup().get();
		assertEquals(R.drawable.bp_paired, iconOf(list, 0));
	}

	@Test
	public void activityTrackerPairsAndItsReadingsFillStepsAndSleep() {
		// Pairing the tracker takes one tap, ends with the dashboard button shown and leaves a
		// stored row.
		device(DeviceStandIn.Kind.ACTIVITY_TRACKER, "A4", "00:11:22:33:44:02").advertise(false);
		PairProcessActivity pairing = startPairing(TRACKER);
		tap(pairing, R.id.btn_next);
		assertEquals(View.VISIBLE, page(pairing).findViewById(R.id.btn_dashboard).getVisibility());
		assertTrue(DeviceDAO.isDeviceExistsInDB(app, TRACKER));

		// A second DeviceStandIn for the same address carries the readings.
		DeviceStandIn tracker = device(DeviceStandIn.Kind.ACTIVITY_TRACKER, "A4", "00:11:22:33:44:02");
		// The three packets are 30 and 20 minutes apart. The expected reading matches the last
		// packet: 3220 / 1000 = 3.22, 152, and 4020 + 500 = 4520. The expected sleep rows last 30
		// and 20 minutes, the gaps between the packet times.
		tracker.addActivity("2026-03-05 23:00:00", 4000, 500, 3200, 150, 1, 5);
		tracker.addActivity("2026-03-05 23:30:00", 4010, 500, 3210, 151, 2, 1);
		tracker.addActivity("2026-03-05 23:50:00", 4020, 500, 3220, 152, 2, 4);
		tracker.advertise(true);
		ReadingProcessActivity reading = startReading(TRACKER);
		takeReading(reading);
		assertEquals(View.VISIBLE, reading.findViewById(R.id.rl_success).getVisibility());
		assertEquals(1, count("SELECT COUNT(*) FROM tbl_readings WHERE device_type = 'Pedometer'"
				+ " AND reading_date = '2026-03-05 23:50:00' AND field_1_value = 3.22 AND field_2_value = 152 AND field_3_value = 4520"));
		assertEquals(1, count("SELECT COUNT(*) FROM tbl_sleep WHERE sleep_type = 'Deep' AND sleep_duration = 30"));
		assertEquals(1, count("SELECT COUNT(*) FROM tbl_sleep WHERE sleep_type = 'Awake' AND sleep_duration = 20"));
	}

	@Test
	public void bloodPressureReadingIsStoredAfterTheIntroStep() {
		// The monitor is stored as paired for user 1 directly, so the test starts at the reading
		// screen without pairing.
		storeDevice(BP, "A3", 1, "A1B2C3D4E5F0", "0000BC00");
		DeviceStandIn monitor = device(DeviceStandIn.Kind.BLOOD_PRESSURE, "A3", "00:11:22:33:44:00");
		monitor.addBloodPressure(128, 84, 66, "2026-03-06 09:15:00");
		monitor.advertise(true);
		ReadingProcessActivity reading = startReading(BP);
		// The unpair control is hidden for this stored monitor.
		assertEquals(View.GONE, reading.findViewById(R.id.img_unpair).getVisibility());
		// This click passes the intro step the test name refers to; the click inside takeReading
		// starts the reading.
		reading.findViewById(R.id.img_take_readings).performClick();
		takeReading(reading);
		assertEquals(View.VISIBLE, reading.findViewById(R.id.rl_success).getVisibility());
		assertEquals(1, count("SELECT COUNT(*) FROM tbl_readings WHERE device_type = 'Sphygmometer'"
				+ " AND field_1_value = 128 AND field_2_value = 84 AND field_3_value = 66 AND reading_date = '2026-03-06 09:15:00'"));
	}

	@Test
	public void noReadingInTimeShowsTheErrorScreenAndAnUnpairedDeviceIsNoLongerRead() {
		// Both devices are stored as paired, but nothing advertises yet, so the scale reading can
		// only time out.
		storeDevice(SCALE, "A2", 0, "A1B2C3D4E5F1", "0000BC01");
		storeDevice(TRACKER, "A4", 0, "A1B2C3D4E5F2", "0000BC02");
		ReadingProcessActivity reading = startReading(SCALE);
		takeReading(reading);
		// After 61 seconds of looper time the error screen shows and no reading row exists.
		assertEquals(View.VISIBLE, reading.findViewById(R.id.rl_error).getVisibility());
		assertEquals(0, count("SELECT COUNT(*) FROM tbl_readings"));

		ReadingProcessActivity again = startReading(SCALE);
		// Unpair asks for confirmation; the positive button deletes the scale's row and opens the
		// device list.
		again.findViewById(R.id.img_unpair).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, count("SELECT COUNT(*) FROM tbl_devices WHERE caros_device_type = ?", SCALE));
		Intent list = shadowOf(again).getNextStartedActivity();
		assertEquals(CarosDeviceScanActivity.class.getName(), list.getComponent().getClassName());
		// The list built from that intent shows the scale as unpaired again.
		CarosDeviceScanActivity devices = Robolectric.buildActivity(CarosDeviceScanActivity.class, list).setup().get();
		assertEquals(R.drawable.ws_unpaired_circle, iconOf(devices, 1));

		// Both devices now advertise with a reading queued, yet a tracker reading stores only the
		// tracker's row. The scale, no longer stored, gives none.
		DeviceStandIn scale = device(DeviceStandIn.Kind.WEIGHT_SCALE, "A2", "00:11:22:33:44:01");
		scale.addWeight(72.4, "2026-03-05 07:30:00");
		scale.advertise(true);
		DeviceStandIn tracker = device(DeviceStandIn.Kind.ACTIVITY_TRACKER, "A4", "00:11:22:33:44:02");
		tracker.addActivity("2026-03-05 23:00:00", 4000, 500, 3200, 150, 1, 5);
		tracker.advertise(true);
		takeReading(startReading(TRACKER));
		assertEquals(0, count("SELECT COUNT(*) FROM tbl_readings WHERE device_type = 'WeightScale'"));
		assertEquals(1, count("SELECT COUNT(*) FROM tbl_readings WHERE device_type = 'Pedometer'"));
	}

	@Test
	public void noDeviceInRangeGivesTheErrorPageAndRetryStartsAgain() {
		// No device advertises in this test.
		PairProcessActivity pairing = startPairing(SCALE);
		tap(pairing, R.id.btn_next);
		// 21 seconds of looper time is enough to reach the pairing error page on index 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		assertEquals(2, ((ViewPager) pairing.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(app.getString(R.string.pair_error),
				((TextView) page(pairing).findViewById(R.id.tv_result)).getText().toString());
		// Retry starts a new pairing for the same sensor type and finishes this one; nothing was
		// stored.
		tap(pairing, R.id.btn_retry);
		Intent retry = shadowOf(pairing).getNextStartedActivity();
		assertEquals(SCALE, retry.getStringExtra("DEVICE_SENSOR_TYPE"));
		assertTrue(pairing.isFinishing());
		assertEquals(0, count("SELECT COUNT(*) FROM tbl_devices"));
	}

	@Test
	public void deviceThatDropsThePairingGivesTheErrorPage() {
		final String address = "00:11:22:33:44:01";
		device(DeviceStandIn.Kind.WEIGHT_SCALE, "A3", address).advertise(false);
		// The scale is found and connects, then drops the connection instead of pairing.
		BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
		// For each new GATT connection to this address, a connection and then a disconnection are
		// posted to the main looper, so the tap's idle() runs both before the page is checked.
		shadowOf(manager.getAdapter().getRemoteDevice(address)).setGattConnectionInterceptor(
				new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
					@Override
					public void onNewGattConnection(final BluetoothGatt gatt) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								shadowOf(gatt).notifyConnection(address);
								shadowOf(gatt).notifyDisconnection(address);
							}
						});
					}
				});
		PairProcessActivity pairing = startPairing(SCALE);
		tap(pairing, R.id.btn_next);
		assertEquals(2, ((ViewPager) pairing.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(app.getString(R.string.pair_error),
				((TextView) page(pairing).findViewById(R.id.tv_result)).getText().toString());
		assertEquals(0, count("SELECT COUNT(*) FROM tbl_devices"));
	}

	@Test
	public void bluetoothOffMissingOrBusyGiveTheirAlerts() {
		PairProcessActivity pairing = startPairing(SCALE);
		// A search left running through LsBleManager for another device type is what this pairing
		// tap reports as other tasks running. stopSearch ends it before the next check.
		LsBleManager.newInstance().searchLsDevice(new SearchCallback() {
		}, Arrays.asList(DeviceType.PEDOMETER), BroadcastType.PAIR);
		tap(pairing, R.id.btn_next);
		assertEquals("Other tasks are running, please try again later", alertMessage());
		LsBleManager.newInstance().stopSearch();

		// With the adapter off, the same tap asks for Bluetooth to be turned on.
		bluetooth(true, false);
		tap(pairing, R.id.btn_next);
		assertEquals("Please turn on the Bluetooth.", alertMessage());

		// Without the LE feature, the take-reading click reports that Bluetooth 4.0 is not
		// supported.
		bluetooth(false, false);
		ReadingProcessActivity reading = startReading(TRACKER);
		reading.findViewById(R.id.img_take_readings).performClick();
		assertEquals("Bluetooth 4.0 not supported on your Android device.", alertMessage());

		// Scanning needs location too, on every level from Android 6 on.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// Building the list with GPS off shows the location alert at once. Its positive button
		// opens the location source settings screen.
		CarosDeviceScanActivity list = Robolectric.buildActivity(CarosDeviceScanActivity.class).setup().get();
		assertEquals("GPS is disabled, please enable it to pair devices or get data from devices", alertMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(list).getNextStartedActivity().getAction());
	}

	/**
	 * Message of the last AlertDialog shown; it throws NullPointerException if none was shown.
	 */
	private static String alertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getMessage().toString();
	}
}
