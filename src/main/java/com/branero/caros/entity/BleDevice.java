/*
 * Holds the seven values of one listed device, all set once by the constructor.
 */
package com.branero.caros.entity;

/**
 * One row of the device list.
 */
public class BleDevice {

	private String deviceName;
	private String deviceType;
	private String broadcastID;
	private int deviceUserNumber;
	private String protocolType;
	private String modelNumber;
	private String macAddress;

	/**
	 * Stores each argument as given, with no checks; of these fields, only the device type has a
	 * getter.
	 */
	public BleDevice(String deviceName, String deviceType, String broadcastID, int deviceUserNumber,
			String protocolType, String modelNumber, String macAddress) {
		this.deviceName = deviceName;
		this.deviceType = deviceType;
		this.broadcastID = broadcastID;
		this.deviceUserNumber = deviceUserNumber;
		this.protocolType = protocolType;
		this.modelNumber = modelNumber;
		this.macAddress = macAddress;
	}

	/**
	 * The sensor type code, see TypeConversion.
	 */
	public String getDeviceType() {
		return deviceType;
	}
}
