/*
 * Stand-in for com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata of Firebase ML
 * Vision, which no registry serves: the size and pixel format of a camera frame.
 */
package com.google.firebase.ml.vision.common;

public class FirebaseVisionImageMetadata {

    /** android.graphics.ImageFormat.NV21: a luminance plane followed by interleaved chroma. */
    public static final int IMAGE_FORMAT_NV21 = 17;

    private final int width;
    private final int height;
    private final int format;

    private FirebaseVisionImageMetadata(int width, int height, int format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFormat() {
        return format;
    }

    public static class Builder {
        private int width;
        private int height;
        private int format = IMAGE_FORMAT_NV21;

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setFormat(int format) {
            this.format = format;
            return this;
        }

        public FirebaseVisionImageMetadata build() {
            return new FirebaseVisionImageMetadata(width, height, format);
        }
    }
}
