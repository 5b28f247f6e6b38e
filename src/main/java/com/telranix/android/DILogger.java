package com.telranix.android;

import android.util.Log;

/**
 * Process-wide singleton. Logging starts disabled, so debug and info messages are dropped until
 * setEnabled(true); errors are always written.
 */
public class DILogger {
  private static final DILogger loggerInstance = new DILogger();

  private final String LOGGER_TAG = "TelraNix";
  private boolean loggingEnabled = false;
  
  private DILogger() {
  }

  public static DILogger getInstance() {
    return loggerInstance;
  }

  private void logLargeString(String logString){
    if(loggingEnabled){
      if(logString.length() > 4000) {
        Log.d(LOGGER_TAG, logString.substring(0, 4000));
        logLargeString(logString.substring(4000));
      } else {
        Log.d(LOGGER_TAG, logString);
      }
    }
  }

  /**
   * Logs a string to the console at debug level
   *
   * @param logString string to write into the log
   */
  public void logDebug(String logString) {
    if(loggingEnabled){
      Log.d(LOGGER_TAG, logString);
    }
  }
  
  /**
   * Logs a string to the console at error level, even when logging is disabled
   *
   * @param logString string to write into the log
   */
  public void logError(String logString) {
    Log.e(LOGGER_TAG, logString);
  }

  /**
   * Logs a string to the console at info level
   *
   * @param logString string to write into the log
   */
  public void logInfo(String logString) {
    if(loggingEnabled){
      Log.i(LOGGER_TAG, logString);
    }
  }

  /**
   * Enables the DILogger
   *
   * Setting enabled to `false` will disable logging.
   * The default behaviour is that the DILogger is disabled.
   *
   * @param enabled If `false`, logging is disabled.
   */
  public void setEnabled(boolean enabled){
    // Affects every caller, since all of them share the one instance.
    loggingEnabled = enabled;
  }
}
