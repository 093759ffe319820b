package com.calrovia.ble.commom;

/**
 * What a search looks for: the first character of the device MAC string that a device advertises
 * (see PacketParser).
 */
public enum BroadcastType {
    PAIR('1');

    private final char code;

    BroadcastType(char code) {
        this.code = code;
    }

    public char getCode() {
        return code;
    }
}
