package com.calrovia.ble;

import com.calrovia.ble.bean.DeviceUserInfo;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.WeightData_A2;

import java.util.List;

public abstract class PairCallback {

    /**
     * Status 0: the device is paired and lsDevice holds its details; any other status: it is not.
     */
    public void onPairResults(LsDeviceInfo lsDevice, int status) {
    }

    /**
     * A device with several users lists them; pairing goes on after LsBleManager.bindDeviceUser.
     */
    public void onDiscoverUserInfo(List<DeviceUserInfo> userList) {
    }

    public void onReceiveWeightDataWithOperatingMode2(WeightData_A2 weightData) {
    }
}
