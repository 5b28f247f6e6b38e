/*
 * Holds the inputs for a dialog with positive, negative and neutral buttons. These are the host
 * activity, a title, a subtitle, three labels, a title color, separate colors for the positive and
 * negative buttons, a cancelable flag and a DialogCallbacks listener. The constructor rejects
 * nulls among the activity and the five strings, stores everything as given, and each getter
 * returns its field unchanged.
 */
package pl.alnedex.mobile2.utils.dialog;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.text.SpannableStringBuilder;

/**
 * Parameters of a dialog with a positive, a negative and a neutral button.
 */
@SuppressWarnings("unused")
public final class ThreeButtonDialogParams {

    private final Activity activity;

    private final String title;
    private final String subtitle;
    private final String positive;
    private final String negative;
    /**
     * The third label is checked against null like the others, so a blank neutral label has to be
     * passed as a string, not as null.
     */
    private final String neutral;

    private final int titleColor;
    /**
     * Only the positive and negative buttons get color fields; there is none for the neutral
     * button.
     */
    private final int positiveColor;
    private final int negativeColor;

    private final boolean cancelable;

    private final DialogCallbacks listener;
    private SpannableStringBuilder styledMessage;

    public ThreeButtonDialogParams(Activity activity,
                               String title,
                               String subtitle,
                               String positive,
                               String negative,
                               String neutral,
                               int titleColor,
                               int positiveColor,
                               int negativeColor,
                               boolean cancelable,
                               DialogCallbacks listener) {
        // All six reference arguments go through checkNotNullParameter. The colors, cancelable and listener are
        // stored as given.
        Intrinsics.checkNotNullParameter(activity, "activity");
        // The checks run before any assignment, so a null in any of the six throws before a field
        // is set.
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(subtitle, "subtitle");
        Intrinsics.checkNotNullParameter(positive, "positive");
        Intrinsics.checkNotNullParameter(negative, "negative");
        Intrinsics.checkNotNullParameter(neutral, "neutral");

        this.activity = activity;
        this.title = title;
        this.subtitle = subtitle;
        this.positive = positive;
        this.negative = negative;
        this.neutral = neutral;
        this.titleColor = titleColor;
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

    public String getSubtitle() {
        return subtitle;
    }

    public String getPositive() {
        return positive;
    }

    public String getNegative() {
        return negative;
    }

    public String getNeutral() {
        return neutral;
    }

    public int getTitleColor() {
        return titleColor;
    }

    /**
     * Returns the color given for the positive button, separate from getNegativeColor;
     * ConfirmDialogParams carries a single buttonColor for both buttons instead.
     */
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

    public SpannableStringBuilder getStyledMessage() {
        return styledMessage;
    }
}
