package com.telranix.android;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.telranix.api.CompressionException;
import com.telranix.api.CompressionFacade;

import java.util.concurrent.TimeUnit;

/**
 * The class <code>TelraNixCollector</code> can be used to create a string containing all parameters
 * identifying the smart phone in a compressed DI-proprietary format. This string can be sent to the DI server
 * for further processing.
 */
public class TelraNixCollector {
  private static final String LOG_TAG = "TelraNix";

  private final TelraNixUtil telraNixUtil;

  /**
   * Creates an instance
   *
   * @param applicationContext Android application context
   */
  public TelraNixCollector(Context applicationContext) {
    // Passing true turns on private data: the persistent identifiers and the private native
    // parameters.
    this.telraNixUtil = new TelraNixUtil(applicationContext, new JavascriptHandler(applicationContext), true);
    // Compress once up front; the result is discarded
    try {
      CompressionFacade.compress("", 1);
    } catch (CompressionException ex) {
      // ignore
    }
  }

  /**
   * Creates a string containing all parameters identifying the device in a compressed DI-proprietary format.
   * This string provided is intended to be sent to the DI server for further processing.
   * Uses a time limit of 5000 milliseconds.
   *
   * @return The generated string
   *
   * @throws TelraNixException if called from the UI thread or the payload cannot be compressed
   */
  public String collect() throws TelraNixException {
    return this.collect(5000L);
  }

  /**
   * Creates a string containing all parameters identifying the device in a compressed DI-proprietary format.
   * This string provided is intended to be sent to the DI server for further processing.
   *
   * @param timeout Time limit in milliseconds; the time spent on native parameters is deducted from the
   *                limit for the JavaScript collector
   *
   * @return The generated string
   *
   * @throws TelraNixException if called from the UI thread or the payload cannot be compressed
   */
  public String collect(long timeout) throws TelraNixException {
    long start = System.nanoTime();

    // Rejected before any collection work starts.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      throw new TelraNixException("TelraNixCollector.collect() called from the UI thread. Please call " +
              "collect() from a background thread.");
    }

    Payload nativePayload = new Payload();
    // Native failures are swallowed. Parameters added before the failure stay in the payload.
    try {
      this.telraNixUtil.injectNativeParameters(nativePayload);
    } catch (Exception ex) {
      // ignore
    }

    Payload jscPayload = null;
    try {
      // With the 5000 ms default and 1200 ms spent on native parameters, the JavaScript collector
      // gets 3800 ms. The value can be zero or negative if native collection overran the limit.
      long jscTimeout = timeout - TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
      jscPayload = this.telraNixUtil.generateJscPayload(jscTimeout);
    } catch (Exception ex) {
      // ignore
    }

    // generateJscPayload returns an empty payload rather than null on its own failures, so null
    // here means it threw. The JavaScript part goes first in the combination.
    Payload payload = jscPayload != null ? Payload.combine(jscPayload, nativePayload) : nativePayload;
    try {
      // Both failure kinds are logged at debug level and rethrown as TelraNixException
      // without the cause attached.
      return CompressionFacade.compress(payload.toString(), 1);
    } catch (CompressionException ex) {
      Log.d(LOG_TAG, "Corrupt payload", ex);
      throw new TelraNixException("Received corrupt payload from collector");
    } catch (Exception ex) {
      Log.d(LOG_TAG, "Internal Error", ex);
      throw new TelraNixException("Internal Error");
    }
  }

  public String getVersion() {
    return telraNixUtil.getVersion();
  }
}
