package com.calrovia.ble.protocol;

/**
 * Protocol a device advertises: A2 and A3 scales send their weight through different callbacks,
 * A3 is also the blood pressure monitor's, and A4 is the activity tracker's, which is connected for
 * data whatever its broadcast type.
 */
public enum ProtocolType {
    A2, A3, A4
}
