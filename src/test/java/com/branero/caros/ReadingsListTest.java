/*
 * Checks the readings list screen and the manual entry screen against rows written straight into
 * the database by the inherited addReading and addTrackerReading helpers. Each click that changes
 * a filter is followed by idle(), so queued work finishes before the adapter is read. Filters are
 * checkboxes: one for the device kind, one for manual or automatic origin, and a steps or sleep
 * switch for the tracker. Deletions go through a confirmation dialog and are checked by counting
 * rows with SQL. The entry screen is built from the intent the list recorded.
 */
package com.branero.caros;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.branero.caros.activity.ManualReadingsEntryActivity;
import com.branero.caros.activity.ReadingsActivity;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The readings list and the manual reading entry. */
public class ReadingsListTest extends AppTest {

	/**
	 * Builds the list and drains queued work once, so the adapter already holds the default view's
	 * rows when a test first reads it.
	 */
	private ReadingsActivity startList() {
		ReadingsActivity list = Robolectric.buildActivity(ReadingsActivity.class).setup().get();
		idle();
		return list;
	}

	private static ListView listOf(ReadingsActivity activity) {
		return (ListView) activity.findViewById(R.id.list);
	}

	/**
	 * performItemClick needs a row view, so one is made from the adapter with no recycled view.
	 * The position also serves as the row id.
	 */
	private static void select(ReadingsActivity activity, int position) {
		ListView list = listOf(activity);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void filtersSelectAndDeleteReadings() {
		// The data is three pressure readings, one of them manual, plus one automatic weight
		// reading. The default view shows the two automatic pressure readings, hence the count of
		// 2.
		addReading("Sphygmometer", "2026-03-01 08:00:00", false, 120.0, 80.0, 60.0);
		addReading("Sphygmometer", "2026-03-02 08:00:00", false, 130.0, 85.0, 65.0);
		addReading("Sphygmometer", "2026-03-03 08:00:00", true, 125.0, 82.0, 62.0);
		addReading("WeightScale", "2026-03-03 08:00:00", false, 70.5);

		ReadingsActivity screen = startList();
		assertEquals(2, listOf(screen).getAdapter().getCount());
		// Row 0 is the reading dated 2026-03-02, not 03-01, so rows are newest first. Its first
		// field, 130.0, is shown as 130.
		View newest = listOf(screen).getAdapter().getView(0, null, listOf(screen));
		assertEquals("130", ((TextView) newest.findViewById(R.id.field_1_value)).getText().toString());

		screen.findViewById(R.id.chkManual).performClick();
		idle();
		// Switching to manual leaves only the pressure reading dated 2026-03-03.
		assertEquals(1, listOf(screen).getAdapter().getCount());

		screen.findViewById(R.id.chkBodyScale).performClick();
		idle();
		// The weight reading is automatic, so the scale under the manual filter lists nothing
		// until chkAuto switches back.
		assertEquals(0, listOf(screen).getAdapter().getCount());
		screen.findViewById(R.id.chkAuto).performClick();
		idle();
		assertEquals(1, listOf(screen).getAdapter().getCount());
		// The header text follows the selected device: weight, with its unit on a second line.
		assertEquals("Weight \n (kg)", ((TextView) screen.findViewById(R.id.tblReadings_Header_field_1)).getText().toString());

		// Delete stays disabled until a row is selected. Selecting a row also enables upload.
		assertFalse(screen.findViewById(R.id.imgBtnDelReading).isEnabled());
		select(screen, 0);
		assertTrue(screen.findViewById(R.id.imgBtnDelReading).isEnabled());
		assertTrue(screen.findViewById(R.id.btnSyncReadings).isEnabled());
		screen.findViewById(R.id.imgBtnDelReading).performClick();
		// Nothing is removed until the confirmation dialog is accepted. idle then lets the delete
		// and its toast complete.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Successfully deleted.", ShadowToast.getTextOfLatestToast());
		// Only the weight row is gone and the three pressure rows remain, so the delete touched
		// just the selected row.
		assertEquals(0, count("SELECT COUNT(*) FROM tbl_readings WHERE device_type = 'WeightScale'"));
		assertEquals(3, count("SELECT COUNT(*) FROM tbl_readings"));
	}

	@Test
	public void activityTrackerShowsStepsAndSleep() {
		// One tracker reading holding 30 minutes of Deep sleep. The steps view lists one row for
		// it.
		addTrackerReading("2026-03-02 02:00:00", "Deep", 30);

		ReadingsActivity screen = startList();
		screen.findViewById(R.id.chkPedo).performClick();
		idle();
		// The steps-and-sleep switch is shown once the tracker filter is chosen.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_sleep).getVisibility());
		assertEquals(1, listOf(screen).getAdapter().getCount());

		screen.findViewById(R.id.imgview_sleep).performClick();
		idle();
		// In the sleep view the first column holds minutes and the second the sleep type: the 30
		// and Deep stored above.
		assertEquals("Minutes", ((TextView) screen.findViewById(R.id.tblReadings_Header_field_1)).getText().toString());
		View row = listOf(screen).getAdapter().getView(0, null, listOf(screen));
		assertEquals("30", ((TextView) row.findViewById(R.id.field_1_value)).getText().toString());
		assertEquals("Deep", ((TextView) row.findViewById(R.id.field_2_value)).getText().toString());

		// Back on steps, a row recycled from the sleep view shows its time again.
		screen.findViewById(R.id.imgview_step).performClick();
		idle();
		// Passing the sleep row as convertView checks that a recycled row gets its date made
		// visible again. Otherwise it would keep the sleep view's state.
		View stepsRow = listOf(screen).getAdapter().getView(0, row, listOf(screen));
		assertEquals(View.VISIBLE, stepsRow.findViewById(R.id.readingDate).getVisibility());

		// A sleep row is deleted by its day and sleep type, even when the user moves on to another
		// device while the delete still runs in the background.
		screen.findViewById(R.id.imgview_sleep).performClick();
		idle();
		select(screen, 0);
		screen.findViewById(R.id.imgBtnDelReading).performClick();
		// From here on, background tasks are collected instead of run. This holds the delete back
		// while the device filter changes.
		final List<Runnable> background = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				background.add(command);
			}
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The filter switches to pressure readings before the held tasks run. The delete must
		// still remove the sleep row it was given.
		screen.findViewById(R.id.chkBP).performClick();
		// A copy is iterated so that work queued by a running task cannot change the list being
		// looped over.
		for (Runnable task : new ArrayList<Runnable>(background)) {
			task.run();
		}
		idle();
		// The sleep row is gone, even though it was deleted by day and sleep type after the view
		// had moved away from it.
		assertEquals(0, count("SELECT COUNT(*) FROM tbl_sleep"));
	}

	@Test
	public void manualReadingIsStoredAndListedUnderManual() {
		ReadingsActivity screen = startList();
		// The scale filter is chosen first, because the add button passes the current device type
		// to the entry screen.
		screen.findViewById(R.id.chkBodyScale).performClick();
		idle();
		screen.findViewById(R.id.imgBtnAddReading).performClick();
		Intent add = shadowOf(screen).getNextStartedActivity();
		assertEquals(ManualReadingsEntryActivity.class.getName(), add.getComponent().getClassName());
		assertEquals("WeightScale", add.getStringExtra(ReadingsActivity.KEY_DEVICE_TYPE));

		// The recorded intent is reused to build the entry screen, so it receives the same
		// KEY_DEVICE_TYPE extra.
		ManualReadingsEntryActivity entry = Robolectric.buildActivity(ManualReadingsEntryActivity.class, add).setup().get();
		// Weight needs one value, so the second field is hidden.
		assertEquals(View.GONE, entry.findViewById(R.id.et_field_2).getVisibility());
		((EditText) entry.findViewById(R.id.et_field_1)).setText("72.5");
		((EditText) entry.findViewById(R.id.et_date)).setText("2026-03-04");
		((EditText) entry.findViewById(R.id.et_time)).setText("07:15");
		entry.findViewById(R.id.btn_save).performClick();
		assertTrue(entry.isFinishing());
		// Date and time are joined into one reading_date with seconds added: 2026-03-04 and 07:15
		// become 2026-03-04 07:15:00. The row is stored with is_manual 1.
		assertEquals(1, count("SELECT COUNT(*) FROM tbl_readings WHERE device_type = 'WeightScale' AND is_manual = 1"
				+ " AND field_1_value = 72.5 AND reading_date = '2026-03-04 07:15:00'"));

		screen.findViewById(R.id.chkManual).performClick();
		idle();
		// The list, still open underneath, shows the new row once the manual filter is applied.
		assertEquals(1, listOf(screen).getAdapter().getCount());
	}

	@Test
	public void manualReadingWithAnEmptyOrUnreadableValueIsRefused() {
		// Built directly from an intent, without the list, to check validation for a device that
		// needs two values.
		Intent add = new Intent(app, ManualReadingsEntryActivity.class).putExtra(ReadingsActivity.KEY_DEVICE_TYPE, "Sphygmometer");
		ManualReadingsEntryActivity entry = Robolectric.buildActivity(ManualReadingsEntryActivity.class, add).setup().get();
		((EditText) entry.findViewById(R.id.et_field_1)).setText("120");
		entry.findViewById(R.id.btn_save).performClick();
		// Field 1 alone is refused. The message names the missing field by its label.
		assertEquals("Diastolic (mmHg) can't be empty", ShadowToast.getTextOfLatestToast());
		((EditText) entry.findViewById(R.id.et_field_2)).setText(".");
		// A lone dot fails number parsing and gets its own message, separate from the empty case.
		entry.findViewById(R.id.btn_save).performClick();
		assertEquals("Diastolic (mmHg) must be a number", ShadowToast.getTextOfLatestToast());
		assertFalse(entry.isFinishing());
		// A refused save keeps the screen open and writes nothing.
		assertEquals(0, count("SELECT COUNT(*) FROM tbl_readings"));
	}
}
