/*
 * Produces parameter 88 as the SHA-1 digest of the Wi-Fi MAC address. getWifiMac asks WifiManager
 * first, and only when ACCESS_WIFI_STATE is granted. If that returns the fixed value
 * 02:00:00:00:00:00, it falls back to the hardware address of the wlan0 network interface. get
 * hashes whatever string results, returns null when no address is found, and sets error 101 on any
 * exception.
 */
package com.telranix.android;

import android.Manifest;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

class ParameterSha1WifiMac implements NativeParameter {
    private final Context context;
    private int errorStatus = 0;

    public ParameterSha1WifiMac(Context context) {
        this.context = context;
    }

    /**
     * Returns the argument unchanged when no wlan0 interface exists, when it has no hardware
     * address, or when enumeration throws SocketException. In those cases the caller ends up
     * hashing the fixed value itself.
     */
    private String getMacAddressFromNetworkInterfaces(final String macMarshmallow) {
        try {
            final List<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (final NetworkInterface networkInterface : networkInterfaces) {
                // only the wlan0 (wifi) interface is checked for the mac
                if (networkInterface.getName().equalsIgnoreCase("wlan0")) {
                    final byte[] macBytes = networkInterface.getHardwareAddress();
                    if (macBytes == null) {
                        return macMarshmallow;
                    }

                    final StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes) {
                        // Each byte becomes two uppercase hex digits and a colon. Formatter treats
                        // a negative byte as unsigned, so (byte) 0xAB appends "AB:".
                        res1.append(String.format("%02X:", b));
                    }

                    // Removes the trailing colon, so six bytes give a 17-character string such as
                    // "AB:CD:EF:01:23:45". An empty address gives "".
                    if (res1.length() > 0) {
                        res1.deleteCharAt(res1.length() - 1);
                    }

                    return res1.toString();
                }
            }
        } catch (final SocketException ignored) {
            // ignore errors
        }
        return macMarshmallow;
    }

    private String getWifiMac(final Context context) {
        String macAddress = null;

        // A result of 0 is PackageManager.PERMISSION_GRANTED. Without this permission macAddress
        // stays null and the method returns null.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == 0) {
            final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    macAddress = wifiInfo.getMacAddress();
                }
            }
        }

        final String macMarshmallow = "02:00:00:00:00:00";
        // Only an exact match with the fixed value triggers the interface lookup. Any other
        // address, or null, is returned as is.
        return (macAddress != null && macAddress.equals(macMarshmallow))
                ? getMacAddressFromNetworkInterfaces(macMarshmallow) : macAddress;
    }

    @Override
    public Integer error() {
        return (errorStatus != 0) ? errorStatus : null;
    }

    @Override
    public String get() {
        String sha1WifiMac = null;

        try {
            final String wifiMac = getWifiMac(context);
            if (wifiMac != null) {
                sha1WifiMac = CollectorUtils.sha1(wifiMac);
            }
        } catch (Exception ignored) {
            errorStatus = 101;
        }

        return sha1WifiMac;
    }

    @Override
    public int index() {
        return 88;
    }
}
