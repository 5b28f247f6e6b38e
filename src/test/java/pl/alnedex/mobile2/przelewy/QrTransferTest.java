package pl.alnedex.mobile2.przelewy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.math.BigDecimal;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.activities.PrzelewyActivity;
import pl.alnedex.mobile2.activities.QrRegistration;

/** Job 27: a payment QR code held before the camera fills the domestic form, which is sent. */
@RunWith(RobolectricTestRunner.class)
public class QrTransferTest {

    /** A payment QR code: NIP|country|account|amount in grosze|recipient|title|… */
    private static final String QR = "5260250274|PL|61109010140000071219812874|123456|Wodociagi Miejskie|Woda 11/2026|||";

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        QrRegistration.phoneCamera(RuntimeEnvironment.getApplication());
        phone = Transfers.onPaymentsTab();
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void paysWhatTheQrCodeSays() throws Exception {
        phone.screen.findViewById(R.id.przelew_qr).performClick();
        Phone.settle();
        assertTrue(phone.next() instanceof PrzelewyActivity);
        showToCamera(QR);
        String form = phone.show();
        assertTrue(form, form.contains("Wodociagi Miejskie") && form.contains("1234,56"));
        phone.screen.findViewById(R.id.przelew_dowolny_button).performClick();
        Phone.settle();
        phone.screen.findViewById(R.id.przelew_szczegoly_button).performClick();
        Phone.settle();
        Transfers.confirm(phone, Phone.PIN);
        String result = phone.show();
        assertTrue(result, result.contains("Transakcja została przyjęta do realizacji."));
        Object account = Transfers.account(phone, 0);
        assertEquals(new BigDecimal("3995.89"), ReflectionHelpers.getField(account, "balance"));
    }

    /** The preview's surface comes up and the camera films the QR code until the form opens. */
    private void showToCamera(String text) {
        SurfaceView surface = (SurfaceView) ((ViewGroup) phone.screen.findViewById(R.id.przelew_qr_preview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Phone.waitFor(() -> camera() != null);
        Camera.Size size = camera().getParameters().getPreviewSize();
        byte[] frame = QrRegistration.nv21(text, size.width, size.height);
        Phone.waitFor(() -> {
            if (phone.screen.findViewById(R.id.przelew_dowolny_button) != null) {
                return true;
            }
            Camera camera = camera();
            if (camera != null && shadowOf(camera).isPreviewing()) {
                shadowOf(camera).invokePreviewCallback(frame);
            }
            return false;
        });
        Phone.settle();
    }

    /** The camera that the QR screen's CameraSource holds open, null while none is. */
    private Camera camera() {
        Object fragment = ((PrzelewyActivity) phone.screen).getSupportFragmentManager()
                .findFragmentById(R.id.przelewy_nav_host_fragment).getChildFragmentManager().getPrimaryNavigationFragment();
        Object source = fragment == null ? null : ReflectionHelpers.getField(fragment, "cameraSource");
        return source == null ? null : ReflectionHelpers.getField(source, "camera");
    }
}
