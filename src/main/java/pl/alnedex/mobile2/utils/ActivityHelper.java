package pl.alnedex.mobile2.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Small helpers that act on a whole activity.
 */
public final class ActivityHelper {

    private ActivityHelper() {
    }

    /**
     * Closes the soft keyboard of the activity's window. The focused view's token is used when a
     * view has focus, the window's decor view otherwise.
     */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
