/*
 * Reports the network country ISO code as parameter 85. error() always returns null.
 */
package com.telranix.android;

import android.telephony.TelephonyManager;

class ParameterDeviceCarrierISOCode implements NativeParameter {
  
  private final TelephonyManager telephonyManager;

  public ParameterDeviceCarrierISOCode(TelephonyManager telephonyManager) {
    this.telephonyManager = telephonyManager;
  }

  @Override
  public Integer error() {
    return null;
  }

  @Override
  public String get() {
    // NonPersistentCollector passes the system service without checking it, so a missing service
    // yields null here.
    return this.telephonyManager != null ? this.telephonyManager.getNetworkCountryIso() : null;
  }

  @Override
  public int index() {
    return 85;
  }
}
