package pl.alnedex.mobile2.qrcode.common;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

import pl.alnedex.mobile2.qrcode.BarcodeFrameProcessor;

/**
 * Opens the device camera facing the chosen way, shows its preview on a surface and hands every
 * preview frame (NV21) to the frame processor.
 */
public class CameraSource {
    private final Activity activity;
    private final GraphicOverlay graphicOverlay;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private BarcodeFrameProcessor frameProcessor;
    private Camera camera;
    private int previewWidth;
    private int previewHeight;

    public CameraSource(Activity activity, GraphicOverlay graphicOverlay) {
        this.activity = activity;
        this.graphicOverlay = graphicOverlay;
    }

    /** Camera.CameraInfo.CAMERA_FACING_BACK (0) or CAMERA_FACING_FRONT (1). */
    public void setFacing(int facing) {
        this.facing = facing;
    }

    public int getFacing() {
        return facing;
    }

    public void setFrameProcessor(BarcodeFrameProcessor frameProcessor) {
        this.frameProcessor = frameProcessor;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    /**
     * Opens the camera and starts its preview on the surface. Does nothing while the camera is
     * already open.
     *
     * @throws IOException when the device has no camera facing that way or it cannot be used
     */
    public synchronized void start(SurfaceHolder holder, boolean autoFocus) throws IOException {
        if (camera != null) return;
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraId = -1;
        for (int i = 0; i < Camera.getNumberOfCameras() && cameraId < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) cameraId = i;
        }
        if (cameraId < 0) throw new IOException("No camera facing " + facing);
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            throw new IOException("Camera " + cameraId + " cannot be opened", e);
        }

        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (autoFocus && focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
        // the default preview format is NV21
        Camera.Size size = parameters.getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        camera.setDisplayOrientation(displayOrientation(info));

        camera.setPreviewCallback((data, cam) -> {
            if (frameProcessor != null) {
                frameProcessor.process(data, new FrameMetadata(previewWidth, previewHeight), graphicOverlay);
            }
        });
        camera.setPreviewDisplay(holder);
        camera.startPreview();
    }

    /** Turns the camera's image upright for the screen's current rotation. */
    private int displayOrientation(Camera.CameraInfo info) {
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /** Stops the preview and closes the camera; the source can be started again. */
    public synchronized void stop() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** Closes the camera and the frame processor for good. */
    public void release() {
        stop();
        if (frameProcessor != null) {
            frameProcessor.stop();
        }
    }
}
