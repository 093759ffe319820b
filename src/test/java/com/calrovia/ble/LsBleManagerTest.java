/*
 * Tests the BLE SDK's manager and its packet parser under Robolectric's Bluetooth shadows. Before
 * each test Bluetooth LE is declared and the adapter is switched on, and only then is the manager
 * initialized. Advertisements are hand-built byte records, fed either straight to PacketParser or
 * to a ScanResultHandler bound to the manager, which reports matching devices into found through
 * collect. The manager holds one task at a time (a search, a receive service or a pairing) and
 * refuses the other tasks these tests try until it is stopped or done. Pairing runs against a
 * DeviceStandIn blood pressure monitor whose GATT work is posted to the main looper, so the test
 * idles that looper before checking callbacks.
 */
package com.calrovia.ble;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.calrovia.ble.bean.BloodPressureData;
import com.calrovia.ble.bean.DeviceUserInfo;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.commom.BroadcastType;
import com.calrovia.ble.commom.DeviceType;
import com.calrovia.ble.protocol.AdRecord;
import com.calrovia.ble.protocol.PacketParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import devices.DeviceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LsBleManagerTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final LsBleManager manager = LsBleManager.newInstance();
    private final List<LsDeviceInfo> found = new ArrayList<LsDeviceInfo>();
    private final SearchCallback collect = new SearchCallback() {
        @Override
        public void onSearchResults(LsDeviceInfo lsDevice) {
            found.add(lsDevice);
        }
    };

    @Before
    public void bluetoothOn() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        manager.initialize(app);
    }

    /**
     * Builds three AD structures, each a length byte (type plus data), a type and the data. They
     * are the complete local name "Body Scale" (0x09) whatever the service, a 16-bit service UUID
     * list (0x03), and manufacturer data (0xFF) holding a two-byte company id and the text.
     * Multi-byte values go low byte first, and write(int) keeps only the low eight bits. For a
     * 23-character text the last length byte is 26. The text must be ASCII so that its length
     * equals its byte count.
     */
    private static byte[] advertisement(int service, int companyId, String text) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(11);
        record.write(0x09);
        record.write("Body Scale".getBytes(), 0, 10);
        record.write(3);
        record.write(0x03);
        record.write(service);
        record.write(service >> 8);
        record.write(text.length() + 3);
        record.write(0xFF);
        record.write(companyId);
        record.write(companyId >> 8);
        record.write(text.getBytes(), 0, text.length());
        return record.toByteArray();
    }

    @Test
    public void advertisingDataIsSplitAndRead() {
        // The text follows DeviceStandIn's layout: protocol A2, flag 1 (ready to pair), device id
        // A1B2C3D4E5F6 and broadcast id 0000BC01.
        byte[] scale = advertisement(0x181D, 0xFFFF, "A21A1B2C3D4E5F60000BC01");
        List<AdRecord> records = PacketParser.parseScanRecord(scale);
        assertEquals(3, records.size());
        assertEquals("Body Scale", PacketParser.getDeviceName(records));
        assertEquals(DeviceType.WEIGHT_SCALE, PacketParser.getDeviceType(records));
        assertEquals("A2", PacketParser.getProtocolType(records));
        // getDeviceMac works on the raw bytes and returns the 13 characters after the protocol,
        // the flag included.
        assertEquals("1A1B2C3D4E5F6", PacketParser.getDeviceMac(scale, "A2"));
        assertEquals("0000BC01", PacketParser.getBroadcastId(records));

        // A truncated structure at the end is left out.
        byte[] truncated = Arrays.copyOf(scale, scale.length + 2);
        // The appended structure claims 4 data bytes (length 5 minus the type byte), but none
        // follow, so the parser drops it and still counts 3.
        truncated[scale.length] = 5;
        truncated[scale.length + 1] = 0x09;
        assertEquals(3, PacketParser.parseScanRecord(truncated).size());

        // Another maker's data, or an unknown protocol, is not one of the SDK's devices.
        assertNull(PacketParser.getProtocolType(PacketParser.parseScanRecord(advertisement(0x181D, 0x004C, "A21A1B2C3D4E5F60000BC01"))));
        assertNull(PacketParser.getProtocolType(PacketParser.parseScanRecord(advertisement(0x181D, 0xFFFF, "B91A1B2C3D4E5F60000BC01"))));
    }

    @Test
    public void measurementsAreDecodedFromTheirUnits() {
        // kPa with SFLOAT exponent -1: 16.0 and 10.7 kPa, no time stamp, pulse 72.
        byte[] pressure = {0x05, (byte) 0xA0, (byte) 0xF0, 0x6B, (byte) 0xF0, 0x00, 0x00, 72, 0x00};
        // Flags 0x05 mean kPa with a pulse and no time stamp. The parser converts to mmHg at about
        // 7.5006 per kPa: 16.0 gives 120.01 and 10.7 gives 80.26.
        BloodPressureData data = PacketParser.parseBloodPressure("dev", pressure);
        assertEquals(120.01, data.getSystolic(), 0.01);
        assertEquals(80.26, data.getDiastolic(), 0.01);
        assertEquals(72, data.getPulseRate(), 0);
        // Even without a time stamp the reading gets a date in yyyy-MM-dd HH:mm:ss form.
        assertTrue(data.getDate().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));

        // 15432 hundredths of a pound.
        assertEquals(70.0, PacketParser.getWeight(new byte[] {0x01, (byte) 0x48, 0x3C}), 0.01);
    }

    @Test
    public void searchHandsOnlySearchedDevicesReadyToPairOnce() {
        assertTrue(manager.searchLsDevice(collect, Arrays.asList(DeviceType.WEIGHT_SCALE), BroadcastType.PAIR));
        ScanResultHandler handler = new ScanResultHandler(manager);
        // Flag 0 marks an advertisement with readings to send, not one ready to pair, so it is
        // passed over.
        handler.onScanResult("s", "00:11:22:33:44:01", advertisement(0x181D, 0xFFFF, "A20A1B2C3D4E5F60000BC01"), -50);
        // Protocol A4 with service 0x183E is not the weight scale being searched for.
        handler.onScanResult("t", "00:11:22:33:44:02", advertisement(0x183E, 0xFFFF, "A41A1B2C3D4E5F70000BC02"), -50);
        handler.onScanResult("s", "00:11:22:33:44:01", advertisement(0x181D, 0xFFFF, "A21A1B2C3D4E5F60000BC01"), -50);
        // The same scale advertising twice is reported only once.
        handler.onScanResult("s", "00:11:22:33:44:01", advertisement(0x181D, 0xFFFF, "A21A1B2C3D4E5F60000BC01"), -50);
        assertEquals(1, found.size());
        LsDeviceInfo scale = found.get(0);
        assertEquals(DeviceType.WEIGHT_SCALE.getCode(), scale.getDeviceType());
        // Device and broadcast ids come from the advertisement text, but the MAC address comes
        // from the scan result.
        assertEquals("A1B2C3D4E5F6", scale.getDeviceId());
        assertEquals("0000BC01", scale.getBroadcastID());
        assertEquals("00:11:22:33:44:01", scale.getMacAddress());
    }

    @Test
    public void busyManagerRefusesOtherTasks() {
        assertTrue(manager.searchLsDevice(collect, Arrays.asList(DeviceType.PEDOMETER), BroadcastType.PAIR));
        // While a search runs, a second search and the receive service are both refused. After
        // stopSearch the receive service holds the manager the same way until it is stopped, which
        // leaves the manager FREE.
        assertFalse(manager.searchLsDevice(collect, Arrays.asList(DeviceType.PEDOMETER), BroadcastType.PAIR));
        assertFalse(manager.startDataReceiveService(new ReceiveDataCallback() {
        }));
        manager.stopSearch();
        assertTrue(manager.startDataReceiveService(new ReceiveDataCallback() {
        }));
        assertFalse(manager.searchLsDevice(collect, Arrays.asList(DeviceType.PEDOMETER), BroadcastType.PAIR));
        manager.stopDataReceiveService();
        assertEquals(ManagerStatus.FREE, manager.getLsBleManagerStatus());
    }

    @Test
    public void deviceWithSeveralUsersPairsOnceAUserIsBound() {
        DeviceStandIn monitor = new DeviceStandIn(app, DeviceStandIn.Kind.BLOOD_PRESSURE, "A3", "00:11:22:33:44:00",
                "A1B2C3D4E5F0", "0000BC00");
        final List<Integer> userCounts = new ArrayList<Integer>();
        final int[] result = {-1};
        // A hand-built device with only an address and a type, as if no scan had happened.
        LsDeviceInfo device = new LsDeviceInfo();
        device.setMacAddress("00:11:22:33:44:00");
        device.setDeviceType(DeviceType.SPHYGMOMANOMETER.getCode());
        assertTrue(manager.startPairing(device, new PairCallback() {
            @Override
            public void onDiscoverUserInfo(List<DeviceUserInfo> userList) {
                userCounts.add(userList.size());
            }

            @Override
            public void onPairResults(LsDeviceInfo lsDevice, int status) {
                result[0] = status;
            }
        }));
        assertFalse(manager.searchLsDevice(collect, Arrays.asList(DeviceType.PEDOMETER), BroadcastType.PAIR));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(2), userCounts);
        assertEquals(-1, result[0]);

        // No idle is needed: the pair result is already there when bindDeviceUser returns, and the
        // manager is FREE again.
        manager.bindDeviceUser(2, "Ann");
        assertEquals(0, result[0]);
        assertEquals(2, device.getDeviceUserNumber());
        assertEquals(2, device.getMaxUserQuantity());
        assertEquals(1, device.getPairStatus());
        assertEquals(Arrays.asList("", "Ann"), Arrays.asList(monitor.getUserNames()));
        assertEquals(ManagerStatus.FREE, manager.getLsBleManagerStatus());
    }
}
