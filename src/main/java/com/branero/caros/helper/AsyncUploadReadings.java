/*
 * Background task that uploads pending readings and then pending sleep rows to the web app, with
 * an optional progress dialog, and reports the outcome. onPreExecute and onPostExecute run on the
 * UI thread around doInBackground. The context is cast to Activity when the dialog is requested
 * and when the failure alert is considered. Each upload pass walks a cursor of pending rows, sends
 * each row through Utility.sendHttpRequest, adds up the success counts and turns the totals into a
 * message with Utility.getResponseMessage. If both passes return an empty message, a failure alert
 * is shown.
 */
package com.branero.caros.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.branero.caros.R;
import com.branero.caros.dao.DeviceReadingDAO;

import java.io.BufferedReader;
import java.io.IOException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Reads pending Devices readings from local database and sends them to web
 **/
public class AsyncUploadReadings extends AsyncTask<String, Void, String> {

	/**
	 * Used for database access on the background thread and, cast to Activity, for dialogs on the
	 * UI thread.
	 */
	private Context context;
	private boolean showDialog;
	private ProgressDialog barProgressDialog;

	public AsyncUploadReadings(Context context, boolean showProgressBar) {
		this.context = context;
		showDialog = showProgressBar;

	}

	@Override
	protected void onPreExecute() {
		// Things to be done before execution of long running operation. For
		// example showing ProgessDialog
		super.onPreExecute();
		// The dialog is skipped if the activity is already finishing, which leaves
		// barProgressDialog null; onPostExecute checks for that before dismissing.
		if (showDialog)
			if (!((Activity) context).isFinishing())
				barProgressDialog = ProgressDialog.show(context, "Syncing Data", "Syncing reading(s) to web...");

	}

	@Override
	protected String doInBackground(String... sUrl) {

		 // The first pass sends the pending readings, the second the pending sleep rows; the
		 // readings' message is returned, or the sleep rows' when the readings gave none (none
		 // was pending, or their upload failed).
		 String message = httpsUploadReadingsRequest(context, false);
		 String sleepMessage = httpsUploadReadingsRequest(context, true);
		 
		 return message.isEmpty() ? sleepMessage : message;
	}

	@Override
	protected void onPostExecute(String result) {
		if (showDialog && barProgressDialog != null)
			barProgressDialog.dismiss();

		// Any non-empty message is shown as a toast, including partial-success messages. Only an
		// empty one, meaning neither pass produced a message, shows the failure dialog.
		if (!result.isEmpty()) {
			Utility.showToast(context, result);

		} else {
			if (!((Activity) context).isFinishing())
				// For failed message
				Utility.showAlertDialogBox("Uploading Failed", context.getString(R.string.failure_reasons), true, "Ok",
						null, false, null, null, false, null, null, this.context, 12);
		}
	}

	/**
	 * Posts each pending reading to the InsertNewReadingFromAndroid endpoint, counts response
	 * lines that contain "success", marks those readings as synced and builds the summary message.
	 * An IOException yields an empty message.
	 */
	private String sendReadings(Context ctx) {

		BufferedReader in = null;
		DefaultHttpClient client = new DefaultHttpClient();

		Cursor cursor = DeviceReadingDAO.getAllPendingReadingsCursor(ctx);
		boolean isRecordExists = false;

		if (cursor != null && cursor.getCount() > 0)
			isRecordExists = true;

		if (isRecordExists) {
			// allow request to happen
			HttpPost httpPost = new HttpPost(ctx.getResources().getString(R.string.caros_webapp_url)
					+ "r=Schedule/InsertNewReadingFromAndroid");

			httpPost = Utility.setHeadersInPostRequest(httpPost, ctx);

			try {
				int count = cursor.getCount();
				int successResponseCount = 0;
				String deviceReading = "";
				String responseMessage = "";
				int errorDate = 0;

				cursor.moveToFirst();

				for (int i = 0; i < count; i++) {
					in = Utility.getBufferedReader(cursor, httpPost, client, false);

					deviceReading = cursor.getString(cursor.getColumnIndex(DB.ReadingsTable.COLUMN_DEVICE_TYPE));
					String response;
					while ((response = in.readLine()) != null) {
						String Responseresult = response.trim().toLowerCase();
						if (Responseresult.contains("success")) {
							successResponseCount += 1;

							DeviceReadingDAO.updateReadings(ctx, cursor.getString(cursor.getColumnIndex(DB.ReadingsTable._ID)));

							if (Responseresult.equals("1"))
								errorDate += 1;
						}

					}

					cursor.moveToNext();

				}

				responseMessage = Utility.getResponseMessage(successResponseCount, count, errorDate, deviceReading, ctx);

				return responseMessage;

			} catch (IOException e) {
				return "";
			}

		}

		return "";
	}

	private String httpsUploadReadingsRequest(Context ctx, boolean isSleepReading) {

		boolean isRecordExists = false;

		// Sleep rows arrive grouped per day and sleep type, so each sleep iteration covers one
		// group rather than one stored row.
		Cursor cursor = isSleepReading ? DeviceReadingDAO.getSleepReadingsCursor(ctx, "Pending")
				: DeviceReadingDAO.getAllPendingReadingsCursor(ctx);

		if (cursor != null && cursor.getCount() > 0)
			isRecordExists = true;

		if (isRecordExists) 
		{
			int count = cursor.getCount();
			int successResponseCount = 0;
			int errorDate = 0;
			String deviceType = "";

			cursor.moveToFirst();

			for (int i = 0; i < count; i++) 
				{

				// For sleep rows deviceType is null. After the loop, only the last row's device
				// type reaches getResponseMessage.
				deviceType = isSleepReading ? null
						: cursor.getString(cursor.getColumnIndex(DB.ReadingsTable.COLUMN_DEVICE_TYPE));

				// sendHttpRequest gets the running totals and returns them updated as [successes,
				// errorDate].
				int[] counters = Utility.sendHttpRequest(cursor, successResponseCount, errorDate, ctx,
						isSleepReading);
				successResponseCount = counters[0];
				errorDate = counters[1];
				cursor.moveToNext();

			}
			cursor.close();
			
			// The message is built from the totals over all count rows: successes, the row count,
			// errorDate and the device type.
			String responseMessage = Utility.getResponseMessage(successResponseCount, count, errorDate, deviceType, ctx);

			return responseMessage;

		}
		// Reached when nothing is pending. The empty string lets doInBackground fall back to the
		// other pass's message.
		if (cursor != null)
			cursor.close();
		
		return "";

	}

}
