/*
 * A read-only set of app and phone facts handed to the page as JSON. fastjson builds the keys from
 * the getters, so renaming a getter renames the key that BridgeCallsTest checks, such as appName
 * or versionCode.
 */
package com.zenvetra.freight.entity;

/**
 * 设备信息，以JSON返回给H5页面
 */
public class DeviceInfoEntity {

    private String appName;
    private String versionName;
    private int versionCode;
    private String systemVersion;
    private String systemDevice;
    private String systemModel;
    /**
     * The bridge test accepts either an empty string or six lowercase hex pairs joined by colons.
     */
    private String macAddress;
    /**
     * That test accepts it empty or as a dotted IPv4 address.
     */
    private String ip;

    public DeviceInfoEntity(String appName, String versionName, int versionCode, String systemVersion,
                            String systemDevice, String systemModel, String macAddress, String ip) {
        this.appName = appName;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.systemVersion = systemVersion;
        this.systemDevice = systemDevice;
        this.systemModel = systemModel;
        this.macAddress = macAddress;
        this.ip = ip;
    }

    public String getAppName() {
        return appName;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public String getSystemDevice() {
        return systemDevice;
    }

    public String getSystemModel() {
        return systemModel;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getIp() {
        return ip;
    }
}
