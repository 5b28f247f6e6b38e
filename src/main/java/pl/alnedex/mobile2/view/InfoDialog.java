package pl.alnedex.mobile2.view;

import android.app.Dialog;
import android.content.Context;

/**
 * A plain dialog in the screen's theme that a screen keeps for its information messages.
 */
public class InfoDialog extends Dialog {

    public InfoDialog(Context context, int themeID) {
        super(context, themeID);
    }
}
