/*
 * Runs the app's Bluetooth LE work from one shared instance whose status allows one task at a
 * time: a device search, a pairing or the data receive service. Each task starts only from FREE
 * and ends back at FREE; only the receive service can be restarted while it runs. initialize must
 * come first, because it sets the context, adapter and main-thread handler that the other methods
 * use. One scan callback serves both scanning tasks and passes advertisements to the scan
 * listener. Parsed results come back through the package-level methods, which report matching
 * devices, record addresses or open connections. PairingSession reads a found device's details,
 * and MeasureSession turns an added device's packets into readings.
 */
package com.calrovia.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.calrovia.ble.bean.DeviceUserInfo;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.WeightData_A2;
import com.calrovia.ble.bean.WeightData_A3;
import com.calrovia.ble.commom.BroadcastType;
import com.calrovia.ble.commom.DeviceType;
import com.calrovia.ble.protocol.PacketParser;
import com.calrovia.ble.protocol.ProtocolType;
import com.calrovia.ble.protocol.ScanListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The one manager of the SDK's devices: it searches for them, pairs them, and receives the readings
 * of the devices added with addMeasureDevice. It runs one task at a time (ManagerStatus). Packet
 * layouts: see PacketParser.
 */
public class LsBleManager {

    /**
     * Status given to PairCallback.onPairResults when pairing fails without a GATT status.
     */
    private static final int PAIR_FAILED = 1;

    /**
     * Created on the first newInstance call and reused after that.
     */
    private static LsBleManager instance;

    private Context context;
    private BluetoothAdapter adapter;
    private Handler handler;
    /**
     * Each start method checks this value. stopSearch, stopDataReceiveService and
     * PairingSession.finish set it back to FREE.
     */
    private ManagerStatus status = ManagerStatus.FREE;

    String tempProtocolType;

    /**
     * Gets each advertisement that scanCallback lets through, with the name, address, raw record
     * bytes and signal strength.
     */
    private final ScanListener scanListener = new ScanResultHandler(this);
    /** Broadcast id to Bluetooth address, from the advertisements seen. */
    private final Map<String, String> addressMap = new HashMap<String, String>();
    /** Broadcast id to the device whose readings are received. */
    private final Map<String, LsDeviceInfo> measureDevices = new HashMap<String, LsDeviceInfo>();
    /** Bluetooth address to the connection of a device that sends readings. */
    private final Map<String, BluetoothGatt> measureConnections = new HashMap<String, BluetoothGatt>();

    /**
     * searchCallback, searchTypes and searchBroadcastType are set by searchLsDevice and read for
     * each search result.
     */
    private SearchCallback searchCallback;
    private List<DeviceType> searchTypes;
    private BroadcastType searchBroadcastType;
    /**
     * Addresses already reported in the current search, so each device is reported once per
     * search; searchLsDevice clears it.
     */
    private final Set<String> foundAddresses = new HashSet<String>();
    /**
     * Not null only while a pairing runs; finish clears it.
     */
    private PairingSession pairing;
    /**
     * Kept after stopDataReceiveService, so late disconnect notices still reach it.
     */
    private ReceiveDataCallback receiveCallback;

    /**
     * The same object must be passed to stopScan, so one instance serves both search and data
     * receive.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // Advertisements are handled one at a time on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ScanRecord record = result.getScanRecord();
                    // Results posted just before a scan stopped can still be queued; this status
                    // check drops them once the task has ended.
                    if (record != null && (status == ManagerStatus.DEVICE_SEARCH
                            || status == ManagerStatus.DATA_RECEIVE)) {
                        scanListener.onScanResult(result.getDevice().getName(),
                                result.getDevice().getAddress(), record.getBytes(), result.getRssi());
                    }
                }
            });
        }
    };

    private LsBleManager() {
    }

    /**
     * synchronized so that two threads calling at once cannot create two instances.
     */
    public static synchronized LsBleManager newInstance() {
        if (instance == null) {
            instance = new LsBleManager();
        }
        return instance;
    }

    /**
     * Takes the application's context; a new application starts from a free manager. Every screen
     * initializes the manager before it hands it the paired devices, so the devices that earlier
     * screens handed, such as one unpaired since, are forgotten.
     */
    public void initialize(Context context) {
        // The application context is kept so that the long-lived instance holds no screen.
        Context appContext = context.getApplicationContext();
        measureDevices.clear();
        // With the same application, the adapter, status, recorded addresses and open connections
        // stay as they are; only the handed devices were cleared above.
        if (appContext == this.context) {
            return;
        }
        this.context = appContext;
        BluetoothManager bluetoothManager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // Without a Bluetooth service the adapter stays null, so isOpenBluetooth is false and
        // every start method returns false.
        adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        // Scan results are handled on the main thread through this handler.
        handler = new Handler(Looper.getMainLooper());
        status = ManagerStatus.FREE;
        addressMap.clear();
        measureConnections.clear();
        pairing = null;
    }

    public boolean isSupportLowEnergy() {
        return adapter != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isOpenBluetooth() {
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Starts an LE scan for devices of these types that broadcast this type; false while another task
     * runs or Bluetooth is off.
     */
    public boolean searchLsDevice(SearchCallback callback, List<DeviceType> deviceTypes,
                                  BroadcastType broadcastType) {
        // A running data receive service also blocks a search until stopDataReceiveService.
        if (status != ManagerStatus.FREE || !isOpenBluetooth()) {
            return false;
        }
        searchCallback = callback;
        // The list is copied, so later changes to the caller's list do not change the filter.
        searchTypes = new ArrayList<DeviceType>(deviceTypes);
        searchBroadcastType = broadcastType;
        foundAddresses.clear();
        status = ManagerStatus.DEVICE_SEARCH;
        startScan();
        return true;
    }

    public void stopSearch() {
        // Does nothing unless a search runs, so this cannot end a pairing or the receive service.
        if (status == ManagerStatus.DEVICE_SEARCH) {
            stopScan();
            status = ManagerStatus.FREE;
        }
    }

    /**
     * Connects to a device found by a search and reads its details; see PairCallback.
     */
    public boolean startPairing(LsDeviceInfo device, PairCallback callback) {
        if (status != ManagerStatus.FREE || device == null || !isOpenBluetooth()) {
            return false;
        }
        // Uses the device's own address first, then the address recorded under its broadcast id.
        // If neither is known, for example for a device not seen since initialize, pairing does
        // not start.
        String address = device.getMacAddress() != null ? device.getMacAddress()
                : addressMap.get(device.getBroadcastID());
        if (address == null) {
            return false;
        }
        // Status is set before connecting, so a second call made during the pairing returns false.
        status = ManagerStatus.DEVICE_PAIRING;
        pairing = new PairingSession(device, callback);
        // The session is the GATT callback; autoConnect false asks for a direct connection.
        adapter.getRemoteDevice(address).connectGatt(context, false, pairing);
        return true;
    }

    /**
     * Binds the device being paired to one of the users it listed.
     */
    public void bindDeviceUser(int userNumber, String userName) {
        // Ignored when no pairing runs.
        if (pairing != null) {
            pairing.bindUser(userNumber, userName);
        }
    }

    /**
     * Readings of this device are received while the data receive service runs.
     */
    public void addMeasureDevice(LsDeviceInfo device) {
        // Keyed by broadcast ID, so the same ID replaces an earlier device; a device without an ID
        // is not added.
        if (device != null && device.getBroadcastID() != null) {
            measureDevices.put(device.getBroadcastID(), device);
        }
    }

    /**
     * Scans for added devices that have readings, connects to them and hands each reading to the
     * callback; false while a search or a pairing runs.
     */
    public boolean startDataReceiveService(ReceiveDataCallback callback) {
        // Allowed from FREE or DATA_RECEIVE. A repeated call replaces the callback and restarts
        // the scan; stopScan comes first so the shared callback is not registered twice.
        if (status == ManagerStatus.DEVICE_SEARCH || status == ManagerStatus.DEVICE_PAIRING
                || !isOpenBluetooth()) {
            return false;
        }
        receiveCallback = callback;
        stopScan();
        status = ManagerStatus.DATA_RECEIVE;
        startScan();
        return true;
    }

    public void stopDataReceiveService() {
        if (status == ManagerStatus.DATA_RECEIVE) {
            stopScan();
            status = ManagerStatus.FREE;
            // Iterates over a copy, because each MeasureSession removes its own entry when it
            // disconnects. The map is cleared afterwards, so the next receive service starts with
            // no connections.
            for (BluetoothGatt gatt : new ArrayList<BluetoothGatt>(measureConnections.values())) {
                gatt.disconnect();
                gatt.close();
            }
            measureConnections.clear();
        }
    }

    ManagerStatus getLsBleManagerStatus() {
        return status;
    }

    /**
     * Records the Bluetooth address under the broadcast id so startPairing can find it; a later
     * advertisement replaces it, and a null id is skipped.
     */
    void addAddressToMap(String deviceMac, String bluetoothAddress, String protocolType, String broadcastId) {
        if (broadcastId != null) {
            addressMap.put(broadcastId, bluetoothAddress);
        }
    }

    void handleScanResultsForSearchMode(char broadcastType, List adRecords, String deviceMac,
                                        String protocolType, byte[] scanRecord, String bluetoothAddress,
                                        int rssi) {
        DeviceType type = PacketParser.getDeviceType(adRecords);
        // The checks run in order and stop at the first failure, so foundAddresses.add, which is
        // false for an address already reported, only marks devices that passed the other checks.
        if (broadcastType != searchBroadcastType.getCode() || type == null || !searchTypes.contains(type)
                || !foundAddresses.add(bluetoothAddress)) {
            return;
        }
        LsDeviceInfo device = new LsDeviceInfo();
        device.setDeviceName(PacketParser.getDeviceName(adRecords));
        device.setDeviceType(type.getCode());
        device.setProtocolType(protocolType);
        device.setBroadcastID(PacketParser.getBroadcastId(adRecords));
        // The device id is deviceMac without its first character.
        device.setDeviceId(deviceMac.substring(1));
        device.setMacAddress(bluetoothAddress);
        searchCallback.onSearchResults(device);
    }

    void handleScanResultsForDataUploadMode(String broadcastId, String deviceMac, String protocolType,
                                            String bluetoothAddress) {
        LsDeviceInfo device = measureDevices.get(broadcastId);
        // Only added devices are connected, and at most one connection per address, so repeated
        // advertisements during a connection open no second one.
        if (device == null || measureConnections.containsKey(bluetoothAddress)) {
            return;
        }
        BluetoothGatt gatt = adapter.getRemoteDevice(bluetoothAddress)
                .connectGatt(context, false, new MeasureSession(device, protocolType));
        // Stored right after connecting, so the next advertisement already finds it.
        measureConnections.put(bluetoothAddress, gatt);
    }

    private void startScan() {
        // When the adapter has no scanner, no scan starts.
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.startScan(scanCallback);
        }
    }

    private void stopScan() {
        // Also handles a null adapter, since stopScan is not called only after the Bluetooth
        // check.
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    /**
     * Reads a device's details one characteristic after another: Device Information, then the pair
     * info and, for a device with several users, its users.
     */
    private class PairingSession extends BluetoothGattCallback {

        private final LsDeviceInfo device;
        private final PairCallback callback;
        /**
         * Characteristics still to read; each read result starts the next, because Android's GATT
         * runs one operation at a time.
         */
        private final LinkedList<BluetoothGattCharacteristic> reads = new LinkedList<BluetoothGattCharacteristic>();
        /**
         * Set by the first connection callback; bindUser and finish use it.
         */
        private BluetoothGatt gatt;
        /**
         * Several paths can end the session, for example a failed read and then the disconnect it
         * causes; only the first call to finish reaches the callback.
         */
        private boolean finished;

        PairingSession(LsDeviceInfo device, PairCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int gattStatus, int newState) {
            this.gatt = gatt;
            // A connection that succeeds goes on to service discovery. A disconnect with
            // GATT_SUCCESS is reported as PAIR_FAILED so it never counts as a successful pairing;
            // other statuses are passed through.
            if (newState == BluetoothProfile.STATE_CONNECTED && gattStatus == BluetoothGatt.GATT_SUCCESS) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                finish(gattStatus == BluetoothGatt.GATT_SUCCESS ? PAIR_FAILED : gattStatus);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int gattStatus) {
            BluetoothGattService pairService = gatt.getService(PacketParser.PAIR_SERVICE);
            // The pair service is required; the Device Information service is optional.
            if (gattStatus != BluetoothGatt.GATT_SUCCESS || pairService == null) {
                finish(PAIR_FAILED);
                return;
            }
            BluetoothGattService information = gatt.getService(PacketParser.DEVICE_INFORMATION_SERVICE);
            if (information != null) {
                reads.addAll(information.getCharacteristics());
            }
            // Pair info is queued after all Device Information characteristics, so the device
            // details are already set when it arrives.
            reads.add(pairService.getCharacteristic(PacketParser.PAIR_INFO));
            readNext();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         int gattStatus) {
            if (gattStatus != BluetoothGatt.GATT_SUCCESS) {
                finish(gattStatus);
                return;
            }
            byte[] value = characteristic.getValue();
            // Text uses the platform's default charset; a missing value becomes an empty text.
            String text = value == null ? "" : new String(value);
            // The 16-bit short form picks the field: a read of 0x2A24 sets the model number.
            switch (PacketParser.shortUuid(characteristic.getUuid())) {
                case 0x2A23:
                    // Two uppercase hex digits per byte: bytes 0x0A and 0xFF give "0AFF".
                    StringBuilder systemId = new StringBuilder();
                    for (byte b : value) {
                        systemId.append(String.format("%02X", b));
                    }
                    device.setSystemId(systemId.toString());
                    break;
                case 0x2A24:
                    device.setModelNumber(text);
                    break;
                case 0x2A25:
                    device.setDeviceSn(text);
                    break;
                case 0x2A26:
                    device.setFirmwareVersion(text);
                    break;
                case 0x2A27:
                    device.setHardwareVersion(text);
                    break;
                case 0x2A28:
                    device.setSoftwareVersion(text);
                    break;
                case 0x2A29:
                    device.setManufactureName(text);
                    break;
                case 0xFFF1:
                    // The text is split at commas: the first part is the password and the second
                    // the user count. "p,2" gives password p and two users and queues the users
                    // read. Text with no comma means one user.
                    String[] info = text.split(",");
                    device.setPassword(info[0]);
                    device.setMaxUserQuantity(info.length > 1 ? Integer.parseInt(info[1].trim()) : 1);
                    if (device.getMaxUserQuantity() > 1) {
                        // Pair info is the last queued read, so the users characteristic is read
                        // next.
                        reads.add(characteristic.getService().getCharacteristic(PacketParser.USERS));
                    }
                    break;
                case 0xFFF2:
                    // Pairing goes on when the app binds one of these users.
                    List<DeviceUserInfo> users = new ArrayList<DeviceUserInfo>();
                    // The -1 limit keeps trailing empty parts, so "a;b;" gives three users,
                    // numbered 1 to 3.
                    String[] names = text.split(";", -1);
                    for (int i = 0; i < names.length; i++) {
                        users.add(new DeviceUserInfo(i + 1, names[i]));
                    }
                    callback.onDiscoverUserInfo(users);
                    // No readNext here; the session waits for bindDeviceUser, whose write ends the
                    // pairing.
                    return;
                default:
                    break;
            }
            readNext();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                          int gattStatus) {
            // Only the write to the users characteristic ends the pairing, with that write's
            // status.
            if (PacketParser.USERS.equals(characteristic.getUuid())) {
                finish(gattStatus);
            }
        }

        void bindUser(int userNumber, String userName) {
            BluetoothGattCharacteristic users = gatt.getService(PacketParser.PAIR_SERVICE)
                    .getCharacteristic(PacketParser.USERS);
            // Writes the number and name joined by ';', for example "2;" followed by the name for
            // user 2.
            users.setValue(userNumber + ";" + userName);
            // Recorded before the write completes; a multi-user device never reaches readNext's
            // reset, so this number stays.
            device.setDeviceUserNumber(userNumber);
            if (!gatt.writeCharacteristic(users)) {
                finish(PAIR_FAILED);
            }
        }

        /**
         * Reads the next queued characteristic. Reaching an empty queue means every detail was
         * read for a device without a user list.
         */
        private void readNext() {
            if (reads.isEmpty()) {
                // A device with one user has no user number.
                device.setDeviceUserNumber(0);
                finish(BluetoothGatt.GATT_SUCCESS);
            } else if (!gatt.readCharacteristic(reads.poll())) {
                finish(PAIR_FAILED);
            }
        }

        /**
         * Status and pairing are cleared before the callback, so the callback can start a new task
         * right away. Success also sets pair status 1, and the connection is closed either way.
         */
        private void finish(int result) {
            if (finished) {
                return;
            }
            finished = true;
            status = ManagerStatus.FREE;
            pairing = null;
            if (result == BluetoothGatt.GATT_SUCCESS) {
                device.setPairStatus(1);
            }
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
            callback.onPairResults(device, result);
        }
    }

    /**
     * Subscribes to an added device's measurements and hands each to the ReceiveDataCallback.
     */
    private class MeasureSession extends BluetoothGattCallback {

        private final LsDeviceInfo device;
        private final DeviceType type;
        private final String protocolType;

        MeasureSession(LsDeviceInfo device, String protocolType) {
            this.device = device;
            // The type comes from the code stored on the device and selects how the service and
            // the packets are handled.
            this.type = DeviceType.fromCode(device.getDeviceType());
            this.protocolType = protocolType;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int gattStatus, int newState) {
            // Reported as connected whatever the GATT status, then services are discovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                notifyState(DeviceConnectState.CONNECTED_SUCCESS);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Removing the entry lets a later advertisement reconnect; close releases the
                // connection.
                measureConnections.remove(gatt.getDevice().getAddress());
                notifyState(DeviceConnectState.DISCONNECTED);
                gatt.close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int gattStatus) {
            BluetoothGattService service = type == null ? null
                    : gatt.getService(PacketParser.uuid(type.getServiceUuid()));
            BluetoothGattCharacteristic measurement = service == null ? null
                    : service.getCharacteristic(PacketParser.getMeasurementUuid(type));
            // With no known type, service or measurement characteristic, the session disconnects,
            // which leads to the cleanup above.
            if (measurement == null) {
                gatt.disconnect();
                return;
            }
            gatt.setCharacteristicNotification(measurement, true);
            BluetoothGattDescriptor configuration = measurement.getDescriptor(PacketParser.CLIENT_CONFIGURATION);
            // Uses indication when the characteristic supports it, otherwise notification.
            boolean indicate = (measurement.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
            configuration.setValue(indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // setCharacteristicNotification only enables local delivery; the descriptor write asks
            // the device to send.
            gatt.writeDescriptor(configuration);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            // Packets arriving with no callback set are dropped.
            if (receiveCallback == null || value == null) {
                return;
            }
            String deviceId = device.getDeviceId();
            switch (type) {
                case SPHYGMOMANOMETER:
                    receiveCallback.onReceiveBloodPressureData(PacketParser.parseBloodPressure(deviceId, value));
                    break;
                case WEIGHT_SCALE:
                    double weight = PacketParser.getWeight(value);
                    String date = PacketParser.getWeightDate(value);
                    // The protocol type comes from the advertisement seen when the connection was
                    // opened; only A2 gives WeightData_A2, and any other type gives WeightData_A3.
                    if (ProtocolType.A2.toString().equals(protocolType)) {
                        receiveCallback.onReceiveWeightDta_A2(new WeightData_A2(deviceId, date, weight));
                    } else {
                        receiveCallback.onReceiveWeightData_A3(new WeightData_A3(deviceId, date, weight));
                    }
                    break;
                default:
                    // Every type other than the blood pressure monitor and the scale is parsed as
                    // a pedometer packet.
                    receiveCallback.onReceivePedometerData(PacketParser.parsePedometer(deviceId, value));
                    break;
            }
        }

        private void notifyState(DeviceConnectState state) {
            if (receiveCallback != null) {
                receiveCallback.onConnectStateChange(state);
            }
        }
    }
}
