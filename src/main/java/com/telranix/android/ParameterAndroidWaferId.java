/*
 * Keeps a random identifier in persistent storage as "<uuid> <creation millis>" and returns it as
 * parameter 107. A missing or invalid stored value is replaced by a new one.
 */
package com.telranix.android;

import android.content.Context;

import java.util.Date;
import java.util.UUID;

class ParameterAndroidWaferId extends PersistentNativeParameter {

  private static final String WAFER_ID_KEY = "bweum";

  private int errorStatus = 0;

  public ParameterAndroidWaferId(Context context, PersistentStorage storage) {
    super(context, storage);
  }

  @Override
  public Integer error() {
    return (errorStatus != 0) ? errorStatus : null;
  }

  @Override
  public String get() {

    // Set true only when the stored text splits into exactly two space-separated parts, the first
    // parses as a UUID, and the second as milliseconds strictly before now. A malformed value or
    // one with a future timestamp is replaced.
    boolean validResult = false;
    String result = readFromStorage(WAFER_ID_KEY);

    try {
      // Stored value is "<uuid> <creation millis>"
      if (result != null && result.length() > 0) {
        try {
          String[] tmp = result.split(" ");
          if (tmp.length == 2) {
            UUID guid = UUID.fromString(tmp[0]);
            if (guid != null) {
              Date storedDate = new Date(Long.parseLong(tmp[1]));
              Date currentDate = new Date();
              validResult = storedDate.before(currentDate);
            }
          }
        } catch (IllegalArgumentException ex) {
          // wrong UUID or timestamp format
        }
      }

      if (!validResult) {
        result = UUID.randomUUID().toString() + " " + new Date().getTime();
        writeToStorage(WAFER_ID_KEY, result);
        // The new value is committed immediately, and if the commit reports failure, null is
        // returned instead of an identifier that was not saved.
        boolean commitResult = storage.commit();
        if (!commitResult) {
          result = null;
        }
      }

    } catch (Exception ex) {
      // Any other failure sets status 109 and returns whatever value was held at that point.
      errorStatus = 109;
    }

    return result;
  }

  @Override
  public int index() {
    return 107;
  }
}
