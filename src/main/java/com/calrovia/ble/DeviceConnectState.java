/*
 * Connection changes that the manager's measuring connections pass to
 * ReceiveDataCallback.onConnectStateChange.
 */
package com.calrovia.ble;

public enum DeviceConnectState {
    CONNECTED_SUCCESS, DISCONNECTED
}
