/*
 * Static lookups of app and phone facts: label, version name and code, Android release, brand,
 * model, and the first non-loopback IPv4 address along with its interface's hardware address. The
 * two network methods share getLocalInetAddress, so both describe the same interface. Each of them
 * falls back to an empty string when nothing is found or the network query fails.
 */
package com.zenvetra.freight.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * 应用与设备信息
 */
public class PackageUtils {

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getVersionName(Context context) {
        // Delegates to AppUpdateUtil, so the page and the update check see the same version name.
        return AppUpdateUtil.getInstance().getAppVersionName(context);
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Returns 0 when the package manager does not know this package.
            return 0;
        }
    }

    // 系统版本号
    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    // 手机厂商
    public static String getSystemDevice() {
        return Build.BRAND;
    }

    // 手机型号
    public static String getSystemModel() {
        return Build.MODEL;
    }

    // 本机IP所在网卡的MAC地址
    public static String getLocalMacAddressFromIp() {
        try {
            InetAddress ip = getLocalInetAddress();
            // Without a usable IPv4 address no MAC lookup is made, and the result is the empty
            // string.
            byte[] mac = ip == null ? null : NetworkInterface.getByInetAddress(ip).getHardwareAddress();
            if (mac == null) {
                return "";
            }
            StringBuilder builder = new StringBuilder();
            for (byte b : mac) {
                if (builder.length() > 0) {
                    builder.append(':');
                }
                // Formatter treats a Byte as unsigned 8 bits, so -1 prints as ff. The bytes 0x0a
                // and 0xff give "0a:ff".
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (SocketException e) {
            e.printStackTrace();
            return "";
        }
    }

    // 本机IPv4地址
    public static String getIP(Context context) {
        try {
            InetAddress ip = getLocalInetAddress();
            return ip == null ? "" : ip.getHostAddress();
        } catch (SocketException e) {
            e.printStackTrace();
            return "";
        }
    }

    private static InetAddress getLocalInetAddress() throws SocketException {
        // Returns the first match in the order the interfaces and their addresses are listed. It
        // returns null when only loopback or IPv6 addresses exist.
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                    return address;
                }
            }
        }
        return null;
    }
}
