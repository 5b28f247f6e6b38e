/*
 * Builds the native parameters that are computed fresh for each collector instance, adding them
 * through the inherited add() in a fixed order. The constructor takes one time snapshot before
 * anything is added, so local time, winter and summer offsets and both DST parameters all derive
 * from the same instant. The carrier MCC and MNC are read just before their two parameters are
 * added. The three parameters in addPrivateNativeParameters are added only when collectTypeB is
 * true.
 */
package com.telranix.android;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

class NonPersistentCollector extends NativeCollector<NativeParameter> {

  private final ParametersFactory parametersFactory;
  private final Context context;
  
  /**
   * Local offsets in milliseconds at midnight of the 15 January and 15 July nearest to
   * currentTime.
   */
  private int januaryOffset;
  private int julyOffset;
  private Date currentTime;
  private Calendar currentCal;
  /**
   * Stays null unless reading the operator threw, then 110. mcc and mnc stay null when there is no
   * operator string.
   */
  private Integer mccMncStatus;
  private String mcc;
  private String mnc;

  NonPersistentCollector(ParametersFactory parametersFactory, Context context, boolean collectTypeB) {

    this.parametersFactory = parametersFactory;
    this.context = context;

    // Must run before addPublicNativeParameters, which reads currentTime, currentCal and both
    // offsets.
    setUpCurrentTime();
    
    addPublicNativeParameters();

    if (collectTypeB) {
      addPrivateNativeParameters();
    }
}

  private void addPrivateNativeParameters() {
    add(parametersFactory.newSha1WifiMac(context));
    add(parametersFactory.newJailbroken());
    add(parametersFactory.newRandomId());
  }

  private void addPublicNativeParameters() {
    add(parametersFactory.newDeviceModel());
    add(parametersFactory.newDeviceOSVersion());
    add(parametersFactory.newDeviceUserLanguage());
    add(parametersFactory.newBrowserLocalTimeUTC(currentTime));
    add(parametersFactory.newDeviceUserTimeZone(januaryOffset, julyOffset));
    add(parametersFactory.newFixedPastDateTime());
    add(parametersFactory.newDeviceWinterTZOffset(januaryOffset));
    add(parametersFactory.newDeviceSummerTZOffset(julyOffset));
    add(parametersFactory.newDeviceDstActive(currentCal, januaryOffset, julyOffset));
    add(parametersFactory.newDeviceDstSupported(januaryOffset, julyOffset));
    add(parametersFactory.newBrowserLocaleTimeString(currentTime));
    add(parametersFactory.newDeviceCarrierAllowsVOIP(context));

    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(
    Context.TELEPHONY_SERVICE);
    add(parametersFactory.newDeviceCarrierName(telephonyManager));
    add(parametersFactory.newDeviceCarrierISOCode(telephonyManager));

    // Without a telephony service the name and ISO parameters get null and return null, and the
    // MCC/MNC step is skipped, leaving both null.
    if (telephonyManager != null) {
      setUpMccMnc(telephonyManager);
    }

    add(parametersFactory.newDeviceCarrierMCC(mcc, mccMncStatus));
    add(parametersFactory.newDeviceCarrierMNC(mnc, mccMncStatus));

    add(parametersFactory.newNativeCollectorVersion());
    add(parametersFactory.newOsName());
    add(parametersFactory.newOsVersion());
    add(parametersFactory.newAppVersion(context));
  }

  private void setUpCurrentTime() {
    currentTime = new Date();
    currentCal = GregorianCalendar.getInstance();
    currentCal.setTime(currentTime);
    // Example: on 1 March, 15 January of this year is past, so it is compared with 15 January of
    // next year. Being about 45 days away against about 320, this year's date is used.
    januaryOffset = DateTimeUtility.getNearbyLocalTimeOffset(currentTime, 1, 15);
    julyOffset = DateTimeUtility.getNearbyLocalTimeOffset(currentTime, 7, 15);
  }

  private void setUpMccMnc(TelephonyManager telephonyManager) {
    try {
      String operator;
      // CDMA phones read the SIM operator, and all other phone types read the registered network
      // operator.
      if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
        // get the SIM operator for CDMA mobile phones
        operator = telephonyManager.getSimOperator();
      } else {
        // put regular network operator
        operator = telephonyManager.getNetworkOperator();
      }
      if (!TextUtils.isEmpty(operator)) {
        // Example: "310260" gives mcc "310" and mnc "260". An operator of three characters or
        // fewer goes entirely into mcc, and mnc stays null.
        if (operator.length() <= 3 /* There should be at least a MCC and MNC */) {
          mcc = operator;
        } else {
          mcc = operator.substring(0, 3);
          mnc = operator.substring(3);
        }
      }
    } catch (Exception e) {
      // Both the MCC and the MNC parameter receive this status, along with whatever mcc held
      // before the exception.
      mccMncStatus = 110;
    }
  }
}
