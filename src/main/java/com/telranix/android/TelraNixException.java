package com.telranix.android;

/**
 * Thrown when a collection cannot produce a payload: collect() called from the UI thread, a
 * payload that cannot be compressed, or a JavaScript collector that fails.
 */
public class TelraNixException extends Exception {

    public TelraNixException(String message) {
        super(message);
    }
}
