package com.telranix.android;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Creates the native parameters. Those with a class of their own are built from it; the others
 * get their value here, once, when they are created.
 * <p>
 * Slots that the JavaScript collector fills too (34, 41 to 44, 55 to 57) hold the same kind of
 * value as the script writes there, time zone offsets in minutes west of UTC included; the others
 * are slots the script leaves to the native side.
 */
class ParametersFactory {

    /**
     * A parameter whose value and status are fixed when it is created.
     */
    private static final class FixedParameter implements NativeParameter {
        private final int index;
        private final String value;
        private final Integer errorStatus;

        FixedParameter(int index, String value, Integer errorStatus) {
            this.index = index;
            this.value = value;
            this.errorStatus = errorStatus;
        }

        @Override
        public Integer error() {
            return errorStatus;
        }

        @Override
        public String get() {
            return value;
        }

        @Override
        public int index() {
            return index;
        }
    }

    NativeParameter newSha1WifiMac(Context context) {
        return new ParameterSha1WifiMac(context);
    }

    NativeParameter newJailbroken() {
        return new ParameterJailbroken();
    }

    NativeParameter newRandomId() {
        return new FixedParameter(95, UUID.randomUUID().toString(), null);
    }

    NativeParameter newDeviceModel() {
        return new FixedParameter(82, Build.MODEL, null);
    }

    NativeParameter newDeviceOSVersion() {
        return new FixedParameter(92, Build.VERSION.RELEASE, null);
    }

    NativeParameter newDeviceUserLanguage() {
        return new FixedParameter(34, Locale.getDefault().toLanguageTag(), null);
    }

    NativeParameter newBrowserLocalTimeUTC(Date currentTime) {
        return new FixedParameter(43, Long.toString(currentTime.getTime()), null);
    }

    /**
     * The standard-time offset in hours, e.g. "1" or "5.5"; it is the smaller of the two offsets
     * on either hemisphere.
     */
    NativeParameter newDeviceUserTimeZone(int januaryOffset, int julyOffset) {
        double hours = Math.min(januaryOffset, julyOffset) / 3600000.0;
        String value = (hours == Math.rint(hours)) ? Long.toString((long) hours) : Double.toString(hours);
        return new FixedParameter(44, value, null);
    }

    NativeParameter newFixedPastDateTime() {
        return new ParameterFixedPastDateTime();
    }

    NativeParameter newDeviceWinterTZOffset(int januaryOffset) {
        return new FixedParameter(55, Integer.toString(-januaryOffset / 60000), null);
    }

    NativeParameter newDeviceSummerTZOffset(int julyOffset) {
        return new FixedParameter(56, Integer.toString(-julyOffset / 60000), null);
    }

    /**
     * "true" when the zone uses daylight saving and the current offset is the larger of the two.
     */
    NativeParameter newDeviceDstActive(Calendar currentCal, int januaryOffset, int julyOffset) {
        boolean active = (januaryOffset != julyOffset)
                && (DateTimeUtility.getLocalTimeOffset(currentCal) == Math.max(januaryOffset, julyOffset));
        return new FixedParameter(42, Boolean.toString(active), null);
    }

    NativeParameter newDeviceDstSupported(int januaryOffset, int julyOffset) {
        return new FixedParameter(41, Boolean.toString(januaryOffset != julyOffset), null);
    }

    /**
     * Same format as {@link ParameterFixedPastDateTime}, which fills the matching slot.
     */
    NativeParameter newBrowserLocaleTimeString(Date currentTime) {
        return new FixedParameter(57,
                DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL).format(currentTime), null);
    }

    NativeParameter newDeviceCarrierAllowsVOIP(Context context) {
        return new ParameterDeviceCarrierAllowsVOIP(context);
    }

    NativeParameter newDeviceCarrierName(TelephonyManager telephonyManager) {
        return new ParameterDeviceCarrierName(telephonyManager);
    }

    NativeParameter newDeviceCarrierISOCode(TelephonyManager telephonyManager) {
        return new ParameterDeviceCarrierISOCode(telephonyManager);
    }

    NativeParameter newDeviceCarrierMCC(String mcc, Integer mccMncStatus) {
        return new FixedParameter(86, mcc, mccMncStatus);
    }

    NativeParameter newDeviceCarrierMNC(String mnc, Integer mccMncStatus) {
        return new FixedParameter(87, mnc, mccMncStatus);
    }

    NativeParameter newNativeCollectorVersion() {
        return new FixedParameter(97, CollectorUtils.getVersion(), null);
    }

    NativeParameter newOsName() {
        return new FixedParameter(93, System.getProperty("os.name"), null);
    }

    NativeParameter newOsVersion() {
        return new FixedParameter(94, System.getProperty("os.version"), null);
    }

    NativeParameter newAppVersion(Context context) {
        return new ParameterAppVersion(context);
    }

    PersistentNativeParameter newAndroidId(Context context, PersistentStorage storage) {
        return new ParameterAndroidId(context, storage);
    }

    PersistentNativeParameter newDeviceId(TelephonyManager telephonyManager, Context context,
            PersistentStorage storage) {
        return new ParameterDeviceId(telephonyManager, context, storage);
    }

    PersistentNativeParameter newSha1SimSerialNumber(TelephonyManager telephonyManager, Context context,
            PersistentStorage storage) {
        return new ParameterSha1SimSerialNumber(telephonyManager, context, storage);
    }

    PersistentNativeParameter newAndroidWaferId(Context context, PersistentStorage storage) {
        return new ParameterAndroidWaferId(context, storage);
    }
}
