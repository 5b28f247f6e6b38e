/*
 * Supplies parameter 91 as the SHA-1 digest of the SIM serial number. The raw serial is cached in
 * persistent storage, and the TelephonyManager is queried only when no cached copy exists and
 * phone-state permission is granted. Any exception sets error 103.
 */
package com.telranix.android;

import android.content.Context;
import android.telephony.TelephonyManager;

class ParameterSha1SimSerialNumber extends PersistentNativeParameter {

    private static final String SIM_SERIAL_NUMBER_KEY = "gntdz";
    private final TelephonyManager telephonyManager;
    private int errorStatus = 0;

    public ParameterSha1SimSerialNumber(TelephonyManager telephonyManager, Context context, PersistentStorage storage) {
        super(context, storage);
        this.telephonyManager = telephonyManager;
    }

    @Override
    public Integer error() {
        return (errorStatus != 0) ? errorStatus : null;
    }

    @Override
    public String get() {
        String simSerialNumber = readFromStorage(SIM_SERIAL_NUMBER_KEY);

        if (simSerialNumber == null) {
            try {
                if (readPhonePermissionGranted() && (telephonyManager != null)) {
                    simSerialNumber = telephonyManager.getSimSerialNumber();
                    // The unhashed serial is what gets stored, so hashing runs on every get,
                    // including for cached values.
                    writeToStorage(SIM_SERIAL_NUMBER_KEY, simSerialNumber);
                }
            } catch (Exception e) {
                errorStatus = 103;
            }
        }

        // A null serial, whether from missing permission, a missing TelephonyManager or an
        // exception, is returned as null rather than hashed.
        return (simSerialNumber == null) ? null : CollectorUtils.sha1(simSerialNumber);
    }

    @Override
    public int index() {
        return 91;
    }

}
