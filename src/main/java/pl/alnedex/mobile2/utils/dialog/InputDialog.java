package pl.alnedex.mobile2.utils.dialog;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.text.SpannableStringBuilder;

/**
 * Parameters of a dialog with one text field (R.id.input), a positive and a negative button, built
 * by AppUtils.createInputDialog.
 */
public final class InputDialog {

    /**
     * Holds a reference to the Activity, so these params should not outlive it.
     */
    private final Activity activity;

    private final String title;
    private final String message;
    private final String positiveText;
    private final String negativeText;

    private final int positiveColor;
    private final int negativeColor;

    private final boolean cancelable;

    private final DialogCallbacks listener;

    public InputDialog(Activity activity,
                       String title,
                       String message,
                       String positiveText,
                       String negativeText,
                       int positiveColor,
                       int negativeColor,
                       boolean cancelable,
                       DialogCallbacks listener
    ) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(message, "message");
        Intrinsics.checkNotNullParameter(positiveText, "positiveText");
        Intrinsics.checkNotNullParameter(negativeText, "negativeText");

        this.activity = activity;
        this.title = title;
        this.message = message;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
        this.positiveColor = positiveColor;
        this.negativeColor = negativeColor;
        this.cancelable = cancelable;
        this.listener = listener;
    }

    public Activity getActivity() {
        return activity;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    /**
     * An input dialog shows its message as plain text, so there is no styled message.
     */
    public SpannableStringBuilder getSpannedMessage() {
        return null;
    }

    public String getPositiveText() {
        return positiveText;
    }

    public String getNegativeText() {
        return negativeText;
    }

    public int getPositiveColor() {
        return positiveColor;
    }

    public int getNegativeColor() {
        return negativeColor;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public DialogCallbacks getListener() {
        return listener;
    }
}
