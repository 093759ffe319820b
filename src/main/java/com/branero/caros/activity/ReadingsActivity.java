/*
 * Shows stored blood pressure, weight scale and pedometer readings in a list, and lets the user
 * select rows to delete or upload. The device, auto/manual, pending/uploaded and steps/sleep
 * choices all lead to updateListData. That method drops the current cursor and selection, disables
 * the action buttons and starts AsyncCursor, which loads a new cursor off the UI thread and
 * installs it in onPostExecute. Selection is kept as cursor positions in selectedRowPositions,
 * which the delete and upload tasks turn into row ids or cursor rows; after a successful delete or
 * upload the list is reloaded the same way.
 */
package com.branero.caros.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.branero.caros.R;
import com.branero.caros.adapter.ReadingsCursorAdapter;
import com.branero.caros.dao.DeviceReadingDAO;
import com.branero.caros.helper.Utility;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * It displays all the available device readings in the table. 
 */

public class ReadingsActivity extends MenuActivity {

	private RadioGroup rdoGrpDevices, rdoGrpAutoManual,rdoGrpPendingUPloaded;

	private ImageView rbtnSelectAll;

	private Button btnDelete;

	private Button btnSync;
	private  RadioButton rbAuto;

	private  RadioButton rbManual;

	/**
	 * Holds one of the three DEVICE_TYPE constants; it feeds the adapter, the database query, the
	 * manual entry screen and the upload result message.
	 */
	private String selectedDevice;

	private ListView listView;

	private ReadingsCursorAdapter adapter;

	/**
	 * Cursor positions of the selected rows, not database ids. It is cleared whenever the cursor
	 * is replaced, because a position only means something for the cursor it was taken from.
	 */
	private List<Integer> selectedRowPositions;

	private LinearLayout llSleep;

	/**
	 * Device type strings passed to the reading queries and, under KEY_DEVICE_TYPE, to
	 * ManualReadingsEntryActivity.
	 */
	public static final String DEVICE_TYPE_PEDO_M = "Pedometer";
	public static final String DEVICE_TYPE_BODY_S = "WeightScale";
	public static final String DEVICE_TYPE_BLOOD_P = "Sphygmometer";
	public static final String KEY_DEVICE_TYPE = "device_type";

	private RadioButton rbPending;

	private RadioButton rbUploaded;

	/**
	 * Chooses between step and sleep data. Only the pedometer shows this switch, so every other
	 * device choice resets it to STEPS, which keeps the query on getAllReadingsCursor.
	 */
	private PedometerEnum pedometerEnumVal = PedometerEnum.STEPS;

public enum PedometerEnum {STEPS,SLEEP};
	/**
	 * Toggle state of the select-all image; changeSelectAllStatus sets it back to false.
	 */
	boolean isSelected = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_readings);

		setTitle("");

		/* If No device selected for reading than BP will be default selection */
		selectedDevice = DEVICE_TYPE_BLOOD_P;
		selectedRowPositions = new ArrayList<Integer>();

		btnDelete = (Button) findViewById(R.id.imgBtnDelReading);
		btnSync = (Button) findViewById(R.id.btnSyncReadings);

		llSleep = (LinearLayout) findViewById(R.id.ll_sleep);

		rdoGrpDevices = (RadioGroup) findViewById(R.id.rdoGrpDevices);
		// The device listener reads llSleep, rbManual and the header views only when a device is
		// picked, so they only need to be looked up by then.
		addListenerOnRadioButton();

		rdoGrpAutoManual = (RadioGroup) findViewById(R.id.rdoGrpAutoManual);
		rbAuto = (RadioButton) findViewById(R.id.chkAuto);
		rbManual = (RadioButton) findViewById(R.id.chkManual);
		// A change in either filter group reloads the list with the new filter.
		rdoGrpAutoManual
		.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				updateListData();
			}
		});

		rdoGrpPendingUPloaded = (RadioGroup) findViewById(R.id.rdoGrpPendingUPloaded);
		rbPending = (RadioButton) findViewById(R.id.btn_pending);
		rbUploaded = (RadioButton) findViewById(R.id.btn_uploaded);

		rdoGrpPendingUPloaded
		.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				updateListData();
			}
		});

		rbtnSelectAll =(ImageView) findViewById(R.id.btn_select_all);
		// The first tap selects all rows and the next tap clears them through
		// changeSelectAllStatus.
		rbtnSelectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if(isSelected)
					changeSelectAllStatus();
				else
				{
					
				rbtnSelectAll.setBackground(getResources().getDrawable(R.drawable.select_all_active));
				selectUnselectListView(true);
				isSelected = true;

				// Records every position of the adapter's cursor; for example, three readings give
				// [0, 1, 2].
				selectedRowPositions.clear();
				ReadingsCursorAdapter adapter = (ReadingsCursorAdapter) listView.getAdapter();
				if (adapter != null) {
					Cursor cursor = adapter.getCursor();
					if (cursor != null) {

						if (cursor.moveToFirst()) {
							do {
								selectedRowPositions.add(cursor.getPosition());
							} while (cursor.moveToNext());
						}
						if (selectedRowPositions.size() > 0) {
							btnDelete.setEnabled(true);
							// Sync is enabled only under the pending filter, since uploaded
							// readings are not sent again.
							if(rdoGrpPendingUPloaded.getCheckedRadioButtonId() == R.id.btn_pending)
							btnSync.setEnabled(true);
						} else {
							btnDelete.setEnabled(false);
							btnSync.setEnabled(false);
						}
					}
				}
				}
			}
		});

		listView = (ListView) findViewById(R.id.list);
		 adapter = new ReadingsCursorAdapter(this, null, false);
		adapter.deviceType = selectedDevice;
		adapter.pedometerEnumVal = pedometerEnumVal;
		listView.setAdapter(adapter);
		// A tap toggles one row's position in the selection and repaints that row.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View row,
					int position, long arg) {

				SQLiteCursor cursor = (SQLiteCursor) adapter
						.getItemAtPosition(position);

				if (selectedRowPositions.contains(position)) {
					// The cast makes this call List.remove(Object), which removes the value;
					// remove(int) would remove the element at that index instead.
					selectedRowPositions.remove((Object) position);
					row.setBackgroundColor(getResources().getColor(
							android.R.color.transparent));
				} else {
					row.setBackgroundColor(getResources().getColor(
							android.R.color.holo_blue_light));

					selectedRowPositions.add(position);

					// Sync is enabled only when the newly selected row has an is_sync of null, "0"
					// or blank. Deselecting a row does not turn sync off unless the selection
					// becomes empty.
					String isSyncFlagValue = cursor.getString(cursor
							.getColumnIndexOrThrow("is_sync"));

					if (isSyncFlagValue == null || isSyncFlagValue.equals("0")
							|| isSyncFlagValue.trim().equals("")) {
						btnSync.setEnabled(true);
					}
				}

				if (selectedRowPositions.size() > 0)
					btnDelete.setEnabled(true);
				else {
					btnDelete.setEnabled(false);
					btnSync.setEnabled(false);
				}
			}
		});
	}
	
	/**
	 * Paints only the row views currently attached to the list, found through getChildCount.
	 */
	private void selectUnselectListView(boolean isChecked){
		for(int i = 0; i<listView
				.getChildCount(); i++)
		{
			View view = listView.getChildAt(i);
			
			if(isChecked)
			{	
				view.setBackgroundColor(getResources().getColor(
					android.R.color.holo_blue_light));
			}
			else
			{
				view.setBackgroundColor(getResources().getColor(
						android.R.color.transparent));
			}
		}	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button opens the dashboard web page instead of returning to the previous
			// screen.
			Utility.startWebActivity(getString(R.string.dashboard),this);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Builds the query filter. readingType is "Auto" only when the auto button is checked and
	 * "Manual" otherwise, even when neither is checked. uploadedStatus stays "" when neither
	 * pending nor uploaded is checked.
	 */
	private void getReadingsFromDB() {
		String readingType = null;
		String uploadedStatus = "";
		if (rdoGrpAutoManual.getCheckedRadioButtonId() == rbAuto.getId() ) {
			readingType = "Auto";
		} else {
			readingType = "Manual";
		}


		if(rdoGrpPendingUPloaded.getCheckedRadioButtonId() == R.id.btn_pending)
			uploadedStatus = "Pending";
		else if(rdoGrpPendingUPloaded.getCheckedRadioButtonId() == R.id.btn_uploaded)
			uploadedStatus = "Uploaded";
		// Passes the current device and pedometer mode as arguments, in the order that
		// AsyncCursor.doInBackground reads them.
		new AsyncCursor().execute(selectedDevice, readingType, uploadedStatus,pedometerEnumVal);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on resume makes readings added on the manual entry screen show up on return.
		updateListData();
	}

	public void addListenerOnRadioButton() {

		rdoGrpDevices
		.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// checkedId is the RadioButton selected
				TextView time = (TextView) findViewById(R.id.tv_time);
				// The time column is shown for every device; only sleep mode hides it again.
				time.setVisibility(View.VISIBLE);
				switch (checkedId) {
				// No direct reload here, because setHeaderOfPedomoeter calls updateListData
				// itself.
				case R.id.chkPedo:


					llSleep.setVisibility(View.VISIBLE);
					pedometerEnumVal = PedometerEnum.STEPS;
					selectedDevice = DEVICE_TYPE_PEDO_M;

					setHeaderOfPedomoeter();

					break;
				// Blood pressure uses all three columns and also allows manual readings.
				case R.id.chkBP:
					llSleep.setVisibility(View.GONE);
					TextView tv1 = (TextView) findViewById(R.id.tblReadings_Header_field_1);
					tv1.setText("Systolic \n (mmHg)");
					tv1.setVisibility(View.VISIBLE);
					TextView tv2 = (TextView) findViewById(R.id.tblReadings_Header_field_2);
					tv2.setText("Diastolic \n (mmHg)");
					tv2.setVisibility(View.VISIBLE);
					TextView tv3 = (TextView) findViewById(R.id.tblReadings_Header_field_3);
					tv3.setText("Pulse");
					tv3.setVisibility(View.VISIBLE);
					TextView headingTV = (TextView) findViewById(R.id.section2_Heading);
					headingTV.setText(R.string.lable_bp_monitor);
					pedometerEnumVal = PedometerEnum.STEPS;
					rbManual.setVisibility(View.VISIBLE);
					selectedDevice = DEVICE_TYPE_BLOOD_P;

					updateListData();

					break;
				// The weight scale uses one column. INVISIBLE hides the other two header cells but
				// keeps their space in the layout.
				case R.id.chkBodyScale:
					llSleep.setVisibility(View.GONE);
					TextView tv4 = (TextView) findViewById(R.id.tblReadings_Header_field_1);
					tv4.setText("Weight \n (kg)");
					tv4.setVisibility(View.VISIBLE);
					TextView tv5 = (TextView) findViewById(R.id.tblReadings_Header_field_2);
					tv5.setVisibility(View.INVISIBLE);
					TextView tv6 = (TextView) findViewById(R.id.tblReadings_Header_field_3);
					tv6.setVisibility(View.INVISIBLE);
					TextView headingTV1 = (TextView) findViewById(R.id.section2_Heading);
					headingTV1.setText(R.string.lable_body_scale);
					rbManual.setVisibility(View.VISIBLE);
					pedometerEnumVal = PedometerEnum.STEPS;
					selectedDevice = DEVICE_TYPE_BODY_S;
					updateListData();
					break;
				}
			}
		});
	}

	/**
	 * Resets the selection: inactive select-all icon, visible rows unpainted, positions cleared
	 * and both buttons disabled. It runs after each list load, delete or upload, and when a delete
	 * is declined.
	 */
	private void changeSelectAllStatus()
	{
		rbtnSelectAll.setBackground(getResources().getDrawable(R.drawable.select_all_inactive));	
		selectUnselectListView(false);
		isSelected=false;
		selectedRowPositions.clear();
		btnDelete.setEnabled(false);
		btnSync.setEnabled(false);
	}
	
	/**
	 * Sets the pedometer header texts and images for pedometerEnumVal, then reloads the list for
	 * that mode.
	 */
	private void setHeaderOfPedomoeter() {
		TextView headingTV = (TextView) findViewById(R.id.section2_Heading);
		headingTV.setText(R.string.lable_activity_tracker);
		
		TextView time = (TextView) findViewById(R.id.tv_time);
		TextView tv1 = (TextView) findViewById(R.id.tblReadings_Header_field_1);
		tv1.setVisibility(View.VISIBLE);
		TextView tv2 = (TextView) findViewById(R.id.tblReadings_Header_field_2);
		tv2.setVisibility(View.VISIBLE);
		TextView tv3 = (TextView) findViewById(R.id.tblReadings_Header_field_3);
		tv3.setVisibility(View.VISIBLE);
		ImageView sleepImgView = (ImageView) findViewById(R.id.imgview_sleep);
		ImageView stepImgView = (ImageView) findViewById(R.id.imgview_step);
		switch (pedometerEnumVal) {
		case STEPS:
		time.setVisibility(View.VISIBLE);
		tv1.setText("Distance \n (km) ");
		tv2.setText("Calories \n (cal) "); 
		tv3.setText("Steps \n Walk/Run");

		

		sleepImgView.setImageResource(R.drawable.sleep_inactive);
		stepImgView.setImageResource(R.drawable.step_active);

		rbManual.setVisibility(View.VISIBLE);
			break;
		// Sleep rows have no time or third column, and manual entry is hidden for them.
		case SLEEP:
			time.setVisibility(View.GONE);
			stepImgView.setImageResource(R.drawable.step_inactive);
			sleepImgView.setImageResource(R.drawable.sleep_active);
			tv1.setText("Minutes");
			tv2.setText("Sleep State");
			tv3.setVisibility(View.INVISIBLE); 
			
			rbManual.setVisibility(View.INVISIBLE);
			break;
		}
		
		updateListData();
	}


	/**
	 * Dispatches a button press by its view id to add, delete or sync readings.
	 */
	public void doButtonClick(View view) {

		switch (view.getId()) {
		case R.id.imgBtnAddReading: {

			Intent manRdngIntent = new Intent(this,
					ManualReadingsEntryActivity.class);
			manRdngIntent.putExtra(KEY_DEVICE_TYPE, selectedDevice);
			// FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing instance of the
			// entry screen instead of stacking a new one.
			manRdngIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(manRdngIntent);

			break;
		}

		case R.id.imgBtnDelReading: {
			AlertDialog alertDialog = new AlertDialog.Builder(this)
			.setTitle("Delete")
			.setMessage(
					"Seleted readings will be deleted permanently. Please confirm. ")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// selectedIds stays null if the adapter has no cursor.
							Integer[] selectedIds = null;
							Cursor cursor = ((ReadingsCursorAdapter) listView
									.getAdapter()).getCursor();
							if (cursor != null) {

								int idIndexOfCursor = cursor
										.getColumnIndex("_id");
								// In steps mode each position is turned into the row's _id; for
								// example, positions [2, 5] give the _id values of rows 2 and 5.
								// In sleep mode the positions are passed on as they are, and
								// AsyncDelete reads those rows itself.
								selectedIds = new Integer[selectedRowPositions
								                          .size()];

								for (int i = 0; i < selectedRowPositions
										.size(); i++) {
									// sleep rows are deleted by their list position
									if (pedometerEnumVal == PedometerEnum.SLEEP)
										selectedIds[i] = selectedRowPositions.get(i);
									else {
										cursor.moveToPosition(selectedRowPositions
												.get(i));
										selectedIds[i] = cursor
												.getInt(idIndexOfCursor);
									}
								}

							}
							// The selection can be cleared before the task runs, because the task
							// keeps its own copy of the ids.
							selectedRowPositions.clear();
							new AsyncDelete(selectedIds, selectedDevice,pedometerEnumVal)
							.execute("");

						}

					})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							// Declining the delete also clears the whole selection.
							changeSelectAllStatus();
						}
					}).show();

			break;
		}

		case R.id.btnSyncReadings: {

			// The helper returns {wifi, mobile}. Wi-Fi uploads at once, mobile data only asks
			// first through positiveListener, and no connection shows a toast.
			boolean[] net = Utility.isInternetAvailable(ReadingsActivity.this);
			boolean wifi_enabled = net[0], mobile_enabled = net[1];

			if (!wifi_enabled && !mobile_enabled) {
				Utility.showToast(this, "No active Internet connection found.");
			} else if (wifi_enabled)
				uploadReading();
			else
				Utility.showAlertDialogBox(
						null,
						this.getString(R.string.mobile_data),
						true,
						"Yes",
						positiveListener,
						true,
						"No",
						null,
						false,
						null,
						null,
						this, 0);

			break;
		}
		}
	}
	
	/**
	 * Switches the pedometer view to steps; the header update reloads the list.
	 */
	public void showSteps(View v)
	{
		pedometerEnumVal = PedometerEnum.STEPS;
		setHeaderOfPedomoeter();
	}
	
	/**
	 * Switches the pedometer view to sleep; the header update reloads the list.
	 */
	public void showSleep(View v)
	{
		pedometerEnumVal = PedometerEnum.SLEEP;
		setHeaderOfPedomoeter();
	}

	

	/**
	 * Starts the upload once the user agrees to use mobile data.
	 */
	private DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int buttonId) {

			uploadReading();

		}
	};

	/**
	 * Uploads only when the stored preferences show a logged-in member with a non-empty usrID.
	 * Otherwise it shows a toast or the login option.
	 */
	private void uploadReading() {

		String PREFS_NAME = getResources().getString(
				R.string.pref_key_MyPrefsFile);
		SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		boolean isLoggedIn = sharedPref.getBoolean("memLoggedIn",
				false);

		if (isLoggedIn) {
			String usrId = sharedPref.getString("usrID", "");
			if (!usrId.equals(""))
				new AsyncUploadReadings().execute("");
			else
				Utility.showToast(this, "Please select a User to upload.");
		} else
			Utility.showLoginOption(this);
	}

	/**
	 * Updates the data in the list view after
	 * delete/upload operations
	 * on the Readings list.
	 */
	public void updateListData() {

		// CursorAdapter.changeCursor closes the previous cursor. The positions are cleared with
		// it, since they referred to that cursor.
		adapter.changeCursor(null);
		selectedRowPositions.clear();
		btnDelete.setEnabled(false);
		btnSync.setEnabled(false);

		getReadingsFromDB();
	}

	/**
	 * Takes the adapter's cursor on the UI thread, uploads the selected rows in the background
	 * behind a progress dialog, and shows the result.
	 */
	private class AsyncUploadReadings extends AsyncTask<String, Void, String> {

		private ProgressDialog barProgressDialog;
		private Cursor cursor;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			cursor = ((ReadingsCursorAdapter) listView
					.getAdapter()).getCursor();

			rbtnSelectAll.setEnabled(false);

			barProgressDialog = ProgressDialog.show(ReadingsActivity.this,
					"Data Upload",
					"Uploading selected reading(s) to web...");
		}

		@Override
		protected String doInBackground(String... params) {

			String msg ="";
			// Step readings are sent with the sleep flag false and sleep readings with it true.
			switch (pedometerEnumVal) {
			case STEPS:
				msg = httpsUploadReadingsRequest(cursor,false);
				break;
			case SLEEP:
				msg = httpsUploadReadingsRequest(cursor,true);
				break;

			}


			return msg;
		}

		@Override
		protected void onPostExecute(String msg) {
			barProgressDialog.dismiss();

			// A non-empty message counts as a finished upload and triggers a reload to show new
			// sync states; an empty one shows the failure dialog.
			if (!msg.isEmpty()) {
				Utility.showToast(ReadingsActivity.this, msg);
				updateListData();

			} else { 
				// The dialog is skipped when the activity is finishing, because it could no longer
				// be shown.
				if (!isFinishing()) {
					Utility.showAlertDialogBox("Uploading Failed",getString(R.string.failure_reasons), true,
							"OK", null, false, null, null, false, null, null,
							ReadingsActivity.this, 12.0F);

				}

			}
			// The selection is reset whatever the outcome.
			changeSelectAllStatus();
			rbtnSelectAll.setEnabled(true);
		}

	}

	/**
	 * Asyncronous Task implementation that
	 * deletes the selected readings in background
	 * <br>
	 * <br>
	 * Asyncronous Task class returns the delete result while doInBackground is executed
	 */
	private class AsyncDelete extends AsyncTask<String, Void, Integer> {

		/**
		 * For sleep mode selectedIds holds list positions, which onPreExecute turns into day and
		 * state pairs.
		 */
		Integer[] selectedIds;
		String deviceType = "";
		String[] sleepDates, sleepStates;
		PedometerEnum pmEnum;

		public AsyncDelete(Integer[] selectedIds, String deviceType,PedometerEnum pmEnum) {
			this.selectedIds = selectedIds;
			this.deviceType = deviceType;
			this.pmEnum = pmEnum;
		}

		@Override
		protected void onPreExecute() {

			rbtnSelectAll.setEnabled(false);
			if(pmEnum == PedometerEnum.SLEEP)
			{
				// The day and sleep state of each selected position are read here on the UI
				// thread; the list may move or close its cursor while doInBackground deletes by
				// them.
				Cursor cursor = ((ReadingsCursorAdapter) listView
						.getAdapter()).getCursor();
				int indexDate = cursor.getColumnIndex("reading_date");
				int indexSleepState = cursor.getColumnIndex("sleep_type");
				sleepDates = new String[selectedIds.length];
				sleepStates = new String[selectedIds.length];
				for (int i = 0; i < selectedIds.length; i++) {
					cursor.moveToPosition(selectedIds[i]);
					// Only the first part returned by Utility.splitDate is kept as the day key for
					// the sleep delete.
					sleepDates[i] = Utility.splitDate(cursor.getString(indexDate))[0];
					sleepStates[i] = cursor.getString(indexSleepState);
				}
			}
		}

		/**
		 * Background processing to delete the readings, returns -1 on failure
		 */
		@Override
		protected Integer doInBackground(String... params) {

			// -1 is the failure value tested in onPostExecute.
			int result = -1;
			switch (pmEnum) {
			case STEPS:

				// Step, blood pressure and weight readings are deleted by _id from tbl_readings.
				result = DeviceReadingDAO.deleteReadings(
						getApplicationContext(), selectedIds,
						"tbl_readings", "_id");

				break;

			case SLEEP:
				// Sleep readings are deleted by one call per selected row, keyed by day and sleep
				// state. The value returned is the one from the last call.
				for (int i = 0; i < selectedIds.length; i++) {
					result = DeviceReadingDAO.deleteSleepReadings(getApplicationContext(), sleepDates[i],
							sleepStates[i]);
				}

				break;
			}
			return result;
		}

		/**
		 * On Post Execution of the application show toast with the string
		 */
		@Override
		protected void onPostExecute(Integer result) {

			if (result != -1) {

				Utility.showToast(getApplicationContext(),
						"Successfully deleted.");
				// The colour is set on the ListView itself; row highlights are cleared by
				// changeSelectAllStatus below.
				listView.setBackgroundColor(getResources().getColor(
						android.R.color.transparent));

				updateListData();

			} else {
				Utility.showToast(getApplicationContext(),
						"Error while deleting.");

			}
			changeSelectAllStatus();

			rbtnSelectAll.setEnabled(true);

		}
	}

	/**
	 * Http response processing & cursor traversal: posts the selected
	 * readings and collects the responses
	 */
	private String httpUploadReadingsRequest(Cursor cursor) {
		DefaultHttpClient client = new DefaultHttpClient();
		// The number of selected rows; it is also the total passed to the result message.
		int itemSelected = selectedRowPositions.size();
		// The endpoint is the web app URL from resources with the route appended; Utility adds the
		// request headers.
		HttpPost post = Utility.setHeadersInPostRequest(new HttpPost(getResources().getString(
				R.string.caros_webapp_url)
				+ "r=Schedule/InsertNewReadingFromAndroid"), getApplicationContext());
		int successCount = 0, errorDate = 0;
		String res;
		try {
			for (int i = 0; i < itemSelected; i++) {
				// Moves to each selected position so that Utility.getBufferedReader sends that
				// row.
				cursor.moveToPosition(selectedRowPositions.get(i));
				BufferedReader in = Utility.getBufferedReader(cursor, post, client, false);
				String line;
				while ((line = in.readLine()) != null) {
					String response = line.trim().toLowerCase();
					Log.wtf("Hello", response);
					// Each response line counts on its own. "success" marks that reading as
					// synced, and "1" counts a reading dated before sign-up.
					if (response.equals("success")) {
						successCount++;
						// updating the is_sync flag in db
						DeviceReadingDAO.updateReadings(ReadingsActivity.this,
								cursor.getString(cursor.getColumnIndex("_id")));
					} else if (response.equals("1"))
						errorDate++;
				}
			}

			// The counts become the text shown to the user, for example 2 successes and 1
			// early-dated reading out of 3 selected.
			res = Utility.getResponseMessage(successCount, itemSelected,
					errorDate, selectedDevice, getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
			res = "";
		}
		return res;
	}

	/**
	 * Https support Http response processing & cursor traversal and 
	 * collect the HTTP response of Cursor object
	 * 
	 * @param cursor
	 * @param isSleepReading
	 * @return the response message
	 */	
	private String httpsUploadReadingsRequest(Cursor cursor,boolean isSleepReading) {
		int successCount = 0, errorDate = 0, itemSelected = selectedRowPositions
				.size();
		String res = null;
		/*
		 * Loop for All the selected items in the list for the upload
		 */
		for (int i = 0; i < itemSelected; i++){
			// Each selected position is sent on its own request, in selection order.
			cursor.moveToPosition(selectedRowPositions.get(i)); 
			
			// Http Response 
			int[] arr = Utility.sendHttpRequest( 
					cursor, successCount, errorDate, 
					getApplicationContext(),isSleepReading);
			// sendHttpRequest receives the running totals and returns them updated: index 0 holds
			// successes, index 1 holds readings dated before sign-up.
			successCount = arr[0];
			errorDate = arr[1];
		}

		// The message gets no device type for sleep readings and the selected device otherwise.
		if(isSleepReading)
			res = Utility.getResponseMessage(successCount, itemSelected,
					errorDate, null, getApplicationContext());
		else
			res = Utility.getResponseMessage(successCount, itemSelected,
					errorDate, selectedDevice, getApplicationContext());
		// Http Response Return
		return res;
	}

	/**
	 * Loads the readings cursor for the selected device in background
	 */
	private class AsyncCursor extends AsyncTask<Object, Void, Cursor> {

		String deviceType;
		String readingType;
		String uploadedStatus;
		PedometerEnum pedometerEnum;

		@Override
		protected void onPreExecute() {
			rbtnSelectAll.setEnabled(false);
		}

		@Override
		protected Cursor doInBackground(Object... deviceType) {
			// The arguments arrive in the order given by getReadingsFromDB: device, reading type,
			// upload status, pedometer mode.
			this.deviceType = (String) deviceType[0];
			this.readingType = (String) deviceType[1];
			this.uploadedStatus = (String) deviceType[2];
			this.pedometerEnum = (PedometerEnum)deviceType[3];

			Cursor cursor = null;
			// The query runs only if the device is still the selected one. If the user switched
			// devices before the task ran, null is returned and the list is shown as empty.
			if (this.deviceType.equalsIgnoreCase(selectedDevice)) {

				switch (pedometerEnum) {
				case STEPS:
					cursor = DeviceReadingDAO.getAllReadingsCursor(
							ReadingsActivity.this, this.deviceType, readingType,uploadedStatus);
					break;
				case SLEEP:
					cursor = DeviceReadingDAO.getSleepReadingsCursor(ReadingsActivity.this,uploadedStatus);
					break;

				}

			}
			return cursor;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Cursor c) {
			// The adapter takes the device and mode before the cursor, so rows are bound with the
			// matching layout.
			if (c != null && c.getCount() > 0) {
				adapter.deviceType = selectedDevice;
				adapter.pedometerEnumVal = pedometerEnumVal;
				adapter.changeCursor(c);
				Utility.getListViewSize(listView);
			} else {
				// An empty cursor is closed here, as the adapter does not take it.
				if (c != null)
					c.close();
				adapter.changeCursor(null);
				// With no rows, the list shows the emptyElement view instead.
				listView.setEmptyView(findViewById(R.id.emptyElement));
			}

			rbtnSelectAll.setEnabled(true);
			// Every load ends with the selection cleared and select-all enabled again.
			changeSelectAllStatus();

		}
	}
}
