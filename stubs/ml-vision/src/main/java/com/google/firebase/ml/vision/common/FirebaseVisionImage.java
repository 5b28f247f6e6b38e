/*
 * Stand-in for com.google.firebase.ml.vision.common.FirebaseVisionImage of Firebase ML Vision,
 * which no registry serves: a camera frame given to a detector. The detector reads the frame's
 * luminance plane through ZXing.
 */
package com.google.firebase.ml.vision.common;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;

public class FirebaseVisionImage {

    private final byte[] data;
    private final FirebaseVisionImageMetadata metadata;

    private FirebaseVisionImage(byte[] data, FirebaseVisionImageMetadata metadata) {
        this.data = data;
        this.metadata = metadata;
    }

    /**
     * A frame in the format the metadata names; only NV21 frames are read.
     *
     * @throws IllegalArgumentException for another format or too few bytes for the size
     */
    public static FirebaseVisionImage fromByteArray(byte[] data, FirebaseVisionImageMetadata metadata) {
        if (metadata.getFormat() != FirebaseVisionImageMetadata.IMAGE_FORMAT_NV21
                || data.length < metadata.getWidth() * metadata.getHeight()) {
            throw new IllegalArgumentException("Not an NV21 frame of " + metadata.getWidth() + "x" + metadata.getHeight());
        }
        return new FirebaseVisionImage(data, metadata);
    }

    /** The frame's luminance plane: the first width x height bytes of an NV21 frame. */
    public LuminanceSource getLuminanceSource() {
        int width = metadata.getWidth();
        int height = metadata.getHeight();
        return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
    }
}
