/*
 * Mutable holder with a getter and a setter for each of its seventeen fields. Nothing is validated
 * or derived, so each value is whatever the last setter call wrote, and fields never set stay null
 * (strings) or 0 (ints). SearchCallback.onSearchResults and PairCallback.onPairResults hand it to
 * the caller, and nothing here is synchronized across threads.
 */
package com.calrovia.ble.bean;

/**
 * A device as the SDK knows it: what it advertises (name, type code, protocol, ids, Bluetooth
 * address), what pairing reads from it (see LsBleManager), and the user it is bound to.
 */
public class LsDeviceInfo {

    /**
     * In PacketParser's advertising layout the device id is 12 hex digits. DevicesTest expects it
     * in the device_id column, for example "A1B2C3D4E5F1".
     */
    private String deviceId;
    private String deviceSn;
    private String deviceName;
    /**
     * The 8 hex digits that follow the device id in the manufacturer text, for example "0000BC01".
     */
    private String broadcastID;
    private String deviceType;
    /**
     * The pair info characteristic reads as "password,maximum users". This field and
     * maxUserQuantity correspond to its two parts.
     */
    private String password;
    /**
     * These strings, with deviceSn, match the Device Information characteristics that PacketParser
     * lists: model 0x2A24, serial 0x2A25, firmware 0x2A26, hardware 0x2A27, software 0x2A28 and
     * manufacturer 0x2A29.
     */
    private String modelNumber;
    private String softwareVersion;
    private String hardwareVersion;
    private String firmwareVersion;
    private String manufactureName;
    private String systemId;
    /**
     * The user slot n bound by writing "n;name" to the users characteristic. DevicesTest expects 0
     * for the scale and 1 and 2 for the monitor's two users.
     */
    private int deviceUserNumber;
    /**
     * "A2", "A3" or "A4": the first two characters of the manufacturer text, as
     * PacketParser.getProtocolType accepts them.
     */
    private String protocolType;
    private int maxUserQuantity;
    private int pairStatus;
    private String macAddress;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceSn() {
        return deviceSn;
    }

    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getBroadcastID() {
        return broadcastID;
    }

    public void setBroadcastID(String broadcastID) {
        this.broadcastID = broadcastID;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getManufactureName() {
        return manufactureName;
    }

    public void setManufactureName(String manufactureName) {
        this.manufactureName = manufactureName;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public int getDeviceUserNumber() {
        return deviceUserNumber;
    }

    public void setDeviceUserNumber(int deviceUserNumber) {
        this.deviceUserNumber = deviceUserNumber;
    }

    public String getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(String protocolType) {
        this.protocolType = protocolType;
    }

    public int getMaxUserQuantity() {
        return maxUserQuantity;
    }

    public void setMaxUserQuantity(int maxUserQuantity) {
        this.maxUserQuantity = maxUserQuantity;
    }

    public int getPairStatus() {
        return pairStatus;
    }

    public void setPairStatus(int pairStatus) {
        this.pairStatus = pairStatus;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }
}
