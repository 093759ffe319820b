package com.calrovia.ble.bean;

/**
 * What every reading carries: the id of the device that took it and its date,
 * "yyyy-MM-dd HH:mm:ss".
 */
abstract class Measurement {

    private final String deviceId;
    private final String date;

    Measurement(String deviceId, String date) {
        this.deviceId = deviceId;
        this.date = date;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDate() {
        return date;
    }
}
