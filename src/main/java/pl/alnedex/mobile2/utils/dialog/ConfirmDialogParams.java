/*
 * Holds the inputs for a two-button confirmation dialog: a host activity, four texts, two colors,
 * a cancelable flag and a DialogCallbacks listener. The constructor rejects a null activity or
 * text, then stores every argument unchanged, and the getters hand them back as they are. The
 * styled message is the one value set after construction, through setStyledMessage, and it reads
 * as null until then.
 */
package pl.alnedex.mobile2.utils.dialog;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.text.SpannableStringBuilder;

/**
 * Parameters of a dialog with a positive and a negative button.
 */
@SuppressWarnings("unused")
public final class ConfirmDialogParams {

    private final Activity activity;

    private final String title;
    private final String subtitle;
    private final String positive;
    private final String negative;

    /**
     * Color ints are stored and returned as given; nothing here interprets or range-checks them,
     * so any int, including 0, is accepted.
     */
    private final int titleColor;
    private final int buttonColor;

    private final boolean cancelable;

    /**
     * Unlike the activity and the four strings, the listener, colors and cancelable flag do not go
     * through checkNotNullParameter.
     */
    private final DialogCallbacks listener;
    private SpannableStringBuilder styledMessage;

    public ConfirmDialogParams(Activity activity,
                               String title,
                               String subtitle,
                               String positive,
                               String negative,
                               int titleColor,
                               int buttonColor,
                               boolean cancelable,
                               DialogCallbacks listener
    ) {
        // Each check throws, naming its argument, when the value is null, so no instance exists
        // with a null activity or text. The checks run in argument order, so with several nulls
        // the activity is reported before the strings.
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(subtitle, "subtitle");
        Intrinsics.checkNotNullParameter(positive, "positive");
        Intrinsics.checkNotNullParameter(negative, "negative");

        this.activity = activity;
        this.title = title;
        this.subtitle = subtitle;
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

    /**
     * Replaces any earlier value; passing null clears it.
     */
    public void setStyledMessage(SpannableStringBuilder styledMessage) {
        this.styledMessage = styledMessage;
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
