package com.telranix.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

class ParameterDeviceCarrierAllowsVOIP implements NativeParameter {

  /**
   * Android app context, needed for getting the package manager
   */
  private final Context context;

  public ParameterDeviceCarrierAllowsVOIP(Context context) {
    this.context = context;
  }

  @Override
  public Integer error() {
    // No status is ever reported. get() has no try block, so a failure from the package manager
    // propagates to the caller.
    return null;
  }

  /**
   * Indicates if the device supports SIP VOIP.
   *
   * @return "true" or "false", or null below API level 5.
   */
  @Override
  public String get() {
    if (Build.VERSION.SDK_INT >= 5) {
      // Android 2.0
      PackageManager pm = context.getPackageManager();
      return Boolean.toString(pm.hasSystemFeature(PackageManager.FEATURE_SIP_VOIP));
    }
    return null;
  }

  @Override
  public int index() {
    return 83;
  }
}
