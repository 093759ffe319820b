package com.branero.caros.helper;

import com.calrovia.ble.commom.DeviceType;

/**
 * Sensor type codes of the three devices: what the device list passes as DEVICE_SENSOR_TYPE, what
 * tbl_devices keeps as caros_device_type and what LsDeviceInfo.getDeviceType() holds.
 */
public class TypeConversion {

	public static final String LF_SENSOR_TYPE_SPHYGMOMANOMETER = DeviceType.SPHYGMOMANOMETER.getCode();

	public static final String LF_SENSOR_TYPE_WEIGHT_SCALE = DeviceType.WEIGHT_SCALE.getCode();

	public static final String LF_SENSOR_TYPE_PEDOMETER = DeviceType.PEDOMETER.getCode();

	public static String getCodeOfDeviceType(DeviceType deviceType) {
		return deviceType.getCode();
	}
}
