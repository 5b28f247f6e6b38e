/*
 * Runs an HTML page in a WebView built on the main thread and exposes what the page reports as a
 * Future of a string. The page signals that it is running by calling start(), which releases
 * validLatch for validate(), and finishes by calling resolve() or reject(), which go through set()
 * or setException() and release resultLatch for get(). Once resultLatch has been released, later
 * calls to set() or setException() are ignored. cancel() never stops the page, so callers wait
 * either without limit through get() or up to a limit through get(timeout, unit).
 */
package com.telranix.android;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

class JavaScriptFuture implements Future<String> {
  /**
   * Written on the thread that runs the callbacks and read by waiting threads only after
   * resultLatch is released, which orders the write before the read.
   */
  private volatile String result = null;
  private volatile Throwable error = null;
  private final DILogger diLogger = DILogger.getInstance();
  
  /**
   * validLatch opens when the page calls start() or when any error is recorded; resultLatch opens
   * once, when a result or an error is stored.
   */
  private final CountDownLatch validLatch = new CountDownLatch(1);
  private final CountDownLatch resultLatch = new CountDownLatch(1);

  /**
   * Methods the page calls from JavaScript; each logging call is wrapped so that a logging failure
   * cannot keep a latch from being released.
   */
  private class Callback {
    @JavascriptInterface
    public void start() {
      try {
        diLogger.logDebug("Sending WebView validation signal");
      } catch (Throwable ignore) {
        // ignore
      }
      validLatch.countDown();
    }

    @JavascriptInterface
    public void resolve(final String payload) {
      try {
        diLogger.logDebug("Received payload callback");
      } catch (Throwable ignore) {
        // ignore
      }
      set(payload);
    }

    @JavascriptInterface
    public void reject(final String message) {
      try {
        diLogger.logDebug("Received error callback");
      } catch (Throwable ignore) {
        // ignore
      }
      // A reject message surfaces from get() as an ExecutionException wrapping a
      // TelraNixException.
      setException(new TelraNixException(message).fillInStackTrace());
    }
  }

  /**
   * Returns as soon as the Runnable is posted, and the WebView is built later on the main thread.
   * A waiting get() must therefore not run on the main thread, since the posted Runnable could
   * then never run. Any failure while building the WebView is stored through setException(), so
   * get() throws ExecutionException.
   */
  public JavaScriptFuture(final Context fContext, final String fHtmlPage) {
    // Build the WebView on the main thread
    Handler h = new Handler(Looper.getMainLooper());
    h.post(new Runnable() {
      @Override
      public void run() {
        try {
          // Deploy WebView
          WebView wv = new WebView(fContext);
          wv.setWebViewClient(new WebViewClient());
          wv.getSettings().setJavaScriptEnabled(true);
          wv.getSettings().setDefaultTextEncodingName("UTF-8");
          diLogger.logDebug("Created WebView");

          // Expose JavaScript callbacks
          final Callback callback = new Callback();
          // Generic emulators on API 9 and 10
          if (Build.DEVICE.startsWith("generic") &&
              (Build.VERSION.SDK_INT == 9 ||
                  Build.VERSION.SDK_INT == 10)) {
            // Route callbacks through prompt() as JSON {method, arguments} instead of addJavascriptInterface()
            wv.setWebChromeClient(new WebChromeClient() {
              @Override
              public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                try {
                  JSONObject json = new JSONObject(message);
                  String method = json.getString("method");
                  JSONArray arguments = json.getJSONArray("arguments");

                  String[] strs = new String[arguments.length()];
                  Class[] params = new Class[arguments.length()];
                  for (int i = 0; i < arguments.length(); ++i) {
                    strs[i] = arguments.getString(i);
                    params[i] = strs[i].getClass();
                  }

                  Method m = callback.getClass().getMethod(method, params);
                  m.invoke(callback, (Object[]) strs);
                  result.confirm();
                } catch (Throwable ex) {
                  setException(ex);
                  result.cancel();
                }
                return true;
              }
            });
          } else {
            // The page reaches the callbacks through the global object named "TelraNix"; only
            // @JavascriptInterface methods are callable.
            wv.addJavascriptInterface(callback, "TelraNix");
          }

          // Launch JavaScript
          wv.loadDataWithBaseURL(null, fHtmlPage, "text/html", "UTF-8", null);
          diLogger.logDebug("Started JSC");
        } catch (Throwable ex) {
          setException(ex);
        }
      }
    });
    diLogger.logDebug("Posted request to main looper");
  }

  /**
   * Stores the page's result. It does nothing if a result or an error is already set.
   */
  private void set(String result) {
    if (resultLatch.getCount() != 0) {
      try {
        diLogger.logDebug("Setting script result");
      } catch (Throwable ignore) {
        // ignore
      }
      this.result = result;
      resultLatch.countDown();
    }
  }

  private void setException(Throwable t) {
    if (resultLatch.getCount() != 0) {
      // Also releases validLatch, so validate() stops waiting on an error and returns true.
      validLatch.countDown();
      try {
        diLogger.logError("Script error: " + t.getMessage());
      } catch (Throwable ignore) {
        // ignore
      }
      this.error = t;
      resultLatch.countDown();
    }
  }

  @Override
  public boolean cancel(boolean mayInterruptIfRunning) {
    // Always returns false and leaves the page running; isCancelled() agrees by always returning
    // false.
    return false;
  }

  @Override
  public String get() throws InterruptedException, ExecutionException {
    diLogger.logDebug("Waiting for result signal");
    resultLatch.await();
    diLogger.logDebug("Received signal");
    if (error != null) {
      throw new ExecutionException(error);
    }
    return result;
  }

  @Override
  public String get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
    diLogger.logDebug("Waiting for result signal");
    // On a timeout nothing is stored, so a later call can still receive the result.
    if (!resultLatch.await(timeout, unit)) {
      throw new TimeoutException();
    }
    diLogger.logDebug("Received signal");
    if (error != null) {
      throw new ExecutionException(error);
    }
    return result;
  }

  @Override
  public boolean isCancelled() {
    return false;
  }

  @Override
  public boolean isDone() {
    return resultLatch.getCount() == 0;
  }

  /**
   * Returns true once the page has called start() or an error was recorded, and false if neither
   * happens within timeoutMillis.
   */
  public boolean validate(long timeoutMillis) throws InterruptedException {
    return validLatch.await(timeoutMillis, TimeUnit.MILLISECONDS);
  }
}
