package com.telranix.android;

/**
 * One device value of the native payload.
 */
interface NativeParameter {

    /**
     * @return the status code of the last failed read, or null when there was none
     */
    Integer error();

    /**
     * @return the value, or null when it is not available
     */
    String get();

    /**
     * @return the slot of the value in the {@link Payload}
     */
    int index();
}
