/*
 * Supplies the ANDROID_ID setting as parameter 89. It caches the value in persistent storage under
 * a fixed key, so later reads come from storage first.
 */
package com.telranix.android;

import android.content.Context;
import android.provider.Settings;

class ParameterAndroidId extends PersistentNativeParameter {

  private static final String ANDROID_ID_KEY = "xwijr";

  private int errorStatus = 0;

  public ParameterAndroidId(Context context, PersistentStorage storage) {
    super(context, storage);
  }

  @Override
  public Integer error() {
    return (errorStatus != 0) ? errorStatus : null;
  }

  @Override
  public String get() {
    String result = readFromStorage(ANDROID_ID_KEY);

    // Settings are read only on a storage miss. If reading or writing throws, error() reports 102,
    // and get() returns whatever was read, possibly null.
    if (result == null) {
      try {
        result = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        writeToStorage(ANDROID_ID_KEY, result);
      } catch (Exception ex) {
        errorStatus = 102;
      }
    }

    return result;
  }

  @Override
  public int index() {
    return 89;
  }

}
