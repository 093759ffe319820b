package com.calrovia.ble.protocol;

/**
 * Receives each advertisement the scan sees.
 */
public interface ScanListener {
    void onScanResult(String name, String bluetoothAddress, byte[] scanRecord, int rssi);
}
