package com.calrovia.ble.protocol;

import com.calrovia.ble.bean.BloodPressureData;
import com.calrovia.ble.bean.PedometerData;
import com.calrovia.ble.commom.DeviceType;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The packet layouts of the SDK's devices, written down here and nowhere else. Integers are
 * little-endian throughout.
 *
 * Advertising data is a run of AD structures: a length byte, then that many bytes, the first of
 * them the AD type. The SDK reads three:
 * - 0x09 Complete Local Name: the device name, UTF-8.
 * - 0x03 Complete List of 16-bit Service UUIDs: the measurement service, which tells the device
 *   type: 0x1810 blood pressure, 0x181D weight scale, 0x183E activity tracker.
 * - 0xFF Manufacturer Specific Data: company id 0xFFFF, then ASCII: the protocol type (2 characters,
 *   "A2", "A3" or "A4"), the broadcast type (1 character: '1' ready to pair, '0' has readings to
 *   send), the device id (12 hex digits) and the broadcast id (8 hex digits). The device MAC string
 *   is the broadcast type followed by the device id.
 *
 * GATT, once connected:
 * - 0x180A Device Information: 0x2A24 model, 0x2A25 serial, 0x2A26 firmware, 0x2A27 hardware,
 *   0x2A28 software, 0x2A29 manufacturer (UTF-8 strings), 0x2A23 system id (bytes).
 * - 0xFFF0 pairing: 0xFFF1 pair info (read), ASCII "password,maximum users"; 0xFFF2 users (read,
 *   write): read gives the name of each user slot, separated by ';' (empty for a free slot), and
 *   writing "n;name" binds the phone to user n.
 * - 0x1810 Blood Pressure, 0x2A35 Blood Pressure Measurement (indicate), as the Bluetooth SIG
 *   defines it: flags (bit 0 kPa, bit 1 time stamp, bit 2 pulse rate), systolic, diastolic and mean
 *   arterial pressure (SFLOAT), time stamp, pulse rate (SFLOAT).
 * - 0x181D Weight Scale, 0x2A9D Weight Measurement (indicate), as the Bluetooth SIG defines it:
 *   flags (bit 0 pounds, bit 1 time stamp), weight uint16 (0.005 kg or 0.01 lb), time stamp.
 * - 0x183E activity tracker, 0xFFF3 activity measurement (notify): time stamp, walk steps uint16,
 *   run steps uint16, distance uint16 (m), calories uint16, sleep status uint8 (0 awake, 1 sleep
 *   starts, 2 asleep, 3 sleep ends), intensity level uint8 (0-5).
 * A time stamp is year uint16, month, day, hours, minutes, seconds (uint8 each). Notifications and
 * indications are turned on through the descriptor 0x2902.
 */
public class PacketParser {

    public static final int AD_TYPE_SERVICE_UUIDS = 0x03;
    public static final int AD_TYPE_LOCAL_NAME = 0x09;
    public static final int AD_TYPE_MANUFACTURER_DATA = 0xFF;
    public static final int COMPANY_ID = 0xFFFF;

    public static final UUID DEVICE_INFORMATION_SERVICE = uuid(0x180A);
    public static final UUID PAIR_SERVICE = uuid(0xFFF0);
    public static final UUID PAIR_INFO = uuid(0xFFF1);
    public static final UUID USERS = uuid(0xFFF2);
    public static final UUID CLIENT_CONFIGURATION = uuid(0x2902);

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final int DEVICE_MAC_LENGTH = 13;
    private static final int BROADCAST_ID_LENGTH = 8;

    /**
     * The 128-bit form of a 16-bit Bluetooth UUID.
     */
    public static UUID uuid(int shortUuid) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    /**
     * The 16-bit form of a Bluetooth UUID.
     */
    public static int shortUuid(UUID uuid) {
        return (int) ((uuid.getMostSignificantBits() >>> 32) & 0xFFFF);
    }

    /**
     * The characteristic through which a device of this type sends its readings.
     */
    public static UUID getMeasurementUuid(DeviceType type) {
        switch (type) {
            case SPHYGMOMANOMETER:
                return uuid(0x2A35);
            case WEIGHT_SCALE:
                return uuid(0x2A9D);
            default:
                return uuid(0xFFF3);
        }
    }

    /**
     * Splits advertising data into its AD structures; a truncated last structure is left out, and a
     * zero length ends the data.
     */
    public static List<AdRecord> parseScanRecord(byte[] scanRecord) {
        List<AdRecord> records = new ArrayList<AdRecord>();
        int index = 0;
        while (scanRecord != null && index < scanRecord.length) {
            int length = scanRecord[index] & 0xFF;
            if (length == 0 || index + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[index + 1] & 0xFF;
            byte[] data = Arrays.copyOfRange(scanRecord, index + 2, index + 1 + length);
            records.add(new AdRecord(length, type, data));
            index += length + 1;
        }
        return records;
    }

    /**
     * "A2", "A3" or "A4", or null for an advertisement that is not one of the SDK's devices.
     */
    public static String getProtocolType(List<AdRecord> adRecords) {
        String text = getManufacturerText(adRecords);
        if (text == null || text.length() < 2) {
            return null;
        }
        String protocol = text.substring(0, 2);
        for (ProtocolType type : ProtocolType.values()) {
            if (type.toString().equals(protocol)) {
                return protocol;
            }
        }
        return null;
    }

    /**
     * The broadcast type and the device id that follow the protocol type, or null.
     */
    public static String getDeviceMac(byte[] scanRecord, String protocolType) {
        String text = getManufacturerText(parseScanRecord(scanRecord));
        int start = protocolType.length();
        if (text == null || !text.startsWith(protocolType) || text.length() < start + DEVICE_MAC_LENGTH) {
            return null;
        }
        return text.substring(start, start + DEVICE_MAC_LENGTH);
    }

    public static String getBroadcastId(List<AdRecord> adRecords) {
        String text = getManufacturerText(adRecords);
        int start = 2 + DEVICE_MAC_LENGTH;
        if (text == null || text.length() < start + BROADCAST_ID_LENGTH) {
            return null;
        }
        return text.substring(start, start + BROADCAST_ID_LENGTH);
    }

    public static String getDeviceName(List<AdRecord> adRecords) {
        AdRecord record = find(adRecords, AD_TYPE_LOCAL_NAME);
        return record == null ? null : new String(record.getData(), UTF_8);
    }

    /**
     * The first advertised service that names a device type, or null.
     */
    public static DeviceType getDeviceType(List<AdRecord> adRecords) {
        AdRecord record = find(adRecords, AD_TYPE_SERVICE_UUIDS);
        if (record != null) {
            byte[] data = record.getData();
            for (int i = 0; i + 1 < data.length; i += 2) {
                DeviceType type = DeviceType.fromServiceUuid(uint16(data, i));
                if (type != null) {
                    return type;
                }
            }
        }
        return null;
    }

    public static BloodPressureData parseBloodPressure(String deviceId, byte[] value) {
        int flags = value[0];
        double factor = (flags & 0x01) != 0 ? 7.50062 : 1;
        double systolic = sfloat(value, 1) * factor;
        double diastolic = sfloat(value, 3) * factor;
        int offset = 7;
        String date = null;
        if ((flags & 0x02) != 0) {
            date = timeStamp(value, offset);
            offset += 7;
        }
        double pulseRate = (flags & 0x04) != 0 ? sfloat(value, offset) : 0;
        return new BloodPressureData(deviceId, orNow(date), systolic, diastolic, pulseRate);
    }

    /**
     * The weight of a Weight Measurement, in kg.
     */
    public static double getWeight(byte[] value) {
        boolean isPounds = (value[0] & 0x01) != 0;
        return isPounds ? uint16(value, 1) * 0.01 * 0.45359237 : uint16(value, 1) * 0.005;
    }

    public static String getWeightDate(byte[] value) {
        return orNow((value[0] & 0x02) != 0 ? timeStamp(value, 3) : null);
    }

    public static PedometerData parsePedometer(String deviceId, byte[] value) {
        return new PedometerData(deviceId, timeStamp(value, 0), uint16(value, 7), uint16(value, 9),
                uint16(value, 11), uint16(value, 13), value[15] & 0xFF, value[16] & 0xFF);
    }

    private static String getManufacturerText(List<AdRecord> adRecords) {
        AdRecord record = find(adRecords, AD_TYPE_MANUFACTURER_DATA);
        if (record == null || record.getData().length < 2 || uint16(record.getData(), 0) != COMPANY_ID) {
            return null;
        }
        byte[] data = record.getData();
        return new String(data, 2, data.length - 2, Charset.forName("US-ASCII"));
    }

    private static AdRecord find(List<AdRecord> adRecords, int type) {
        for (AdRecord record : adRecords) {
            if (record.getType() == type) {
                return record;
            }
        }
        return null;
    }

    private static int uint16(byte[] value, int offset) {
        return (value[offset] & 0xFF) | ((value[offset + 1] & 0xFF) << 8);
    }

    /**
     * IEEE 11073 16-bit float: a 4-bit exponent and a 12-bit mantissa, both signed.
     */
    private static double sfloat(byte[] value, int offset) {
        int raw = uint16(value, offset);
        int mantissa = raw & 0x0FFF;
        if (mantissa >= 0x0800) {
            mantissa -= 0x1000;
        }
        int exponent = raw >> 12;
        if (exponent >= 8) {
            exponent -= 16;
        }
        return mantissa * Math.pow(10, exponent);
    }

    private static String timeStamp(byte[] value, int offset) {
        return String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", uint16(value, offset),
                value[offset + 2], value[offset + 3], value[offset + 4], value[offset + 5], value[offset + 6]);
    }

    private static String orNow(String date) {
        if (date != null) {
            return date;
        }
        return String.format(Locale.US, "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS", new Date());
    }
}
