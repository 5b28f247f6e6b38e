/*
 * Stand-in for com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode of Firebase ML Vision,
 * which no registry serves: one barcode found in an image, as the ZXing-backed detector reports it.
 */
package com.google.firebase.ml.vision.barcode;

public class FirebaseVisionBarcode {

    /** The QR code format, as a bit of the detector options' format mask. */
    public static final int FORMAT_QR_CODE = 256;

    private final String rawValue;

    FirebaseVisionBarcode(String rawValue) {
        this.rawValue = rawValue;
    }

    /** The text the barcode encodes. */
    public String getRawValue() {
        return rawValue;
    }
}
