package com.calrovia.ble.bean;

/**
 * A weight from a scale of protocol A2, in kg.
 */
public class WeightData_A2 extends Measurement {

    private final double weight;

    public WeightData_A2(String deviceId, String date, double weight) {
        super(deviceId, date);
        this.weight = weight;
    }

    public double getWeight() {
        return weight;
    }
}
