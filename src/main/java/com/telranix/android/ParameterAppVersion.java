/*
 * Reports the host app's own versionName as parameter 117. If the lookup throws, get() returns
 * null and error() returns 112.
 */
package com.telranix.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

class ParameterAppVersion implements NativeParameter {
  private final Context context;
  /**
   * Zero means no failure, which error() reports as null; it is set only by get().
   */
  private int errorStatus = 0;

  public ParameterAppVersion(Context context) {
    this.context = context;
  }

  @Override
  public Integer error() {
    return (errorStatus != 0) ? errorStatus : null;
  }

  @Override
  public String get() {
    String result = null;
    try {
      PackageManager pm = context.getPackageManager();
      PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
      result = pi.versionName;
    } catch (Exception e) {
      errorStatus = 112;
    }
    return result;
  }

  @Override
  public int index() {
    return 117;
  }
}
