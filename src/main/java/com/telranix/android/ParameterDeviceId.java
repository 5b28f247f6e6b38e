/*
 * Supplies the telephony device ID as parameter 90. It first reads a cached copy from persistent
 * storage, and queries the TelephonyManager only when nothing is stored and the phone-state
 * permission is held. A freshly read ID is written back so later calls skip the system query. Any
 * exception leaves the ID null and sets error 110.
 */
package com.telranix.android;

import android.content.Context;
import android.telephony.TelephonyManager;

class ParameterDeviceId extends PersistentNativeParameter {

    private static final String DEVICE_ID_KEY = "kngvb";
    private final TelephonyManager telephonyManager;
    private int errorStatus = 0;

    public ParameterDeviceId(TelephonyManager telephonyManager, Context context, PersistentStorage storage) {
        super(context, storage);
        this.telephonyManager = telephonyManager;
    }

    @Override
    public Integer error() {
        return (errorStatus != 0) ? errorStatus : null;
    }

    @Override
    public String get() {
        String deviceId = readFromStorage(DEVICE_ID_KEY);

        if (deviceId == null) {
            try {
                if (readPhonePermissionGranted() && (telephonyManager != null)) {
                    deviceId = telephonyManager.getDeviceId();
                    // A null ID from the system is not cached, because put rejects null and empty
                    // values.
                    writeToStorage(DEVICE_ID_KEY, deviceId);
                }
            } catch (Exception e) {
                errorStatus = 110;
            }
        }

        return deviceId;
    }

    @Override
    public int index() {
        return 90;
    }
}
