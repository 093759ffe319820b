package com.calrovia.ble;

/**
 * What LsBleManager is doing; it runs one task at a time.
 */
enum ManagerStatus {
    FREE, DEVICE_SEARCH, DEVICE_PAIRING, DATA_RECEIVE
}
