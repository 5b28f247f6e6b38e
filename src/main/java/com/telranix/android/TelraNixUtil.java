/*
 * Drives one collection over two sources. injectNativeParameters fills a payload from the
 * non-persistent collector and, when private data is included, the persistent one, then adds
 * collectionStatus to it. generateJscPayload asks the JavaScript handler for its string within a
 * time limit and records each failure kind as a status code. The same CollectionStatus object is
 * shared by every call on the instance.
 */
package com.telranix.android;

import android.content.Context;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Collects the native parameters and the JavaScript payload, recording failures in a collection status.
 */
class TelraNixUtil {
  private final CollectionStatus collectionStatus = new CollectionStatus();
  private final DILogger diLogger = DILogger.getInstance();
  private final JavascriptHandler jscHandler;
  private final boolean includePrivateData;
  private final NonPersistentCollector nonPersistentCollector;
  private PersistentCollector persistentCollector;

  /**
   * Creates an instance
   *
   * @param applicationContext Android application context
   */
  public TelraNixUtil(Context applicationContext, JavascriptHandler jscHandler, boolean includePrivateData) {
    this.jscHandler = jscHandler;
    this.includePrivateData = includePrivateData;
    // The same flag also decides whether the non-persistent collector adds its private parameters.
    nonPersistentCollector = new NonPersistentCollector(new ParametersFactory(), applicationContext, includePrivateData);
    if (includePrivateData) {
      persistentCollector = new PersistentCollector(new ParametersFactory(), applicationContext, new PersistentStorage(applicationContext));
    }
  }

  public Payload generateJscPayload(long jscTimeout) {
    Payload jscPayload = null;
    
    this.diLogger.logDebug("Collecting web parameters with time limit = " + jscTimeout);
    
    try {
      String jscString = this.jscHandler.getPayload(jscTimeout);
      // Only strings beginning with "TF1;" are parsed as a payload. Any other string is treated as
      // error text, logged and recorded as 108.
      if (jscString.startsWith("TF1;")) {
        jscPayload = new Payload(jscString);
      } else {
        this.diLogger.logDebug("JSC failed with error: " + jscString);
        this.collectionStatus.addStatusCode(108);
      }
    } catch (ExecutionException e) {
      this.collectionStatus.addStatusCode(106);
    } catch (TimeoutException e) {
      this.collectionStatus.addStatusCode(105);
    } catch (InterruptedException e) {
      this.collectionStatus.addStatusCode(107);
    }
    
    // Never returns null: on any failure an empty payload is returned so the caller can still
    // combine it with the native one.
    if (jscPayload == null) {
      jscPayload = new Payload();
    }
    return jscPayload;
  }

  public String getVersion() {
    return CollectorUtils.getVersion();
  }

  public void injectNativeParameters(Payload payload){
    if (payload == null) {
      return;
    }
    this.diLogger.logDebug("Collecting native parameters");
    
    this.nonPersistentCollector.collect(payload, collectionStatus);
    
    // persistentCollector exists only when includePrivateData is true, so both checks agree; the
    // null check guards the field, which is not final.
    if(this.includePrivateData && this.persistentCollector != null) {
      this.persistentCollector.collect(payload, collectionStatus);
    }
    
    // Added after both collectors have run, so any codes they recorded are included.
    payload.addCollectionStatus(collectionStatus);
  }
}
