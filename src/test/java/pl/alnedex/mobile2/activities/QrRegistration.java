package pl.alnedex.mobile2.activities;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.navigation.Navigation;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import pl.alnedex.mobile2.R;

/**
 * Registers a device by QR through the registration screens, as the phone's user does: ticks the
 * terms, types the ident and profile name, holds the QR picture before the back camera, enters the
 * PIN twice. The camera is the phone's device (Robolectric's camera): the picture reaches the app
 * as NV21 preview frames. Used by the registration test and the start.
 */
public final class QrRegistration {

    private QrRegistration() {
    }

    /** The phone's back camera, and the camera and overlay permissions that the user allows. */
    public static void phoneCamera(Context context) {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf((Application) context.getApplicationContext()).grantPermissions(Manifest.permission.CAMERA);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * From the first registration screen of a RegisterDeviceActivity to the result screen (phase
     * 5); returns the result's first text.
     */
    public static String register(RegisterDeviceActivity activity, String qrText, String ident,
                                  String profileName, String pin) {
        activity.findViewById(R.id.register_checkbox_checkbox).performClick();
        activity.findViewById(R.id.button1).performClick();
        await(activity, R.id.registerPhase1Fragment);
        ((TextView) activity.findViewById(R.id.register_ident_edit)).setText(ident);
        ((TextView) activity.findViewById(R.id.register_name_edit)).setText(profileName);
        activity.findViewById(R.id.register_e1_next_button).performClick();
        await(activity, R.id.registerPhase2Fragment);
        showToCamera(activity, qrText);
        enterPin(activity, R.id.register3_dialer, pin, R.id.register3_potwierdz_button);
        await(activity, R.id.registerPhase4Fragment);
        enterPin(activity, R.id.register4_dialer, pin, R.id.register4_potwierdz_button);
        await(activity, R.id.registerPhase5Fragment);
        return ((TextView) activity.findViewById(R.id.register_wynik_text1)).getText().toString();
    }

    /**
     * Phase 2: the preview's surface comes up, and the camera, once the screen has opened it,
     * films the QR code of the text until the screen has read it and gone on to phase 3.
     */
    public static void showToCamera(RegisterDeviceActivity activity, String qrText) {
        SurfaceView surface = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.register_preview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        until(() -> camera(activity) != null);
        Camera.Size size = camera(activity).getParameters().getPreviewSize();
        byte[] frame = nv21(qrText, size.width, size.height);
        until(() -> {
            if (destination(activity) != R.id.registerPhase2Fragment) {
                return true;
            }
            Camera camera = camera(activity);
            if (camera != null && shadowOf(camera).isPreviewing()) {
                shadowOf(camera).invokePreviewCallback(frame);
            }
            return false;
        });
    }

    /** The camera that phase 2's CameraSource holds open, null while none is. */
    private static Camera camera(RegisterDeviceActivity activity) {
        Object source = ReflectionHelpers.getField(activity.getSupportFragmentManager()
                .findFragmentById(R.id.register_nav_host_fragment).getChildFragmentManager()
                .getPrimaryNavigationFragment(), "cameraSource");
        return source == null ? null : ReflectionHelpers.getField(source, "camera");
    }

    /** A picture of the QR code of the text, centred, as an NV21 frame (grey: chroma 128). */
    public static byte[] nv21(String text, int width, int height) {
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        try {
            int side = Math.min(width, height) * 3 / 4;
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            int left = (width - side) / 2;
            int top = (height - side) / 2;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    boolean dark = x >= left && x < left + side && y >= top && y < top + side
                            && code.get(x - left, y - top);
                    frame[y * width + x] = (byte) (dark ? 16 : 235);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return frame;
    }

    /** Types the PIN on the screen's dialer keys and confirms it. */
    public static void enterPin(RegisterDeviceActivity activity, int dialer, String pin, int confirm) {
        ViewGroup keys = activity.findViewById(dialer);
        int[] digits = {R.id.dialerButton11, R.id.dialerButton1, R.id.dialerButton2, R.id.dialerButton3,
                R.id.dialerButton4, R.id.dialerButton5, R.id.dialerButton6, R.id.dialerButton7,
                R.id.dialerButton8, R.id.dialerButton9};
        for (char digit : pin.toCharArray()) {
            keys.findViewById(digits[digit - '0']).performClick();
        }
        activity.findViewById(confirm).performClick();
    }

    /** The registration graph's current screen. */
    public static int destination(RegisterDeviceActivity activity) {
        return Navigation.findNavController(activity, R.id.register_nav_host_fragment).getCurrentDestination().getId();
    }

    /** Runs the main looper until the screen is the given destination (30 s at most). */
    public static void await(RegisterDeviceActivity activity, int destination) {
        until(() -> destination(activity) == destination);
    }

    /** Runs the main looper, as the phone does, until the condition holds (30 s at most). */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
