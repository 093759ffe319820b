package com.calrovia.ble.bean;

/**
 * One user slot of a device with several users; the name is empty while the slot is free.
 */
public class DeviceUserInfo {

    private final int userNumber;
    private final String userName;

    public DeviceUserInfo(int userNumber, String userName) {
        this.userNumber = userNumber;
        this.userName = userName;
    }
}
