package pl.alnedex.mobile2.utils;

import android.text.TextWatcher;
import android.widget.EditText;

/** Input formatters the transfer forms put on their fields. */
public final class TextWatchers {

    private TextWatchers() {
    }

    /** Groups a bank account number in the field as it is typed ("nrb": a Polish account number). */
    public static final class BankAccountNumber {

        private BankAccountNumber() {
        }

        public static TextWatcher create(EditText field, char separator, String type) {
            return new CardNumberWatcher(field, separator, type);
        }
    }
}
