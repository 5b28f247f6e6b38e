/*
 * Holds the inputs for a two-button dialog whose subtitle is a Spanned, so its text can carry
 * styling spans. It also holds a host activity, a title, the button labels, two colors, a
 * cancelable flag and a DialogCallbacks listener. The constructor rejects a null activity, title,
 * subtitle or label and stores each argument as given, and the getters return them unchanged.
 */
package pl.alnedex.mobile2.utils.dialog;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

/**
 * Parameters of a dialog with a positive and a negative button and a spanned subtitle.
 */
@SuppressWarnings("unused")
public final class SpannedDialogParams {

    private final Activity activity;

    private final String title;
    /**
     * Stored by reference and not copied, so if the caller passes a mutable Spanned such as a
     * SpannableStringBuilder, later edits to it show through getSubtitle.
     */
    private final Spanned spannedSubtitle;
    private final String positive;
    private final String negative;

    private final int titleColor;
    private final int buttonColor;

    private final boolean cancelable;

    private final DialogCallbacks listener;
    private SpannableStringBuilder styledMessage;

    public SpannedDialogParams(Activity activity,
                               String title,
                               Spanned subtitle,
                               String positive,
                               String negative,
                               int titleColor,
                               int buttonColor,
                               boolean cancelable,
                               DialogCallbacks listener
    ) {
        // The listener, colors and cancelable flag are stored as given, without going through checkNotNullParameter.
        Intrinsics.checkNotNullParameter(activity, "activity");
        // Every argument is checked before any field is assigned, so a null throws with nothing
        // stored. The message names the argument, so a null Spanned is reported as subtitle.
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(subtitle, "subtitle");
        Intrinsics.checkNotNullParameter(positive, "positive");
        Intrinsics.checkNotNullParameter(negative, "negative");

        this.activity = activity;
        this.title = title;
        this.spannedSubtitle = subtitle;
        this.positive = positive;
        this.negative = negative;
        this.titleColor = titleColor;
        this.buttonColor = buttonColor;
        this.cancelable = cancelable;
        this.listener = listener;
    }

    public Activity getActivity() {
        return activity;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the spannedSubtitle field under the same getter name the other params classes use
     * for their subtitle.
     */
    public Spanned getSubtitle() {
        return spannedSubtitle;
    }

    public String getPositive() {
        return positive;
    }

    public String getNegative() {
        return negative;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public int getButtonColor() {
        return buttonColor;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public DialogCallbacks getListener() {
        return listener;
    }

    public SpannableStringBuilder getStyledMessage() {
        return styledMessage;
    }
}
