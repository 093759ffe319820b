/*
 * Holds the table and column name constants shared by the schema in DatabaseHelper and by the DAO
 * queries, with one nested class per table. Each nested class implements BaseColumns, which
 * supplies the _id name that every table uses as its primary key. The classes are final with
 * private constructors, so they only hold constants, and changing a constant's value changes both
 * the schema and every query built from it.
 */
package com.branero.caros.helper;

import android.provider.BaseColumns;

/**
 * Database classes hierarchy
 */
public final class DB {

	private DB() {}

	/**
	 * Devices table: one row per known device, looked up by caros_device_type or by
	 * device_user_number.
	 */
	public static final class DevicesTable implements BaseColumns {
		public static final String TABLE_NAME = "tbl_devices";
		public static final String COLUMN_DEVICE_NAME = "device_name";
		public static final String COLUMN_DEVICE_USER_NUMBER = "device_user_number";
		public static final String COLUMN_MAX_USER_QTY = "max_User_quantity";
		public static final String COLUMN_PROTOCOL_TYPE = "protocol_type";
		public static final String COLUMN_CAROS_DEVICE_TYPE = "caros_device_type";
		public static final String COLUMN_DEVICE_ID = "device_id";
		public static final String COLUMN_DEVICE_SN = "device_sn";
		public static final String COLUMN_DEVICE_PAIRING_STATUS = "device_pairflags";
		public static final String COLUMN_DEVICE_MODELNUMBER = "device_modelnumber";
		public static final String COLUMN_DEVICE_PASSWORD = "device_password";
		public static final String COLUMN_DEVICE_BROCASTID = "device_brocastID";
		public static final String COLUMN_DEVICE_SOFTWARE_VERSION = "software_version";
		public static final String COLUMN_DEVICE_HARDWARE_VERSION = "hardware_version";
		public static final String COLUMN_DEVICE_FIRMWARE_VERSION = "firmware_version";
		public static final String COLUMN_DEVICE_MANUFACTURENAME = "manufacture_name";
		public static final String COLUMN_DEVICE_SYSTEMID = "device_systemID";

		private DevicesTable() {}

	}

	/**
	 * Readings table: one row per measurement, with up to three value and unit pairs plus the sync
	 * state.
	 */
	public static final class ReadingsTable implements BaseColumns {

		public static final String TABLE_NAME = "tbl_readings";

		public static final String COLUMN_DEVICE_TYPE = "device_type";
		public static final String COLUMN_DEVICE_ID = "device_id";
		public static final String COLUMN_DEVICE_SN = "device_serial_number";
		public static final String COLUMN_DEVICE_MODEL = "device_model_number";
		// Stored with both the date and the time part
		public static final String COLUMN_READING_DATE = "reading_date";
		public static final String COLUMN_DEVICE_ADDRESS = "device_address";
		public static final String COLUMN_FIELD_SYNC_DATE = "sync_date";

		public static final String COLUMN_FIELD_1_VALUE = "field_1_value";
		public static final String COLUMN_FIELD_1_UNIT = "field_1_unit";
		public static final String COLUMN_FIELD_2_VALUE = "field_2_value";
		public static final String COLUMN_FIELD_2_UNIT = "field_2_unit";
		public static final String COLUMN_FIELD_3_VALUE = "field_3_value";
		public static final String COLUMN_FIELD_3_UNIT = "field_3_unit";

		public static final String COLUMN_DATE_CREATED = "date_created";
		/**
		 * Holds 0 while a reading waits for upload and 1 once it is synced, as written by
		 * DeviceReadingDAO.
		 */
		public static final String COLUMN_IS_SYNCED = "is_sync";
		public static final String COLUMN_IS_MANUAL = "is_manual";

		private ReadingsTable() {}

	}

	/**
	 * Sleep table: sleep segments whose durations are summed per day and sleep type for upload.
	 */
	public static final class SleepTable implements BaseColumns {
		public static final String TABLE_NAME = "tbl_sleep";

		/**
		 * Declared UNIQUE in the schema, so two sleep rows with the same timestamp cannot both be
		 * stored.
		 */
		public static final String COLUMN_READING_DATE = "reading_date";
		public static final String COLUMN_GRAPHP_READING_DATE = "graph_reading_date";
		public static final String COLUMN_IS_SYNCED = "is_sync";
		public static final String COLUMN_SLEEP_TYPE = "sleep_type";
		public static final String COLUMN_SLEEP_DURATION = "sleep_duration";
		public static final String COLUMN_SLEEP_STATUS = "sleep_status";
		public static final String COLUMN_INTENSITY_LEVEL = "intensity_level";

		private SleepTable() {}

	}
}
