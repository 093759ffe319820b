/*
 * Immutable reading built by its constructor, which passes the device id and date to Measurement.
 * PacketParser.parsePedometer takes every value from fixed offsets of one activity packet,
 * including the date from its leading time stamp.
 */
package com.calrovia.ble.bean;

/**
 * An activity tracker's packet: steps, distance in metres, calories, and its sleep status
 * (0 awake, 1 sleep starts, 2 asleep, 3 sleep ends) with the intensity level 0-5.
 */
public class PedometerData extends Measurement {

    /**
     * Walk and run steps are separate uint16 values, each 0 to 65535. A total is the sum of the
     * two.
     */
    private final int walkSteps;
    private final int runSteps;
    /**
     * Read as a uint16 in metres and then widened to double.
     */
    private final double distance;
    private final double calories;
    /**
     * sleepStatus and intensityLevel are unsigned bytes, 0 to 255, kept as sent.
     */
    private final int sleepStatus;
    private final int intensityLevel;

    public PedometerData(String deviceId, String date, int walkSteps, int runSteps, double distance,
                         double calories, int sleepStatus, int intensityLevel) {
        super(deviceId, date);
        this.walkSteps = walkSteps;
        this.runSteps = runSteps;
        this.distance = distance;
        this.calories = calories;
        this.sleepStatus = sleepStatus;
        this.intensityLevel = intensityLevel;
    }

    public int getWalkSteps() {
        return walkSteps;
    }

    public int getRunSteps() {
        return runSteps;
    }

    public double getDistance() {
        return distance;
    }

    public double getCalories() {
        return calories;
    }

    public int getSleepStatus() {
        return sleepStatus;
    }

    public int getIntensityLevel() {
        return intensityLevel;
    }
}
