/*
 * Filters BLE scan results and hands them to LsBleManager. Each result is parsed into advertising
 * records, and its protocol type is written to the manager's shared tempProtocolType field, so
 * every new result overwrites that field. Results without a protocol type, or whose device MAC is
 * shorter than two characters, are dropped. Accepted results are always recorded in the manager's
 * address map. They are then dispatched according to the manager's status: in search mode every
 * accepted result is passed on, while in data-receive mode only those whose MAC starts with '0' or
 * whose protocol is A4 are passed on.
 */
package com.calrovia.ble;

import com.calrovia.ble.protocol.PacketParser;
import com.calrovia.ble.protocol.ProtocolType;
import com.calrovia.ble.protocol.ScanListener;

import java.util.List;

class ScanResultHandler implements ScanListener {
    final LsBleManager manager;

    ScanResultHandler(LsBleManager manager) {
        this.manager = manager;
    }

    @Override
    public void onScanResult(String name, String bluetoothAddress, byte[] scanRecord, int rssi) {
        List adRecords = PacketParser.parseScanRecord(scanRecord);

        manager.tempProtocolType = PacketParser.getProtocolType(adRecords);
        if (manager.tempProtocolType == null || manager.tempProtocolType.length() <= 0) {
            return;
        }
        String deviceMac = PacketParser.getDeviceMac(scanRecord, manager.tempProtocolType);

        if (deviceMac == null || deviceMac.length() <= 1) {
            return;
        }
        String broadcastId = PacketParser.getBroadcastId(adRecords);

        manager.addAddressToMap(deviceMac, bluetoothAddress, manager.tempProtocolType, broadcastId);
        // The first character of the MAC is used as the broadcast type; the length check above
        // guarantees it exists.
        char broadcastType = deviceMac.charAt(0);

        // In statuses other than these two, the result only updates the address map.
        if (manager.getLsBleManagerStatus() == ManagerStatus.DEVICE_SEARCH) {
            manager.handleScanResultsForSearchMode(broadcastType, adRecords, deviceMac,
                    manager.tempProtocolType, scanRecord, bluetoothAddress, rssi);
        } else if ((manager.getLsBleManagerStatus() == ManagerStatus.DATA_RECEIVE && broadcastType == '0')
                || (manager.getLsBleManagerStatus() == ManagerStatus.DATA_RECEIVE
                                && manager.tempProtocolType.equals(ProtocolType.A4.toString()))) {
            manager.handleScanResultsForDataUploadMode(broadcastId, deviceMac, manager.tempProtocolType,
                    bluetoothAddress);
        }
    }
}
