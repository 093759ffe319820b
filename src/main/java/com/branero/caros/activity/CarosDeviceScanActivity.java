/*
 * Builds a list of one entry per device type and, on every resume, reads the saved devices from
 * the database on a background thread, handing each to the BLE manager as a device to measure.
 * onCreate must create the adapter and initialize the manager before onResume's task touches them,
 * which the activity lifecycle guarantees. onStart asks the user to turn on GPS when it is off and
 * closes the screen if they refuse. The task refreshes the adapter after registering devices but
 * does not add the saved devices to it, so the list keeps only its three placeholder rows.
 */
package com.branero.caros.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.branero.caros.R;
import com.branero.caros.adapter.CarosBleDeviceAdapter;
import com.branero.caros.dao.DeviceDAO;
import com.branero.caros.entity.BleDevice;
import com.branero.caros.helper.TypeConversion;
import com.branero.caros.helper.Utility;
import com.calrovia.ble.LsBleManager;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.commom.DeviceType;

import java.util.ArrayList;

/**
 * Lists placeholder entries for the three supported device types and registers every stored device
 * with the CalroVia BLE manager each time the screen resumes.
 */
public class CarosDeviceScanActivity extends MenuActivity{
	
	private ListView listview;
	private CarosBleDeviceAdapter deviceListAdapter;
    private ArrayList<BleDevice> bleDevicesList;
    
    /**
     * Created and initialized in onCreate; the task started from onResume registers devices with
     * it, so it is ready before the first resume.
     */
    private LsBleManager mLsBleManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_caros_device_scan);
		setTitle("");
		listview = (ListView) findViewById(R.id.listviewCS);
		bleDevicesList = new ArrayList<BleDevice>();
		deviceListAdapter = new CarosBleDeviceAdapter(this,bleDevicesList);
		populateDevicesAdaptorWithDummyDevices();
		listview.setAdapter(deviceListAdapter);
		Utility.getListViewSize(listview);
		
		// Initialized with the application context, which outlives this activity.
		mLsBleManager=LsBleManager.newInstance();
	    mLsBleManager.initialize(getApplicationContext());
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Bluetooth LE scanning needs location from API level 23 (M) on, so the check runs there
		// and on every later level.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
    		LocationManager lm = (LocationManager) getSystemService( LOCATION_SERVICE );
    		// Only the GPS provider is checked, and onStart runs again on return from the settings
    		// screen, so the dialog shows again if GPS is still off.
    		if ( !lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
    			 AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			 // Not cancelable, so Back cannot dismiss it and the user must choose one of the
    			 // two buttons.
    			 builder.setMessage("GPS is disabled, please enable it to pair devices or get data from devices")
    			      .setCancelable(false)
    			      .setPositiveButton("Go To Settings", new DialogInterface.OnClickListener() {
    			           public void onClick(DialogInterface dialog, int id) {
    			                // The check repeats in onStart when the user comes back from the
    			                // location settings.
    			                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    			           }
    			       })
    			      .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    			           public void onClick(DialogInterface dialog, int id) {
    			                dialog.cancel();
    			                // Refusing closes this screen, since the message says pairing and
    			                // reading devices need GPS.
    			                finish();
    			           }
    			       });
    			 final AlertDialog alert = builder.create();
    	         alert.show();
    		}
    	}
		
		
	}
	
	@Override
    public void onResume() {
        super.onResume();
        // A new task runs on every resume, so addMeasureDevice is called again for each stored
        // device each time the screen returns.
        new AsyncAvailableDevices().execute();
    }
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // The Up/home button opens the dashboard page in the web screen instead of a parent
	        // activity.
	        case android.R.id.home:
	            Utility.startWebActivity(getString(R.string.dashboard), this);
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Utility.SHOULD_SHOW_LOGIN_DIALOG = true;
	}

	/**
	 * Passes its arguments to the BleDevice constructor in the same order.
	 */
	private BleDevice getBleDevice(String deviceName, String DeviceType, String broadcastID, int devUserNumber, String protocolType, String modelNumber, String macAddres) {
		BleDevice bleDevice = new BleDevice(deviceName, DeviceType, broadcastID, devUserNumber, protocolType, modelNumber, macAddres);
		return bleDevice;
	}
	
	/**
	 * Adds three rows that differ only in their type code (SPHYGMOMANOMETER, WEIGHT_SCALE,
	 * PEDOMETER); every other field is a fixed label and the user number is -1.
	 */
	private void populateDevicesAdaptorWithDummyDevices() {
		BleDevice dev = getBleDevice("DeviceName",  TypeConversion.getCodeOfDeviceType(DeviceType.SPHYGMOMANOMETER),  "BroadcastID" , -1,  "ProtocolType",  "ModelNumber",  "MacAddress");
		deviceListAdapter.add(dev);
		dev = getBleDevice("DeviceName",  TypeConversion.getCodeOfDeviceType(DeviceType.WEIGHT_SCALE),  "BroadcastID" , -1,  "ProtocolType",  "ModelNumber",  "MacAddress");
		deviceListAdapter.add(dev);
		dev = getBleDevice("DeviceName",  TypeConversion.getCodeOfDeviceType(DeviceType.PEDOMETER),  "BroadcastID" , -1,  "ProtocolType",  "ModelNumber",  "MacAddress");
		deviceListAdapter.add(dev);
		// One refresh after all three adds rather than after each.
		deviceListAdapter.notifyDataSetChanged();
	}
	

	/**
	 * The single View parameter matches the form Android needs for a layout onClick handler; the
	 * clicked view is passed on to the time dialog.
	 */
	public void ShowDateTimeDialog(View v){ 
		Utility.showTimeDialog(this, v);
	}
	
	/**
	 * doInBackground queries off the main thread; onPostExecute runs on the main thread, where it
	 * walks the cursor and registers each row.
	 */
	private class AsyncAvailableDevices extends AsyncTask<Void, Void, Cursor> {
        @Override
        protected Cursor doInBackground(Void... params) {
            return DeviceDAO.getAllDevices(CarosDeviceScanActivity.this);
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
        	// With a null cursor nothing is registered and the list is not refreshed.
        	if (cursor != null) {
	            // The cursor starts before its first row, so an empty result leaves the loop at
	            // once.
	            while (cursor.moveToNext()) {
	            	LsDeviceInfo device = getLSDeviceInfo(cursor);
	            	mLsBleManager.addMeasureDevice(device);
	            }
	            // Closed only after the last row is read, because getLSDeviceInfo reads the
	            // cursor's current row.
	            deviceListAdapter.notifyDataSetChanged();
	            cursor.close();
        	}
        }
    }
	
	
	/**
	 * Copies the cursor's current row into a new LsDeviceInfo by column name, so the cursor must
	 * already be positioned on a row; getColumnIndex returns -1 for a column the query lacks.
	 */
	private LsDeviceInfo getLSDeviceInfo(Cursor cursor) {
        LsDeviceInfo device = new LsDeviceInfo();
        device.setDeviceId(cursor.getString(cursor.getColumnIndex("device_id")));
        device.setDeviceSn(cursor.getString(cursor.getColumnIndex("device_sn")));
        device.setDeviceName(cursor.getString(cursor.getColumnIndex("device_name")));
        // The column name device_brocastID must match the table's spelling exactly.
        device.setBroadcastID(cursor.getString(cursor.getColumnIndex("device_brocastID")));
        device.setDeviceType(cursor.getString(cursor.getColumnIndex("caros_device_type")));
        device.setPassword(cursor.getString(cursor.getColumnIndex("device_password")));
        device.setModelNumber(cursor.getString(cursor.getColumnIndex("device_modelnumber")));
        device.setSoftwareVersion(cursor.getString(cursor.getColumnIndex("software_version")));
        device.setHardwareVersion(cursor.getString(cursor.getColumnIndex("hardware_version")));
        device.setFirmwareVersion(cursor.getString(cursor.getColumnIndex("firmware_version")));
        device.setManufactureName(cursor.getString(cursor.getColumnIndex("manufacture_name")));
        device.setSystemId(cursor.getString(cursor.getColumnIndex("device_systemID")));
        // The user number is the only column read as an int.
        device.setDeviceUserNumber(cursor.getInt(cursor.getColumnIndex("device_user_number")));
        device.setProtocolType(cursor.getString(cursor.getColumnIndex("protocol_type")));
        return device;
    }
}
