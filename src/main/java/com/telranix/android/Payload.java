/*
 * Holds collected values as an ordered list of string slots, serialised as semicolon-terminated
 * text. Slot 0 is the TF1 prefix, slot 1 a three-digit version, and by default slots 2 to 117 hold
 * parameters addressed by index, with slot 118 a trailing value kept apart from them. Instances
 * start empty, are parsed from a string, or come from combine. combine merges two payloads slot by
 * slot, preferring the first payload's non-empty values except in a few slots where the second
 * wins, and pools the collection status codes of both.
 */
package com.telranix.android;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

// CHECKSTYLE.OFF: FinalClass
public class Payload {
// CHECKSTYLE.ON: FinalClass

    static final String BASE_VERSION = "028";
    static final int BASE_VERSION_PAYLOAD_PART_COUNT = 118;
    static final String PREFIX = "TF1";

    private static final int BROWSER_LOCALE_TIME_STRING_INDEX = 57;
    private static final int FIXED_PAST_DATE_TIME_INDEX = 45;
    private static final int NAVIGATOR_PLATFORM_INDEX = 31;
    private static final int COLLECTION_STATUS_INDEX = 103;

    private static final DILogger diLogger = DILogger.getInstance();

    /**
     * The capacity matches the default 119 slots: prefix, version, 116 parameter slots and the
     * trailing slot.
     */
    private final ArrayList<String> parts = new ArrayList<String>(119);

    Payload() {
        init();
    }

    Payload(String payloadString) {
        // A null or unprefixed string yields a default empty payload instead of throwing.
        if ((payloadString == null) || !payloadString.startsWith(Payload.PREFIX)) {
            diLogger.logDebug("Invalid payload string");
            init();
        } else {
            // -1 -> don't remove trailing empty strings (due to trailing ; we won't get empty one)
            final String[] elements = payloadString
                    .replaceFirst(";$", "")
                    .split(";", -1);
            // For example, "TF1;028;a;;b;" loses its final ';' and splits into TF1, 028, a, an
            // empty string and b.
            init(elements);
        }
    }

    public static Payload combine(Payload payload1, Payload payload2) {
        final Payload payload = new Payload();
        // Versions are parsed as decimal numbers, so "027" and "028" give 28, which is written
        // back as "028". A non-numeric version throws NumberFormatException.
        int bestVersion = Math.max(Integer.parseInt(payload1.get(1), 10), Integer.parseInt(payload2.get(1), 10));
        payload.set(1, String.format("%03d", bestVersion));
        // Grows the result to the size of the larger input by inserting empty slots before the
        // last slot, so the trailing slot stays last.
        for (int i = Math.max(payload1.size(), payload2.size()); payload.size() < i;) {
            payload.parts.add(payload.size() - 1, "");
        }
        // The loop stops before the last slot, which is copied from payload1 after the loop.
        for (int i = 2; i < payload.size() - 1; i++) {
            if (Payload.COLLECTION_STATUS_INDEX == i) {
                CollectionStatus status = new CollectionStatus();
                mergeStatusCodes(status, i, payload1, payload2);
                payload.addCollectionStatus(status);
            } else if (((Payload.FIXED_PAST_DATE_TIME_INDEX == i) && payload2.get(i).length() > 0)
                    || ((Payload.BROWSER_LOCALE_TIME_STRING_INDEX == i) && payload2.get(i).length() > 0)
                    || ((Payload.NAVIGATOR_PLATFORM_INDEX == i) && payload2.get(i).length() > 0)) {
                if (payload2.get(i).length() > 0) {
                    payload.set(i, payload2.get(i));
                }
            } else {
                // By the general rule, payload1's non-empty value wins; otherwise payload2's value
                // is taken, even if it is empty. The size-1 bounds keep either payload's trailing
                // slot from being read as a parameter.
                if ((i < payload1.size() - 1) && (payload1.get(i).length() > 0)) {
                    payload.set(i, payload1.get(i));
                } else if (i < payload2.size() - 1) {
                    payload.set(i, payload2.get(i));
                }
            }
        }
        payload.set(payload.size() - 1, payload1.get(payload1.size() - 1));
        return payload;
    }

    private void init() {
        parts.add(Payload.PREFIX);
        parts.add(Payload.BASE_VERSION);
        for (int i = 2; i < Payload.BASE_VERSION_PAYLOAD_PART_COUNT + 1; i++) {
            parts.add("");
        }
    }

    private void init(String[] newParts) {
        if ((newParts != null) && (newParts.length >= 2)) {
            parts.add(Payload.PREFIX);
            int version = Integer.parseInt(newParts[1]);
            // Versions older than BASE_VERSION are raised to it, and newer ones are kept.
            if (version < Integer.parseInt(Payload.BASE_VERSION)) {
                parts.add(Payload.BASE_VERSION);
            } else {
                parts.add(newParts[1]);
            }

            int length = newParts.length;
            // From version 24 on, the last element is the trailing value, so it is left out of the
            // parameter copy and appended at the end. Earlier versions get an empty trailing slot.
            if (version >= 24) {
                length--;
            }

            for (int i = 2; i < length; i++) {
                parts.add(newParts[i]);
            }

            // Pads with empty strings up to index 117 so that the trailing slot lands at 118.
            // Inputs with more elements get no padding and keep their extra slots.
            for (int i = length; Payload.BASE_VERSION_PAYLOAD_PART_COUNT > i; i++) {
                parts.add("");
            }

            if (version >= 24) {
                parts.add(newParts[newParts.length - 1]);
            } else {
                parts.add("");
            }
        } else {
            init();
        }
    }

    /**
     * Adds the '/'-separated codes found in slot i of each payload to coll, payload1's first.
     * Empty slots add nothing.
     */
    private static void mergeStatusCodes(CollectionStatus coll, int i, Payload payload1, Payload payload2) {
        if (payload1.get(i).length() > 0) {
            coll.addAll(Arrays.asList(payload1.get(i).split("/", -1)));
        }
        if (payload2.get(i).length() > 0) {
            coll.addAll(Arrays.asList(payload2.get(i).split("/", -1)));
        }
    }

    /**
     * Combines the '/'-separated codes already in the collection-status slot with the new ones,
     * then writes the result back joined by '/'.
     */
    public void addCollectionStatus(CollectionStatus collectionStatus) {
        String existing = get(COLLECTION_STATUS_INDEX);
        CollectionStatus coll = new CollectionStatus();

        if (!TextUtils.isEmpty(existing)) {
            coll.addAll(Arrays.asList(existing.split("/", -1)));
        }

        coll.addAll(collectionStatus.getStatusCodes());
        set(COLLECTION_STATUS_INDEX, TextUtils.join("/", coll.getStatusCodes()));
    }

    public String get(int i) {
        return parts.get(i);
    }

    public void set(int i, String s) {

        // null is stored as "", so toString and the length checks elsewhere never meet a null
        // slot.
        if (s == null) {
            s = "";
        }

        parts.set(i, s);
    }

    /**
     * Fills only an empty slot, and escapes the value for JavaScript first. Out-of-range indexes
     * are ignored here, whereas set would throw.
     */
    public void setIfEmpty(int index, String value) {
        if ((index >= 0) && (index < parts.size()) && (parts.get(index).length() == 0)) {
            set(index, CollectorUtils.javascriptEscape(value));
        }
    }

    public int size() {
        return parts.size();
    }

    @Override
    public String toString() {
        // Note: must have a ; at the end
        return TextUtils.join(";", parts) + ";";
    }
}
