package com.telranix.android;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Status codes recorded during a collection. Codes are kept as strings in the order they were
 * first added; a code added again is kept once, so merged statuses carry no duplicates.
 */
class CollectionStatus {
    private final Set<String> statusCodes = new LinkedHashSet<String>();

    void addStatusCode(int statusCode) {
        statusCodes.add(Integer.toString(statusCode));
    }

    void addAll(Collection<String> codes) {
        statusCodes.addAll(codes);
    }

    Collection<String> getStatusCodes() {
        return statusCodes;
    }
}
