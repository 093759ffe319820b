/*
 * Empty hooks that a caller overrides for connection-state changes and for each kind of reading.
 * ProtocolType notes that A2 and A3 scales report weight through different methods here, so
 * override the one that matches the device.
 */
package com.calrovia.ble;

import com.calrovia.ble.bean.BloodPressureData;
import com.calrovia.ble.bean.PedometerData;
import com.calrovia.ble.bean.WeightData_A2;
import com.calrovia.ble.bean.WeightData_A3;

public abstract class ReceiveDataCallback {

    public void onConnectStateChange(DeviceConnectState connectState) {
    }

    public void onReceiveWeightDta_A2(WeightData_A2 weightData) {
    }

    public void onReceiveWeightData_A3(WeightData_A3 weightData) {
    }

    public void onReceiveBloodPressureData(BloodPressureData bloodPressureData) {
    }

    public void onReceivePedometerData(PedometerData pedometerData) {
    }
}
