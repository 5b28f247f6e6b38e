/*
 * Stand-in for com.telranix.api.CompressionException of the device-fingerprinting SDK's API
 * library, which can't be had: the failure that CompressionFacade reports.
 */
package com.telranix.api;

public class CompressionException extends Exception {

    public CompressionException(String message, Throwable cause) {
        super(message, cause);
    }
}
