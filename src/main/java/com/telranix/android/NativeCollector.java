package com.telranix.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds native parameters in the order they were added and writes them into a payload.
 */
class NativeCollector<T extends NativeParameter> {
    protected final List<T> parameters = new ArrayList<T>();

    protected void add(T parameter) {
        parameters.add(parameter);
    }

    /**
     * Writes each value into its slot unless the slot already holds one, and records each error
     * code in the status. A parameter that throws ends the run; values written before it stay.
     */
    void collect(Payload payload, CollectionStatus status) {
        for (T parameter : parameters) {
            payload.setIfEmpty(parameter.index(), parameter.get());
            Integer error = parameter.error();
            if (error != null) {
                status.addStatusCode(error);
            }
        }
    }
}
