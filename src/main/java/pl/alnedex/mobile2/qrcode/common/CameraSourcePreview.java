package pl.alnedex.mobile2.qrcode.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;

/**
 * Shows the preview of a {@link CameraSource}. The camera is started once both the start has been
 * asked for and the preview surface exists.
 */
public class CameraSourcePreview extends ViewGroup {
    /** Request code of the camera permission asked for by {@link #checkCameraPermission}. */
    private static final int CAMERA_PERMISSION_REQUEST = 201;

    private final SurfaceView surfaceView;
    private boolean surfaceAvailable = false;
    private boolean startRequested = false;
    private boolean autoFocus = true;
    private CameraSource cameraSource;
    private GraphicOverlay overlay;
    private Runnable onPermissionGranted;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    /**
     * Returns true when the app may use the camera. Otherwise it asks for the permission and
     * returns false; once it is granted, onGranted runs on a new thread.
     *
     * @param autoFocus whether the camera focuses continuously where it can
     */
    public boolean checkCameraPermission(boolean autoFocus, Runnable onGranted) {
        this.autoFocus = autoFocus;
        if (isCameraAllowed()) return true;
        onPermissionGranted = onGranted;
        Activity activity = findActivity();
        if (activity != null) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
        }
        return false;
    }

    private boolean isCameraAllowed() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private Activity findActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) (context instanceof Activity ? context : null);
    }

    /** The window gets its focus back when the permission dialog closes. */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus && onPermissionGranted != null && isCameraAllowed()) {
            Runnable onGranted = onPermissionGranted;
            onPermissionGranted = null;
            new Thread(onGranted).start();
        }
    }

    /** Starts the camera source on this preview, now or as soon as the surface exists. */
    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        this.cameraSource = cameraSource;
        this.overlay = overlay;
        startRequested = true;
        startIfReady();
    }

    /** Stops the camera; the same source can be started again. */
    public void stop() {
        startRequested = false;
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            cameraSource.start(surfaceView.getHolder(), autoFocus);
            if (overlay != null) {
                overlay.setCameraInfo(cameraSource.getPreviewWidth(), cameraSource.getPreviewHeight(), cameraSource.getFacing());
                overlay.clear();
            }
            startRequested = false;
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceReady();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            surfaceReady();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceAvailable = false;
        }
    }

    private void surfaceReady() {
        surfaceAvailable = true;
        try {
            startIfReady();
        } catch (IOException e) {
            Log.e("CameraSourcePreview", "Could not start the camera", e);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        surfaceView.layout(0, 0, right - left, bottom - top);
    }
}
