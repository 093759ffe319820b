/*
 * Immutable reading built by PacketParser.parseBloodPressure, which converts kPa values to mmHg
 * and uses 0 as the pulse rate when the packet has no pulse. The device id and date go to
 * Measurement.
 */
package com.calrovia.ble.bean;

/**
 * Systolic and diastolic pressure in mmHg, pulse rate in beats per minute.
 */
public class BloodPressureData extends Measurement {

    private final double systolic;
    private final double diastolic;
    private final double pulseRate;

    public BloodPressureData(String deviceId, String date, double systolic, double diastolic,
                             double pulseRate) {
        super(deviceId, date);
        this.systolic = systolic;
        this.diastolic = diastolic;
        this.pulseRate = pulseRate;
    }

    public double getSystolic() {
        return systolic;
    }

    public double getDiastolic() {
        return diastolic;
    }

    public double getPulseRate() {
        return pulseRate;
    }
}
