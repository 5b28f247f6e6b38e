/*
 * Shared base for dialer-driven PIN entry. It holds the three hint texts and the rule that a PIN
 * is 4 to 20 characters long. The constructor loads the hints from resources and then shows the
 * enter-PIN hint on the dialer. The hint getters throw if a hint is null; the setters refuse null,
 * but the hint fields are public and can still be nulled directly.
 */
package pl.alnedex.mobile2.utils.pin;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.view.MyDialer;

/** Base for dialer-driven PIN entry: holds the hints and the allowed PIN length. */
public class PinEntryBase {
    private final int minLength;
    private final int maxLength;
    private String lastPin;
    private final MyDialer dialer;
    private int attempts;

    /**
     * This throws UninitializedPropertyAccessException when the field is null, which can only
     * follow a direct write to the public field, because the setter rejects null.
     */
    public final String getEnterNewPinHint() {
        String str = this.enterNewPinHint;
        if (str != null) {
            return str;
        }
        Intrinsics.throwUninitializedPropertyAccessException("enterNewPinHint");
        throw null;
    }

    public final void setEnterNewPinHint(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.enterNewPinHint = str;
    }

    public String enterNewPinHint;

    public final String getEnterPinHint() {
        String str = this.enterPinHint;
        if (str != null) {
            return str;
        }
        Intrinsics.throwUninitializedPropertyAccessException("enterPinHint");
        throw null;
    }

    public final void setEnterPinHint(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.enterPinHint = str;
    }

    public String enterPinHint;

    public final String getRepeatPinHint() {
        String str = this.repeatPinHint;
        if (str != null) {
            return str;
        }
        Intrinsics.throwUninitializedPropertyAccessException("repeatPinHint");
        throw null;
    }

    public final void setRepeatPinHint(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.repeatPinHint = str;
    }

    public String repeatPinHint;

    /**
     * All three hints must be set before reset runs, because reset reads getEnterPinHint, which
     * would throw otherwise.
     */
    public PinEntryBase(MyDialer myDialer) {
        Intrinsics.checkNotNullParameter(myDialer, "myDialer");

        this.dialer = myDialer;
        this.lastPin = "";

        this.minLength = 4;
        // Accepted PIN lengths run from 4 to 20 inclusive.
        this.maxLength = 20;

        Context context = App.component.context();

        String str = context.getString(R.string.podaj_nowy_pin);
        Intrinsics.checkNotNullExpressionValue(str, "getString(R.string.podaj_nowy_pin)");
        setEnterNewPinHint(str);

        String str2 = context.getString(R.string.etap_akt_e_pin_powtorz);
        Intrinsics.checkNotNullExpressionValue(str2, "getString(R.string.etap_akt_e_pin_powtorz)");
        setRepeatPinHint(str2);

        String str3 = context.getString(R.string.enter_pin);
        Intrinsics.checkNotNullExpressionValue(str3, "getString(R.string.enter_pin)");
        setEnterPinHint(str3);

        reset();
    }

    /**
     * This method is private, so a subclass method named reset does not override it; only the
     * constructor calls it.
     */
    private void reset() {
        showHint(getEnterPinHint());
        lastPin = "";
        attempts = 0;
    }

    private final void showHint(String hint) {
        dialer.setInputHint(hint);
    }

    /**
     * Example: "12345" has length 5, which lies in 4..20, so it returns true; "123" returns false.
     */
    public final boolean isValidLength(String pin) {
        Intrinsics.checkNotNullParameter(pin, "pin");

        int length = pin.length();
        int i = this.maxLength;
        return this.minLength <= length && length <= i;
    }
}
