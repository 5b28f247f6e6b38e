package pl.alnedex.mobile2.qrcode.common;

/** Size of one camera preview frame, handed with the frame to the detector and its listener. */
public class FrameMetadata {
    private final int width;
    private final int height;

    public FrameMetadata(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
