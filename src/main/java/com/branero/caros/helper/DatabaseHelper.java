/*
 * Creates and versions the SQLite file that every DAO uses, and exposes it through one
 * process-wide instance. getInstance builds the helper lazily from the application context under a
 * class lock. SQLiteOpenHelper calls onCreate the first time the database file is opened, and
 * onUpgrade when DATABASE_VERSION is higher than the stored version. The upgrade path drops all
 * tables and recreates them, so every stored device, reading and sleep row is lost on a version
 * bump.
 */
package com.branero.caros.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.branero.caros.helper.DB.DevicesTable;
import com.branero.caros.helper.DB.ReadingsTable;
import com.branero.caros.helper.DB.SleepTable;

/**
 * Database Helper class for database creation and upgrade
 **/
public class DatabaseHelper extends SQLiteOpenHelper {
	
    /**
     * The file name in the app's database directory; changing it starts a fresh, empty database.
     */
    private static final String DATABASE_NAME = "caros.db";
    /**
     * Raising this triggers onUpgrade on the next open, which wipes all data.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Guarded by the synchronized getInstance, so concurrent first calls still create only one
     * helper.
     */
    private static DatabaseHelper sInstance;
 

    
    private DatabaseHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    /**
     * Later calls ignore their context argument and return the first instance.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
 
        // Use the application context, which will ensure that you 
        // don't accidentally leak an Activity's context.
        if (sInstance == null) {
            sInstance = new DatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
    	
    	// Device ids autoincrement, so a deleted device's id is never reused. The user number
    	// column has integer affinity, so text values bound by the DAO lookups are converted to
    	// numbers before comparing.
    	db.execSQL("create table "+ DevicesTable.TABLE_NAME+ 
       		 " (" + DevicesTable._ID + " integer primary key autoincrement, "
       		 	+ DevicesTable.COLUMN_DEVICE_NAME + " text , "
                           +DevicesTable.COLUMN_DEVICE_USER_NUMBER + " integer , "
                           + DevicesTable.COLUMN_MAX_USER_QTY   + " integer, "
       		  		   +DevicesTable.COLUMN_PROTOCOL_TYPE+" text, "
                           +DevicesTable.COLUMN_CAROS_DEVICE_TYPE+" text, "
                           +DevicesTable.COLUMN_DEVICE_ID+" text , "
                           +DevicesTable.COLUMN_DEVICE_SN + " text , "
                           +DevicesTable.COLUMN_DEVICE_PAIRING_STATUS + " integer , "
       		  		   +DevicesTable.COLUMN_DEVICE_MODELNUMBER + " text , "
                           +DevicesTable.COLUMN_DEVICE_PASSWORD +" text , "
                           +DevicesTable.COLUMN_DEVICE_BROCASTID+" text , "
                           +DevicesTable.COLUMN_DEVICE_SOFTWARE_VERSION+" text , "
                           +DevicesTable.COLUMN_DEVICE_HARDWARE_VERSION+" text , "
       		  		   +DevicesTable.COLUMN_DEVICE_FIRMWARE_VERSION+" text , "
                           +DevicesTable.COLUMN_DEVICE_MANUFACTURENAME + " text , "
                           +DevicesTable.COLUMN_DEVICE_SYSTEMID + " text" + ");");
    	
    	// Reading ids are a plain integer primary key, so SQLite may reuse the largest id after
    	// that row is deleted. date_created fills itself with the current UTC timestamp on insert.
    	db.execSQL("create table "+ ReadingsTable.TABLE_NAME+ 
             		"("
                             + ReadingsTable._ID   +" integer primary key, "
                             + ReadingsTable.COLUMN_DEVICE_ID+" TEXT, "
                             + ReadingsTable.COLUMN_DEVICE_TYPE+" TEXT, "
                             + ReadingsTable.COLUMN_DEVICE_SN+" TEXT, "
                             + ReadingsTable.COLUMN_DEVICE_MODEL+" TEXT, "
                             + ReadingsTable.COLUMN_DEVICE_ADDRESS +" TEXT, "
                             + ReadingsTable.COLUMN_READING_DATE +" TEXT, "
                             + ReadingsTable.COLUMN_DATE_CREATED+" DATETIME DEFAULT CURRENT_TIMESTAMP, "
                             + ReadingsTable.COLUMN_IS_SYNCED+" BOOLEAN, "
                             + ReadingsTable.COLUMN_FIELD_SYNC_DATE+" DATETIME, "
       		  			+ ReadingsTable.COLUMN_IS_MANUAL+" BOOLEAN, "
                             + ReadingsTable.COLUMN_FIELD_1_VALUE+" DOUBLE, "
                             + ReadingsTable.COLUMN_FIELD_1_UNIT+" TEXT, " 
                             + ReadingsTable.COLUMN_FIELD_2_VALUE+" DOUBLE, "
                             + ReadingsTable.COLUMN_FIELD_2_UNIT+" TEXT, "
       		  			+ ReadingsTable.COLUMN_FIELD_3_VALUE+" DOUBLE, "
       		 			+ ReadingsTable.COLUMN_FIELD_3_UNIT+" TEXT"
                             + "  );"
                     		);
         // Supports the device_type filters and the GROUP BY used by the readings DAO.
         db.execSQL("CREATE INDEX deviceTypeIndex ON "+ReadingsTable.TABLE_NAME+" ("+ReadingsTable.COLUMN_DEVICE_TYPE+");");
         
    // reading_date is UNIQUE, so inserting a second sleep row with the same timestamp is rejected
    // and SQLiteDatabase.insert returns -1.
    db.execSQL("create table "+ SleepTable.TABLE_NAME +
            "("
                    + SleepTable._ID   +" integer primary key autoincrement, "
                    + SleepTable.COLUMN_READING_DATE + " TEXT UNIQUE, "
                    + SleepTable.COLUMN_IS_SYNCED + " BOOLEAN, "
                    + SleepTable.COLUMN_SLEEP_TYPE + " TEXT DEFAULT '', "
                    + SleepTable.COLUMN_SLEEP_DURATION + " TEXT  DEFAULT '', "
                    + SleepTable.COLUMN_SLEEP_STATUS + " integer, "
                    + SleepTable.COLUMN_INTENSITY_LEVEL + " integer  " + ");"

    			);

    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
         // The tables and the index are dropped before onCreate rebuilds them. Without the drops,
         // the create statements would fail because the tables already exist.
         db.execSQL("DROP TABLE IF EXISTS "+ DevicesTable.TABLE_NAME);
    	 db.execSQL("DROP TABLE IF EXISTS "+ReadingsTable.TABLE_NAME);
    	 db.execSQL("DROP INDEX IF EXISTS deviceTypeIndex");

          db.execSQL("DROP TABLE IF EXISTS "+ SleepTable.TABLE_NAME);

    	 onCreate(db);
    }
    
}
