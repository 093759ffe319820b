/*
 * Reads and writes device readings and sleep rows in the shared database, tracking upload state
 * with an is_sync flag of 0 (pending) or 1 (uploaded). insertReading rewrites the reading date in
 * ISO 8601 and marks both the reading and any sleep row as pending; for pedometers it merges the
 * new values into that day's existing reading. The upload task reads pending rows through the
 * cursor methods here and then flips them to synced with updateReadings and updateSleepReadings.
 * Methods that return a cursor leave it open for the caller to close, and
 * deleteReadingsAutmatically removes only rows that are already synced.
 */
package com.branero.caros.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.branero.caros.helper.DB.ReadingsTable;
import com.branero.caros.helper.DB.SleepTable;
import com.branero.caros.helper.DatabaseHelper;
import com.branero.caros.helper.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Provides an access layer for saving data into or reading data from the database. **/
public class DeviceReadingDAO {

	/**
	 * Shared projection for the readings queries below. The unit, device id, serial, model,
	 * address and sync date columns are not fetched.
	 */
	private static String columnsToExtract = "_id, is_sync, device_type, reading_date, is_manual, date_created, field_1_value, field_2_value, field_3_value";

	/**
	 * Saves a single device's reading into the local database.
	 */
	public static long insertReading(Context context, ContentValues values, ContentValues sleepValues) {

		SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();

		// Dates are stored in ISO 8601 form. The DESC ordering and the <= expiry filter below
		// compare this column as text, so every row must use this one format.
		Date date1 = Utility.stringToDate(values.getAsString(ReadingsTable.COLUMN_READING_DATE));
		values.put(ReadingsTable.COLUMN_READING_DATE, Utility.formatDateInISO8601Format(date1));

		// Every insert or merge resets the row to pending, so an updated pedometer reading is
		// uploaded again.
		values.put(ReadingsTable.COLUMN_IS_SYNCED, "0");
		if (sleepValues != null) {
			sleepValues.put(SleepTable.COLUMN_IS_SYNCED, "0");
			// The sleep row gets the same normalised date as its reading. The sleep table's
			// reading_date is UNIQUE, so a second sleep row with an identical timestamp fails to
			// insert.
			sleepValues.put(ReadingsTable.COLUMN_READING_DATE, Utility.formatDateInISO8601Format(date1));
		}

		// A pedometer keeps a single reading per day: update the existing one if present
		if (values.getAsString(ReadingsTable.COLUMN_DEVICE_TYPE).equals("Pedometer")) {
			// Only the year-month-day part of the reading is kept, e.g. a reading at 14:20 drops
			// its time. It is matched as a substring of the stored date, so any pedometer row from
			// the same calendar day qualifies.
			SimpleDateFormat df6 = new SimpleDateFormat("yyyy-MM-dd");
			String dateNoTimePedometer = df6.format(date1);
			String query = ReadingsTable.COLUMN_DEVICE_TYPE + " = ? AND " + ReadingsTable.COLUMN_READING_DATE
					+ " LIKE '%" + dateNoTimePedometer + "%'";
			Cursor cursor = db.query(ReadingsTable.TABLE_NAME, null, query,
					new String[] { values.getAsString(ReadingsTable.COLUMN_DEVICE_TYPE) }, null, null, null);

			if (cursor.getCount() > 0) {

				// The loop body runs once. It updates the first matching row in place, stores the
				// sleep row if there is one, records the reading's own date and time as the last
				// reading, and returns that row's id instead of inserting.
				while (cursor.moveToFirst()) {
					// The id is read as a string and parsed, then widened to long to match the
					// method's return type.
					long id = Integer.parseInt(cursor.getString(cursor.getColumnIndex(ReadingsTable._ID)));
					db.update(ReadingsTable.TABLE_NAME, values, ReadingsTable._ID + " = ? ",
							new String[] { cursor.getString(cursor.getColumnIndex(ReadingsTable._ID)) });
					if (sleepValues != null) {
						db.insert(SleepTable.TABLE_NAME, null, sleepValues);
					}

					Utility.storeLastReadingDateTime(context,
							Utility.formatDateOnly(date1) + "\n" + Utility.formatTimeOnly(date1),
							values.getAsString(ReadingsTable.COLUMN_DEVICE_TYPE));
					cursor.close();
					return id;
				}

			}
			cursor.close();

		}

		// Non-pedometer readings, and pedometer readings with no row yet for that day, get a new
		// row. The sleep row is inserted whether or not this insert succeeds.
		Long rowId = db.insert(ReadingsTable.TABLE_NAME, null, values);

		if (sleepValues != null) {
			db.insert(SleepTable.TABLE_NAME, null, sleepValues);

		}
		// Unlike the merge path, the last-reading time stored here is the current clock time, not
		// the reading's date. It is saved only when the insert returned a real row id.
		Date date = new Date();
		if (rowId != -1) {

			Utility.storeLastReadingDateTime(context,
					Utility.formatDateOnly(date) + "\n" + Utility.formatTimeOnly(date),
					values.getAsString(ReadingsTable.COLUMN_DEVICE_TYPE));

		}

		return rowId;
	}

	/**
	 * Loads specified device's readings from the local database.
	 */
	public static Cursor getAllReadingsCursor(Context context, String deviceType, String readingType,
			String readingSyncStatus) {

		// Any readingType other than "manual" selects automatic readings, and any status other
		// than "pending" selects synced ones. Case and surrounding spaces are ignored in both.
		String is_manual = readingType.toLowerCase().trim().equals("manual") ? "1" : "0";
		String is_sync = readingSyncStatus.toLowerCase().trim().equals("pending") ? "0" : "1";

		SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();

		String query = "SELECT " + columnsToExtract + " FROM " + ReadingsTable.TABLE_NAME + " WHERE  "
				+ ReadingsTable.COLUMN_DEVICE_TYPE + " =  ? AND  " + ReadingsTable.COLUMN_IS_MANUAL + " =  ?  AND "
				+ ReadingsTable.COLUMN_IS_SYNCED + " =  ? ORDER BY " + ReadingsTable.COLUMN_READING_DATE + " DESC ";
		Cursor cursor = db.rawQuery(query, new String[] { deviceType, is_manual, is_sync });

		return cursor;
	}

	public static Cursor getSleepReadingsCursor(Context context, String readingSyncStatus) {

		String is_sync = readingSyncStatus.toLowerCase().trim().equals("pending") ? "0" : "1";

		SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();

		// Produces one result row per calendar day and sleep type. SUM adds the durations of that
		// group's rows into total_time, while the other selected columns come from an arbitrary
		// row of the group, as SQLite allows.
		String query = "SELECT *, SUM(" + SleepTable.COLUMN_SLEEP_DURATION + ") as total_time " + " FROM "
				+ SleepTable.TABLE_NAME + " WHERE  " + SleepTable.COLUMN_IS_SYNCED + " =  ? GROUP BY date("
				+ SleepTable.COLUMN_READING_DATE + "), " + SleepTable.COLUMN_SLEEP_TYPE + " ORDER BY "
				+ SleepTable.COLUMN_READING_DATE + " DESC ";

		Cursor cursor = db.rawQuery(query, new String[] { is_sync });

		return cursor;
	}

	public static Cursor getPendingSleepReadingsCursor(Context context, String readingDate, String status) {
		SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();

		String query = "SELECT * FROM " + SleepTable.TABLE_NAME + " WHERE  " + SleepTable.COLUMN_IS_SYNCED
				+ " =  ? AND " + SleepTable.COLUMN_READING_DATE + " LIKE ? AND " + SleepTable.COLUMN_SLEEP_TYPE + " = ?";

		// The date is matched as a prefix, so a day string in yyyy-MM-dd form selects every
		// pending row of that day with the given sleep type.
		Cursor cursor = db.rawQuery(query, new String[] { "0", readingDate + "%", status });

		return cursor;

	}

	/**
	 * Returns the pending sleep rows ungrouped, one cursor row per stored segment.
	 */
	public static Cursor getPendingSleepReadingsCursor(Context context) {
		SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();

		String query = "SELECT * FROM " + SleepTable.TABLE_NAME + " WHERE  " + SleepTable.COLUMN_IS_SYNCED + " =  ? ";
		Cursor cursor = db.rawQuery(query, new String[] { "0" });

		return cursor;

	}

	/**
	 * Loads all reading types of all devices readings from the local database.
	 */
	public static Cursor getAllPendingReadingsCursor(Context context) {

		SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();

		String query = "SELECT " + columnsToExtract + " FROM " + ReadingsTable.TABLE_NAME + " WHERE  "
				+ ReadingsTable.COLUMN_IS_SYNCED + " =  ? ORDER BY " + ReadingsTable.COLUMN_READING_DATE + " DESC ";
		Cursor cursor = db.rawQuery(query, new String[] { "0" });

		return cursor;
	}

	public static Object[] getAllPendingReadingsCount(Context context) {

		// Returns a two-element array. Index 0 holds the pending sleep row count as an Integer,
		// and index 1 holds an open cursor of per-device-type pending counts, which the caller
		// must close.
		Object[] countArray = new Object[2];
		SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();

		String query = "SELECT COUNT(*)  FROM " + SleepTable.TABLE_NAME + " WHERE  " + SleepTable.COLUMN_IS_SYNCED
				+ " =  ? ";
		Cursor cursor = db.rawQuery(query, new String[] { "0" });
		Integer sleepCount =0;
		// COUNT(*) without GROUP BY yields exactly one row, so the loop reads the count once.
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				sleepCount = cursor.getInt(0);
			}
		}
		cursor.close();
		
		// Each result row pairs a pending count with a device type, ordered by device type.
		String query1 = "SELECT COUNT(*), "+ReadingsTable.COLUMN_DEVICE_TYPE+" FROM " + ReadingsTable.TABLE_NAME + " WHERE  "
				+ ReadingsTable.COLUMN_IS_SYNCED + " =  ? GROUP BY "+ ReadingsTable.COLUMN_DEVICE_TYPE+" ORDER BY "+ ReadingsTable.COLUMN_DEVICE_TYPE +" ASC, "+ ReadingsTable.COLUMN_READING_DATE +" DESC ";

		Cursor cursor1 = db.rawQuery(query1, new String[] { "0" });
		
		
		countArray[0]= sleepCount ;
		countArray[1] = cursor1;
		
		return countArray;

	}

	/**
	 * Loads single device's reading information from the local database.
	 */
	public static Cursor getSingleReading(Context context, String readingID) {

		SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();

		String query = "SELECT " + columnsToExtract + " FROM " + ReadingsTable.TABLE_NAME + " WHERE  "
				+ ReadingsTable._ID + " =  ? ";
		Cursor cursor = db.rawQuery(query, new String[] { readingID });

		return cursor;
	}

	/**
	 * Deletes selected device's readings from the local database.
	 */
	public static int deleteReadings(Context context, Integer[] selectedIdsList, String TABLE_NAME,
			String columnToCompare) {

		// Builds a comma-separated list, e.g. {3, 8, 12} becomes "3, 8, 12", and places it inside
		// IN (...). The caller chooses which table and column the ids are compared against.
		String selectedIds = "";

		for (int i = 0; i < selectedIdsList.length; i++) {

			if (i + 1 == selectedIdsList.length) {

				selectedIds += selectedIdsList[i];
			} else {
				selectedIds += selectedIdsList[i] + ", ";
			}

		}

		String selection = columnToCompare + " IN (" + selectedIds + ")";

		int count = DatabaseHelper.getInstance(context).getWritableDatabase().delete(TABLE_NAME, selection, null);

		return count;
	}

	/**
	 * Deletes Expired device's readings from the local database.
	 */
	public static int deleteReadingsAutmatically(Context context, String expiredDate) {

		// Only synced rows dated at or before expiredDate are removed. The comparison is textual,
		// so expiredDate must use the same ISO 8601 format as the stored dates.
		String selection = ReadingsTable.COLUMN_READING_DATE + " <= ? AND " + ReadingsTable.COLUMN_IS_SYNCED + " =  ?";

		int count = DatabaseHelper.getInstance(context).getWritableDatabase()
				.delete(ReadingsTable.TABLE_NAME, selection, new String[] { expiredDate, "1" });

		return count;
	}

	/**
	 * Updates device's reading after it has been uploaded to web successfully.
	 **/
	public static void updateReadings(Context context, String readingID) {
		// Marks one reading as synced and stamps its sync date with the current time in ISO 8601.
		ContentValues readingsUploadingSuccessful = new ContentValues();

		readingsUploadingSuccessful.put(ReadingsTable.COLUMN_IS_SYNCED, "1");
		readingsUploadingSuccessful.put(ReadingsTable.COLUMN_FIELD_SYNC_DATE,
				Utility.formatDateInISO8601Format(new Date()));
		DatabaseHelper.getInstance(context).getWritableDatabase().update(ReadingsTable.TABLE_NAME,
				readingsUploadingSuccessful, ReadingsTable._ID + " = ?", new String[] { readingID });
	}

	public static void updateSleepReadings(Context context, String readingID) {
		ContentValues readingsUploadingSuccessful = new ContentValues();
		readingsUploadingSuccessful.put(SleepTable.COLUMN_IS_SYNCED, "1");
		// The where clause uses the readings table's _id name, which is the same BaseColumns _id
		// column that the sleep table has.
		DatabaseHelper.getInstance(context).getWritableDatabase().update(SleepTable.TABLE_NAME,
				readingsUploadingSuccessful, ReadingsTable._ID + " = ?", new String[] { readingID });

	}

	public static void updateSleepReadings(Context context, String readingDate, String status) {
		ContentValues readingsUploadingSuccessful = new ContentValues();
		readingsUploadingSuccessful.put(SleepTable.COLUMN_IS_SYNCED, "1");
		// Marks every sleep row with that day prefix and sleep type as synced, the same rows the
		// three-argument getPendingSleepReadingsCursor selects.
		String selection = SleepTable.COLUMN_READING_DATE + " LIKE ? AND " + SleepTable.COLUMN_SLEEP_TYPE + " = ?";
		DatabaseHelper.getInstance(context).getWritableDatabase().update(SleepTable.TABLE_NAME,
				readingsUploadingSuccessful, selection, new String[] { readingDate + "%", status });

	}

	public static int deleteSleepReadings(Context context, String readingDate, String status) {
		// Deletes by the same day-prefix and sleep type match, whatever the sync state, and
		// returns the number of rows removed.
		String selection = SleepTable.COLUMN_READING_DATE + " LIKE ? AND " + SleepTable.COLUMN_SLEEP_TYPE + " = ?";
		int count = DatabaseHelper.getInstance(context).getWritableDatabase()
				.delete(SleepTable.TABLE_NAME, selection, new String[] { readingDate + "%", status });
		return count;
	}

}
