/*
 * Reformats a card or account number field while it is edited: every separator is stripped and,
 * for the "nrb" payment type, one is put back before digit positions 2, 6, 10 and so on, with the
 * cursor kept beside the same digit. UiHelpers.addCardNumberFormatter builds and registers the
 * watcher. All the work happens in onTextChanged, which writes into the same field and uses
 * isUpdating to ignore the change event its own setText raises.
 */
package pl.alnedex.mobile2.utils;

import kotlin.jvm.internal.Intrinsics;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public final class CardNumberWatcher implements TextWatcher {
    final char separator;
    final String paymentMethodType;
    final EditText editText;

    /**
     * Set while onTextChanged rewrites the field, so the nested callback from setText returns at
     * once; it is cleared on both the normal path and the catch path.
     */
    private boolean isUpdating;

    CardNumberWatcher(EditText editText, char separator, String paymentMethodType) {
        this.editText = editText;
        this.separator = separator;
        this.paymentMethodType = paymentMethodType;
    }

    @Override
    public void afterTextChanged(Editable s) {
        Intrinsics.checkNotNullParameter(s, "s");
    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) {

        try {
            if (!this.isUpdating) {

                // Text shorter than 26 characters is left as typed; formatting only begins once
                // the field reaches that length.
                if (editText.length() < 26) {
                    return;
                }

                int cursorPosition = this.editText.getSelectionStart();
                // An edit that reaches the end of the text, such as typing on or setting the whole
                // number, leaves the cursor at the end.
                if (start + count >= this.editText.length()) {
                    cursorPosition = -1;
                }
                String digits = kotlin.text.StringsKt.replace(this.editText.getText().toString(), String.valueOf(this.separator), "", false);

                // After a deletion the cursor can sit just after a separator; stepping back over
                // it keeps the cursor next to the same digit once the separators are rebuilt.
                if (before > 0 && cursorPosition > 0) {
                    char previousChar = this.editText.getText().toString().charAt(cursorPosition - 1);
                    if (previousChar == this.separator) {
                        --cursorPosition;
                    }
                }

                this.isUpdating = true;
                String text = paymentMethodType;
                char separatorChar = separator;
                String newString = "";

                // For "nrb" a separator goes before every digit group
                int index = 0;
                for (char item : digits.toCharArray()) {
                    if (Intrinsics.areEqual((Object) text, (Object) "nrb")) {
                        // Example: 26 digits get 6 separators, at indices 2 to 22, giving 32
                        // characters; index 26 would need a 27th digit. Other payment types get no
                        // separators.
                        if (index == 2 || index == 6 || index == 10 || index == 14 || index == 18 || index == 22 || index == 26) {
                            newString = Intrinsics.stringPlus(newString, Character.valueOf(separatorChar));
                        }
                    }

                    newString = Intrinsics.stringPlus(newString, Character.valueOf(item));

                    ++index;
                }

                this.editText.setText((CharSequence) newString);
                // Text with more separators than the grouping keeps gets shorter, so a cursor past
                // its end stands at the end.
                cursorPosition = Math.min(cursorPosition, newString.length());
                int selection;
                // On insertion, if the character just before the cursor in the new text is a
                // separator, the cursor moves one place to the right.
                if (before == 0 && cursorPosition > 0) {
                    char charBefore = newString.charAt(cursorPosition - 1);
                    if (charBefore == separator) {
                        ++cursorPosition;
                    }
                }

                // The selection never goes past 32, the length of a fully grouped 26-digit "nrb"
                // number; -1 puts it at the end of the text, or at 32.
                if (newString.length() < 32) {
                    selection = cursorPosition < 0 ? newString.length() : Math.min(cursorPosition, newString.length());
                } else {
                    selection = cursorPosition < 0 ? 32 : Math.min(cursorPosition, 32);
                }

                this.editText.setSelection(selection);
                this.isUpdating = false;
            }
        }catch (Exception e){
            e.printStackTrace();
            editText.setText("");
            this.isUpdating = false;
        }
    }
}
