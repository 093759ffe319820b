/*
 * Stand-in for the SDK's Bluetooth LE devices (a blood pressure monitor for two users, a weight
 * scale, an activity tracker), built on Robolectric's Bluetooth shadows. It advertises in the layout
 * that com.calrovia.ble.protocol.PacketParser describes, accepts a GATT connection, serves its
 * details and user list, takes the user binding, and notifies the readings that its caller gives
 * it. It is not a device: no radio, no timing.
 */
package devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class DeviceStandIn {

    public enum Kind {
        BLOOD_PRESSURE("BP Monitor", 0x1810, 0x2A35, 2),
        WEIGHT_SCALE("Body Scale", 0x181D, 0x2A9D, 1),
        ACTIVITY_TRACKER("Tracker", 0x183E, 0xFFF3, 1);

        final String name;
        final int service;
        final int measurement;
        final int users;

        Kind(String name, int service, int measurement, int users) {
            this.name = name;
            this.service = service;
            this.measurement = measurement;
            this.users = users;
        }
    }

    private static final Charset ASCII = Charset.forName("US-ASCII");

    private final Context context;
    private final Kind kind;
    private final String protocolType;
    private final BluetoothDevice device;
    private final String deviceId;
    private final String broadcastId;
    private final String[] userNames;
    private final List<byte[]> readings = new ArrayList<byte[]>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGattCharacteristic users;

    /**
     * deviceId: 12 hex digits; broadcastId: 8 hex digits.
     */
    public DeviceStandIn(Context context, Kind kind, String protocolType, String address, String deviceId,
                         String broadcastId) {
        this.context = context;
        this.kind = kind;
        this.protocolType = protocolType;
        this.deviceId = deviceId;
        this.broadcastId = broadcastId;
        this.userNames = new String[kind.users];
        Arrays.fill(userNames, "");
        device = adapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                accept(gatt);
            }
        });
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * One advertisement, seen by the next scan: ready to pair, or with readings to send.
     */
    public void advertise(boolean hasReadings) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        adStructure(record, 0x01, new byte[] {0x06});
        adStructure(record, 0x09, kind.name.getBytes(ASCII));
        adStructure(record, 0x03, new byte[] {(byte) kind.service, (byte) (kind.service >> 8)});
        String text = protocolType + (hasReadings ? '0' : '1') + deviceId + broadcastId;
        byte[] manufacturer = new byte[text.length() + 2];
        manufacturer[0] = (byte) 0xFF;
        manufacturer[1] = (byte) 0xFF;
        System.arraycopy(text.getBytes(ASCII), 0, manufacturer, 2, text.length());
        adStructure(record, 0xFF, manufacturer);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -60,
                SystemClock.elapsedRealtimeNanos());
        shadowOf(adapter().getBluetoothLeScanner()).addScanResult(result);
    }

    public void addBloodPressure(int systolic, int diastolic, int pulseRate, String date) {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        value.write(0x06); // time stamp and pulse rate present, mmHg
        uint16(value, systolic);
        uint16(value, diastolic);
        uint16(value, (systolic + 2 * diastolic) / 3);
        timeStamp(value, date);
        uint16(value, pulseRate);
        readings.add(value.toByteArray());
    }

    public void addWeight(double kilograms, String date) {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        value.write(0x02); // time stamp present, kg
        uint16(value, (int) Math.round(kilograms / 0.005));
        timeStamp(value, date);
        readings.add(value.toByteArray());
    }

    public void addActivity(String date, int walkSteps, int runSteps, int metres, int calories,
                            int sleepStatus, int intensityLevel) {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        timeStamp(value, date);
        uint16(value, walkSteps);
        uint16(value, runSteps);
        uint16(value, metres);
        uint16(value, calories);
        value.write(sleepStatus);
        value.write(intensityLevel);
        readings.add(value.toByteArray());
    }

    /**
     * The name bound to each user slot.
     */
    public String[] getUserNames() {
        takeBinding();
        return userNames.clone();
    }

    private void accept(final BluetoothGatt gatt) {
        takeBinding();
        final ShadowBluetoothGatt shadow = shadowOf(gatt);

        BluetoothGattService information = new BluetoothGattService(uuid(0x180A), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        String[] details = {"Model " + kind.name, "SN" + deviceId, "FW 1.0", "HW 2", "SW 3.1", "Calrovia"};
        for (int i = 0; i < details.length; i++) {
            information.addCharacteristic(readable(0x2A24 + i, details[i].getBytes(ASCII)));
        }
        // The System ID here is eight ASCII characters of the device id, while the Device
        // Information service defines it as eight binary bytes.
        information.addCharacteristic(readable(0x2A23, deviceId.substring(0, 8).getBytes(ASCII)));

        BluetoothGattService pairing = new BluetoothGattService(uuid(0xFFF0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        pairing.addCharacteristic(readable(0xFFF1, ("pw" + broadcastId + "," + kind.users).getBytes(ASCII)));
        users = new BluetoothGattCharacteristic(uuid(0xFFF2), BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ
                | BluetoothGattCharacteristic.PERMISSION_WRITE);
        users.setValue(join(userNames).getBytes(ASCII));
        pairing.addCharacteristic(users);

        BluetoothGattService measurements = new BluetoothGattService(uuid(kind.service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(uuid(kind.measurement),
                kind == Kind.ACTIVITY_TRACKER ? BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        : BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        final BluetoothGattDescriptor configuration = new BluetoothGattDescriptor(uuid(0x2902),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        measurement.addDescriptor(configuration);
        measurements.addCharacteristic(measurement);

        shadow.addDiscoverableService(information);
        shadow.addDiscoverableService(pairing);
        shadow.addDiscoverableService(measurements);
        shadow.allowCharacteristicNotification(measurement);

        // The phone hears of the connection a moment later, then the readings follow once it has
        // subscribed to them.
        handler.post(new Runnable() {
            @Override
            public void run() {
                shadow.notifyConnection(device.getAddress());
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                byte[] subscribed = configuration.getValue();
                if (subscribed == null || subscribed[0] == 0 || !shadow.isConnected()) {
                    return;
                }
                // Stored readings go out back to back through direct callbacks, with no wait for
                // the phone to confirm, although a real indicated characteristic needs each
                // indication confirmed before the next.
                for (byte[] reading : readings) {
                    measurement.setValue(reading);
                    shadow.getGattCallback().onCharacteristicChanged(gatt, measurement, reading);
                }
                readings.clear();
            }
        });
    }

    /**
     * A phone that wrote "n;name" to the users characteristic bound itself to user n.
     */
    private void takeBinding() {
        if (users == null || users.getValue() == null) {
            return;
        }
        String[] written = new String(users.getValue(), ASCII).split(";", 2);
        if (written.length == 2 && written[0].matches("\\d+")) {
            int user = Integer.parseInt(written[0]);
            if (user >= 1 && user <= userNames.length) {
                userNames[user - 1] = written[1];
            }
        }
    }

    private static BluetoothGattCharacteristic readable(int uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(uuid),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(value);
        return characteristic;
    }

    private static String join(String[] names) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            text.append(i == 0 ? "" : ";").append(names[i]);
        }
        return text.toString();
    }

    private static UUID uuid(int shortUuid) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    private static void adStructure(ByteArrayOutputStream record, int type, byte[] data) {
        record.write(data.length + 1);
        record.write(type);
        record.write(data, 0, data.length);
    }

    private static void uint16(ByteArrayOutputStream value, int number) {
        value.write(number & 0xFF);
        value.write((number >> 8) & 0xFF);
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" as a Bluetooth date time.
     */
    private static void timeStamp(ByteArrayOutputStream value, String date) {
        String[] parts = date.split("[- :]");
        uint16(value, Integer.parseInt(parts[0]));
        for (int i = 1; i < 6; i++) {
            value.write(Integer.parseInt(parts[i]));
        }
    }
}
