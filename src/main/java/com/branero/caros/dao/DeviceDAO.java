/*
 * Static helpers over the devices table of the shared SQLite database. Each call fetches the
 * single DatabaseHelper instance, opens a readable or writable handle, runs one insert, update,
 * select or delete, and returns a row id, count, flag, array or cursor. Lookups match either the
 * caros device type column or the user number column, so the caller picks the key by choosing the
 * method. getAllDevices hands an open cursor to its caller.
 */
package com.branero.caros.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.branero.caros.helper.DB.DevicesTable;
import com.branero.caros.helper.DatabaseHelper;

/** Provides an access layer for saving data into or reading data from the database. **/
public class DeviceDAO {

	/** Saves new device's information into the database. */
	public static long insert(Context context, ContentValues values) {

		// Returns the row id SQLite assigned, or -1 when the insert fails, as
		// SQLiteDatabase.insert does.
		SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();

		long newDeviceId = db.insert(DevicesTable.TABLE_NAME, null, values);

		return newDeviceId;
	}

	public static long updateBmpDevice(Context context, ContentValues values, int deviceId) {

		SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();

		// Matches on the _id primary key, so at most one row changes. The int id becomes a string
		// bind argument, e.g. 7 becomes "7".
		long updatedRows = db.update(DevicesTable.TABLE_NAME, values,
				DevicesTable._ID + " = ? ", new String[] { deviceId + "" });

		return updatedRows;
	}

	/**
	 * Determines if a device of the given type already exists in the database.
	 */
	
	public static boolean isDeviceExistsInDB(Context context, String deviceCarosID) {

		SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();

		// The argument is matched against the caros device type column, the same column
		// deleteDevice removes by; one or more matching rows gives true.
		String query = "SELECT " + DevicesTable._ID + " FROM " + DevicesTable.TABLE_NAME + " WHERE  "
				+ DevicesTable.COLUMN_CAROS_DEVICE_TYPE + " =  ? ";
		Cursor cursor = db.rawQuery(query, new String[] { deviceCarosID });

		if (cursor != null && cursor.getCount() > 0) {
			cursor.close();
			return true;
		}
		cursor.close();
		return false;
	}
  /**
	 * Determines if device already exists or not by matching its user number and
	 * returning the device's id from the database, or -1 if none is found.
	 */
	public static int isBmpDeviceExistsInDB(Context context, String deviceUserNumber) {

		SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();

		String query = "SELECT " + DevicesTable._ID + " FROM " + DevicesTable.TABLE_NAME + " WHERE  "
				+ DevicesTable.COLUMN_DEVICE_USER_NUMBER + " =  ? ";
		Cursor cursor = db.rawQuery(query, new String[] { deviceUserNumber });

		// Only the first matching row's id is returned, because the loop body closes the cursor
		// and returns on its first pass; a second device with the same user number is never
		// reached.
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				int id = cursor.getInt(cursor.getColumnIndex(DevicesTable._ID));
				cursor.close();
				return id;
			}
		}
		cursor.close();
		return -1;
	}

	public static Cursor getAllDevices(Context context) {

		SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();

		String query = "SELECT * FROM " + DevicesTable.TABLE_NAME;
		// The cursor is returned open and positioned before the first row, and the caller must
		// close it.
		Cursor cursor = db.rawQuery(query, null);

		return cursor;
	}

	public static int deleteDevice(Context context, String deviceType) {

		// Removes every row of that device type, not just one; the count is the number deleted, 0
		// when none matched.
		String selection = DevicesTable.COLUMN_CAROS_DEVICE_TYPE + " = ? ";

		int count = DatabaseHelper.getInstance(context).getWritableDatabase()
				.delete(DevicesTable.TABLE_NAME, selection, new String[] { deviceType });

		return count;
	}
	public static String[] getSensorTypesOfAllDevices(Context context) {

		SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();

		String query = "SELECT "+DevicesTable.COLUMN_CAROS_DEVICE_TYPE +" FROM " + DevicesTable.TABLE_NAME;
		Cursor cursor = db.rawQuery(query, null);
		String[] rows = null;

		if (cursor != null) {
			// The array is sized to the row count, so an empty table yields an empty array rather
			// than null; null is returned only if rawQuery gave no cursor.
			rows = new String[cursor.getCount()];

			if (cursor.moveToFirst()) {
				int count = cursor.getCount();
				for (int i = 0; i < count; i++) {
					rows[i] = cursor.getString(cursor
							.getColumnIndex(DevicesTable.COLUMN_CAROS_DEVICE_TYPE));
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return rows;
	}
	
}
