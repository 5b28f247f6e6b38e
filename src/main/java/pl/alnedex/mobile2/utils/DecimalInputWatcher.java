/*
 * Keeps a field to a decimal amount. onTextChanged drops a newly typed comma or dot when another
 * separator is already present, and afterTextChanged rewrites the text through formatDecimal,
 * which turns dots into commas and cuts excess digits. Each rewrite calls setText, which runs the
 * watcher again on the new text, and then moves the cursor to the end.
 */
package pl.alnedex.mobile2.utils;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class DecimalInputWatcher implements TextWatcher {
    private final EditText editText;

    public DecimalInputWatcher(EditText editText, Activity context) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only insertions are checked. The character at start is taken as the typed one and is
        // removed before looking for another separator, which must sit past index 0 to count.
        if(count > 0) {
            // A second decimal separator typed at the cursor is dropped again
            boolean remove = false;
            if (String.valueOf(s.toString().substring(0, start) + s.toString().substring(start + 1)).indexOf(",") > 0) {
                remove = true;
            } else if (String.valueOf(s.toString().substring(0, start) + s.toString().substring(start + 1)).indexOf(".") > 0) {
                remove = true;
            }
            if (remove) {
                if (s.toString().substring(start, start + 1).trim().equalsIgnoreCase(",") || s.toString().substring(start, start + 1).trim().equalsIgnoreCase(".")) {
                    editText.setText(String.valueOf(s.toString().substring(0, start) + s.toString().substring(start + 1)));
                    editText.setSelection(editText.getText().length());
                }
            }
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        String originalString = editText.getText().toString();
        // Empty text is left alone, which also keeps formatDecimal from reading charAt(0) of an
        // empty string.
        if (originalString.isEmpty()) {
            return;
        }
        String formatedString = formatDecimal(originalString);
        // Writing only when formatting changed something stops the nested afterTextChanged raised
        // by setText from rewriting again.
        if (!formatedString.equals(originalString)) {
            editText.setText(formatedString);
            editText.setSelection(editText.getText().length());
        }
    }

    // Keeps at most 10 digits before the separator and 2 after it
    private String formatDecimal(String str) {
        // Both branches turn every dot into a comma, so "5.5" becomes "5,5"; a dot at index 0 is
        // not changed here.
        if(str.indexOf(",") > 0) {
            str = str.replace(".", ",");
        } else if(str.indexOf(".") > 0) {
            str = str.replace(".", ",");
        }
        // A leading comma gets a zero, so ",5" becomes "0,5".
        if(str.charAt(0) == ',') {
            str = "0" + str;
        }

        int len = str.length();
        StringBuilder num = new StringBuilder();
        int countNum = 0;
        int countSplit = 0;
        boolean split = false;
        for(int i = 0; i < len; i++) {
            char ch = str.charAt(i);
            if (ch != ',' && ch != '.' && !split) {
                countNum++;
                // At the eleventh digit before the separator, the rest of the text is dropped:
                // "12345678901" gives "1234567890".
                if(countNum > 10) {
                    return num.toString();
                }
            } else {
                if(ch == ',') {
                    split = true;
                } else {
                    countSplit++;
                    // Each character after the comma counts toward the two allowed, so "12,345"
                    // stops at the third one and gives "12,34".
                    if(countSplit > 2) {
                        return num.toString();
                    }
                }
            }
            num.append(ch);
        }
        return num.toString();
    }
}
