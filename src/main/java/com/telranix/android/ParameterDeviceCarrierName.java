/*
 * Reports the network operator name as parameter 84. It returns null when no TelephonyManager was
 * supplied and never reports an error code.
 */
package com.telranix.android;

import android.telephony.TelephonyManager;

class ParameterDeviceCarrierName implements NativeParameter {
  
  private final TelephonyManager telephonyManager;

  public ParameterDeviceCarrierName(TelephonyManager telephonyManager) {
    this.telephonyManager = telephonyManager;
  }

  @Override
  public Integer error() {
    return null;
  }

  @Override
  public String get() {
    return telephonyManager != null ? telephonyManager.getNetworkOperatorName() : null;
  }

  @Override
  public int index() {
    return 84;
  }
}
