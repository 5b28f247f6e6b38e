package pl.alnedex.mobile2.utils.pin;

import android.content.Context;
import android.widget.Toast;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.view.MyCDialer;

/**
 * Two-step "enter new card PIN" / "repeat PIN" controller. Shows an initial
 * hint, captures the first entry, shows a "repeat" hint, captures the second
 * entry and reports whether the two entries match.
 *
 * Flow:
 *   reset()            → "podaj nowy pin karty" hint, empty stash
 *   submitPin(pin)     → first submit stashes the pin and asks to repeat;
 *                        second submit compares to the stashed value.
 *
 * On mismatch clears the dialer, resets state and fires a toast. On success
 * the state is reset and the caller proceeds.
 */
public class PinConfirmation {
    private final MyCDialer dialer;
    private final int minLength;
    private final int maxLength;

    private String lastPin;
    private int attempts;

    public String enterPinHint;
    public String repeatPinHint;

    /**
     * Hints are loaded before reset() because reset() puts enterPinHint on the dialer.
     */
    public PinConfirmation(MyCDialer dialer) {
        this.dialer = dialer;
        this.lastPin = "";

        // Minimum and maximum are equal, so only a PIN of exactly 4 characters can be confirmed.
        this.minLength = 4;
        this.maxLength = 4;

        Context ctx = App.component.context();

        enterPinHint = ctx.getString(R.string.podaj_nowy_pin_karty);
        repeatPinHint = ctx.getString(R.string.powtorz_nowy_pin_karty);

        reset();
    }


    // resets the controller to its initial state (no stashed pin, first-step hint).
    // called from the constructor and from submitPin
    private void reset() {
        showHint(enterPinHint);
        lastPin = "";
        attempts = 0;
    }


    // equality check between the latest submission and the stashed previous
    // pin - only meaningful after the operator has submitted twice
    private boolean isConfirmedPin(String pin) {
        // Requires attempts == 1, so a match counts only on the second submit; a wrong-length pin
        // never confirms, even if both entries agree.
        return isValidLength(pin) && attempts == 1 && lastPin.equals(pin);
    }


    // updates the dialer's hint text to prompt the operator for the next pin
    private void showHint(String hint) {
        dialer.setInputHint(hint);
    }


    public final String getRepeatPinHint() {
        return repeatPinHint;
    }

    public final void setRepeatPinHint(String repeatPinHint) {
        this.repeatPinHint = repeatPinHint;
    }


    // consumes the current pin submission. On the first call it stashes the pin
    // and asks to repeat; on the second call it compares to the stashed pin
    public final boolean submitPin(String pin, String customEntryPinHint) {
        // An empty or null entry restarts the flow even midway and discards the stashed first pin.
        if (pin == null || pin.length() == 0) {
            reset();
            dialer.clearPin();

            return false;
        }

        // first attempt
        if (attempts == 0) {
            // A custom hint replaces the repeat hint for this prompt only; the next reset shows
            // enterPinHint again.
            String repeatHint = (customEntryPinHint != null) ? customEntryPinHint : getRepeatPinHint();
            showHint(repeatHint);
            attempts++;
            lastPin = pin;
            dialer.clearPin();

            return false;
        }

        // second attempt : check confirmation
        if (isConfirmedPin(pin)) {
            // success!
            attempts++;
            // Success resets the state but leaves the dialer content as it is.
            reset();

            return true;
        } else {
            Toast.makeText(App.component.context(), R.string.wprowadziles_zly_pin, Toast.LENGTH_LONG).show();

            dialer.clearPin();
            reset();

            return false;
        }
    }


    public final String getEnterPinHint() {
        return enterPinHint;
    }


    public final void setEnterPinHint(String enterPinHint) {
        this.enterPinHint = enterPinHint;
    }


    // returns true when `pin` has an acceptable length - currently always 4
    // since the minLength and maxLength are literally the same value
    public final boolean isValidLength(String pin) {
        int length = pin.length();
        return (length >= minLength && length <= maxLength);
    }
}
