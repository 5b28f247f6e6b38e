package pl.alnedex.mobile2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.alnedex.mobile2.Phone;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.model.ItemList;
import pl.alnedex.mobile2.model.TransferSettings;
import pl.alnedex.mobile2.utils.SortHelper;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.TopSheetDialog.TopSheetBehavior;

/** The PIN login on a registered phone, typed on the login screen's dialer. */
@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        phone.register(Phone.PIN);
        phone.launch();
        assertTrue(phone.next() instanceof LogActivity);
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void theRightPinOpensTheHomeScreen() throws Exception {
        phone.typePin(Phone.PIN);
        assertTrue(phone.next() instanceof MainActivity);
    }

    @Test
    public void aWrongPinIsRefusedWithTheAppsMessage() throws Exception {
        phone.typePin("24680");
        assertTrue(phone.dialogs().toString(),
                phone.dialogs().toString().contains(phone.context.getString(R.string.nieprawidlowy_pin)));
        assertNull(phone.next());
    }

    /**
     * A phone set to show the account's available funds before login: the login screen's sheet,
     * collapsed, opens on a drag down from its arrow.
     */
    @Test
    public void theFundsSheetOpensOnADragDown() throws Exception {
        ItemList stored = SecurePreferences.companion.getInstance().getObject("0", ItemList.class);
        TransferSettings beforeLogin = SortHelper.INSTANCE.findCurrentSetting(stored.getItems());
        beforeLogin.setShowAvailableMoney(true);
        beforeLogin.setAccount("11");
        SortHelper.INSTANCE.updateBeforeLoginSettings(beforeLogin, stored);
        SecurePreferences.companion.getInstance().putObject("0", stored);
        phone.launch();
        assertTrue(phone.next() instanceof LogActivity);
        View sheet = phone.screen.findViewById(R.id.topSheetContainer);
        assertTrue(phone.show(), sheet.isShown());
        assertEquals(TopSheetBehavior.STATE_COLLAPSED, TopSheetBehavior.from(sheet).getState());
        View arrow = phone.screen.findViewById(R.id.arrow_image_view);
        arrow.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        arrow.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 150, 0));
        assertEquals(TopSheetBehavior.STATE_EXPANDED, TopSheetBehavior.from(sheet).getState());
        assertTrue(arrow.isSelected());
    }
}
