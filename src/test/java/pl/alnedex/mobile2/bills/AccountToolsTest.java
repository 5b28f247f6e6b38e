package pl.alnedex.mobile2.bills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import java.util.Map;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.BlockadesActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.activities.PrzelewQRActivity;
import pl.alnedex.mobile2.activities.RachunekLimityActivity;
import pl.alnedex.mobile2.products.ProductsTest;

/** The account menu of the Finances tab: limits, holds and the QR to receive a transfer (jobs 18-20). */
@RunWith(RobolectricTestRunner.class)
public class AccountToolsTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        assertTrue(phone.logIn() instanceof MainActivity);
        ((BottomNavigationView) phone.screen.findViewById(R.id.customBottomBar)).setSelectedItemId(R.id.finanse_bottom_menu);
        Phone.settle();
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    /** Taps the menu button of the account row with the name. */
    private void openMenu(String name) {
        ProductsTest.tapInRow(phone, name, R.id.bill_menu2);
    }

    /** Job 18: the account menu's "Limity" opens the account's limits. */
    @Test
    public void menuShowsTheAccountsLimits() throws Exception {
        openMenu("Konto osobiste");
        phone.tap("Limity");
        assertTrue(phone.next() instanceof RachunekLimityActivity);
        String screen = phone.show();
        assertTrue(screen, screen.contains("Limity, Konto osobiste, 38 9999 0001 0000 0000 1234 5678, 5 230,, 45, PLN, Bankowość internetowa, Pojedyncza operacja, "
                + "10000.00, PLN, Dziennie, 20000.00, PLN, Miesięcznie, brak ograniczenia kwoty, Aplikacja mobilna, "
                + "Pojedyncza operacja, 5000.00, PLN, Dziennie, 10000.00, PLN, Miesięcznie, Płatności w sklepie"));
    }

    /** Job 19: the account menu's "Blokady" lists the holds on the account (pobierzBlokady). */
    @Test
    public void menuListsTheAccountsHolds() throws Exception {
        openMenu("Konto osobiste");
        phone.tap("Blokady");
        assertTrue(phone.next() instanceof BlockadesActivity);
        String screen = phone.show();
        assertTrue(screen, screen.contains("Transakcja kartą: Stacja paliw, -120,, 00, PLN"));
    }

    /** An account without holds shows the placeholder row, not another account's holds. */
    @Test
    public void anAccountWithoutHoldsShowsNone() throws Exception {
        openMenu("Konto oszczędnościowe");
        phone.tap("Blokady");
        assertTrue(phone.next() instanceof BlockadesActivity);
        String screen = phone.show();
        assertFalse(screen, screen.contains("Stacja paliw"));
        assertTrue(screen, phone.dialogs().isEmpty());
    }

    /** Job 20: the account menu's "Przelew QR" shows the QR and shares it as a PNG. */
    @Test
    public void menuSharesAQrToReceiveATransfer() throws Exception {
        openMenu("Konto osobiste");
        phone.tap("Przelew QR");
        assertTrue(phone.next() instanceof PrzelewQRActivity);
        assertTrue(phone.show(), phone.show().contains("Przelew QR, 38999900010000000012345678, Jan Kowalski"));
        // the QR carries the account, the owner's name as the recipient and the title
        Bitmap qr = ((BitmapDrawable) ((ImageView) phone.screen.findViewById(R.id.przelew_qr_image)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertTrue(text, text.contains("38999900010000000012345678|000000|Jan Kowalski|Prośba o przelew|"));
        // FileProvider keeps the folders of the first app that used it in a static cache
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        phone.screen.findViewById(R.id.new_toolbar_menu).performClick();
        Intent share = shadowOf(phone.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        Uri png = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(png.toString(), png.toString().startsWith("content://"));
        assertTrue(phone.context.getContentResolver().openInputStream(png).read() == 0x89);
    }
}
