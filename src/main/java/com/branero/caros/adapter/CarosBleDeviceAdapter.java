/*
 * Fills one list row per BleDevice with an icon, a title, and last reading and upload times. It
 * picks them by matching the item's type code against the pedometer, weight scale and blood
 * pressure codes. The paired or unpaired icon comes from isDevicePaired, which rereads every
 * stored sensor type from DeviceDAO on each call. Tapping a row opens the reading screen for a
 * paired type and the pairing screen otherwise, and the type code travels as the
 * "DEVICE_SENSOR_TYPE" extra.
 */
package com.branero.caros.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.branero.caros.R;
import com.branero.caros.activity.PairProcessActivity;
import com.branero.caros.activity.ReadingProcessActivity;
import com.branero.caros.dao.DeviceDAO;
import com.branero.caros.entity.BleDevice;
import com.branero.caros.helper.TypeConversion;
import com.branero.caros.helper.Utility;
import com.calrovia.ble.commom.DeviceType;

import java.util.ArrayList;

public class CarosBleDeviceAdapter extends ArrayAdapter<BleDevice> {

	private Context context;
	private ArrayList<BleDevice> modelsArrayList;

	public CarosBleDeviceAdapter(Context context, ArrayList<BleDevice> modelsArrayList) {

		// The layout resource passed up is 0 because getView below inflates its own row layout;
		// the list reference is kept for lookups by position.
		super(context, 0, modelsArrayList);
		this.context = context;
		this.modelsArrayList = modelsArrayList;

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View row = convertView;
		// A recycled row is reused as it is, so every view it holds must be set again below.
		if (row == null){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.devicescan_list_item, parent, false);
		}

		TextView deviceTitle = (TextView) row.findViewById(R.id.firstLine);
		TextView deviceSubTitle = (TextView) row.findViewById(R.id.secondLine);
		TextView txtLastUploadDateTime = (TextView) row.findViewById(R.id.txtLastUpload);

		ImageView deviceIcon = (ImageView) row.findViewById(R.id.icon);

		// A type code matching none of the three branches leaves the icon and texts as the
		// recycled row or the layout last had them.
		String sensorCode = modelsArrayList.get(position).getDeviceType();

		if(sensorCode.equals(TypeConversion.getCodeOfDeviceType(DeviceType.PEDOMETER))) {
			if(isDevicePaired(sensorCode)) {
				deviceIcon.setBackground(getContext().getResources().getDrawable(R.drawable.at_paired));
			}else {
				deviceIcon.setBackground(getContext().getResources().getDrawable(R.drawable.at_unpaired_circle));
			}
			deviceTitle.setText(R.string.lable_activity_tracker);
			// Each branch passes its own device name string to the Utility date lookups, so the
			// reading and upload times shown belong to that device kind.
			deviceSubTitle.setText("Last Reading: " + Utility.getDateTimeOnSingleLines(Utility.getDeviceLastReadingDateTime(context, "Pedometer")));
			txtLastUploadDateTime.setText("Last Upload: " +  Utility.getDateTimeOnSingleLines(Utility.getDeviceLastUploadDateTime(context, "Pedometer")));
		} else if(sensorCode.equals(TypeConversion.getCodeOfDeviceType(DeviceType.WEIGHT_SCALE))) {
			if(isDevicePaired(sensorCode)) {
				deviceIcon.setBackground(getContext().getResources().getDrawable(R.drawable.ws_paired));
			}else {
				deviceIcon.setBackground(getContext().getResources().getDrawable(R.drawable.ws_unpaired_circle));
			}
			deviceTitle.setText(R.string.lable_body_scale);
			deviceSubTitle.setText("Last Reading: " + Utility.getDateTimeOnSingleLines(Utility.getDeviceLastReadingDateTime(context, "WeightScale")));
			txtLastUploadDateTime.setText("Last Upload: " +  Utility.getDateTimeOnSingleLines(Utility.getDeviceLastUploadDateTime(context, "WeightScale")));
		} else if(sensorCode.equals(TypeConversion.getCodeOfDeviceType(DeviceType.SPHYGMOMANOMETER))) {
			if(isDevicePaired(sensorCode)) {
				deviceIcon.setBackground(getContext().getResources().getDrawable(R.drawable.bp_paired));
			}else {
				deviceIcon.setBackground(getContext().getResources().getDrawable(R.drawable.bp_unpaired_circle));
			}
			deviceTitle.setText(R.string.lable_bp_monitor);
			deviceSubTitle.setText("Last Reading: " + Utility.getDateTimeOnSingleLines(Utility.getDeviceLastReadingDateTime(context, "Sphygmometer")));
			txtLastUploadDateTime.setText("Last Upload: " +  Utility.getDateTimeOnSingleLines(Utility.getDeviceLastUploadDateTime(context, "Sphygmometer")));
		}

		// A new listener replaces any left on a recycled row. It reads the item and rechecks
		// pairing at click time, so a device stored after the row was drawn opens the reading
		// screen.
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String sensorType = modelsArrayList.get(position).getDeviceType();
				if(isDevicePaired(sensorType)){
					Intent readingProcess = new Intent(context, ReadingProcessActivity.class);
					readingProcess.putExtra("DEVICE_SENSOR_TYPE", sensorType);
					readingProcess.putExtra("screen", 0);
					context.startActivity(readingProcess);
				}else{
					Intent pairProcess = new Intent(context, PairProcessActivity.class);
					pairProcess.putExtra("DEVICE_SENSOR_TYPE", sensorType);
					context.startActivity(pairProcess);
				}
			}
		});

		return row;
	}

	// A blood pressure monitor counts as paired only once it is stored twice
	private boolean isDevicePaired(String deviceSensorType) {
		// A null result from the DAO means nothing is stored, so the method returns false.
		String[] sensorTypes = DeviceDAO.getSensorTypesOfAllDevices(context);

		String sphigmo = TypeConversion.getCodeOfDeviceType(DeviceType.SPHYGMOMANOMETER);

		int bpCount = 0;

		if(sensorTypes != null) {
			// Example: with stored types [bp, pedometer, bp], a bp query returns true at the third
			// entry, when bpCount reaches 2. A single bp entry returns false, and any other type
			// returns true at its first match.
			for(int i = 0; i < sensorTypes.length; i++) {
				if(deviceSensorType.equals(sensorTypes[i])) {
					if(deviceSensorType.equals(sphigmo)){
						bpCount++;
						if(bpCount == 2){
							return true;
						}
					}else{
						return true;
					}
				}
			}
		}
		return false;
	}
}
