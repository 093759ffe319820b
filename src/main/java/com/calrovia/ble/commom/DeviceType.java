package com.calrovia.ble.commom;

/**
 * The devices the SDK knows: each has its sensor type code and the 16-bit UUID of the measurement
 * service it advertises (see PacketParser).
 */
public enum DeviceType {
    SPHYGMOMANOMETER("08", 0x1810),
    WEIGHT_SCALE("02", 0x181D),
    PEDOMETER("04", 0x183E);

    private final String code;
    private final int serviceUuid;

    DeviceType(String code, int serviceUuid) {
        this.code = code;
        this.serviceUuid = serviceUuid;
    }

    public String getCode() {
        return code;
    }

    public int getServiceUuid() {
        return serviceUuid;
    }

    /**
     * The type whose measurement service has this UUID, or null.
     */
    public static DeviceType fromServiceUuid(int uuid) {
        for (DeviceType type : values()) {
            if (type.serviceUuid == uuid) {
                return type;
            }
        }
        return null;
    }

    /**
     * The type with this sensor type code, or null.
     */
    public static DeviceType fromCode(String code) {
        for (DeviceType type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
