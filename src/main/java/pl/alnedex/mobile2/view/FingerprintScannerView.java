/*
 * Card view showing a fingerprint icon, tinted with the primary dark color, that fills the card
 * inside 24 px margins. The constructor also prepares four color animators of animationDuration
 * milliseconds each: from the primary color to the ok color, to the cancel color, and from each of
 * those back to the primary color.
 */
package pl.alnedex.mobile2.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import java.util.LinkedHashMap;
import java.util.Map;

import pl.alnedex.mobile2.R;

public final class FingerprintScannerView extends CardView {
    public Map<Integer, View> viewCache;

    private final int cancelColor;
    private final ValueAnimator fromCancelAnimator;
    private final ValueAnimator fromOkAnimator;
    private Drawable icon;
    private final int okColor;
    private final int primaryColor;
    private final ValueAnimator toCancelAnimator;
    private final ValueAnimator toOkAnimator;
    /**
     * Read only in the constructor. Each animator copies it through setDuration, so a later change
     * does not retime them.
     */
    private long animationDuration;

    public FingerprintScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewCache = (Map) new LinkedHashMap();
        animationDuration = 333;
        primaryColor = ContextCompat.getColor(context, R.color.colorPrimaryDark);
        okColor = ContextCompat.getColor(context, R.color.ok_color);
        cancelColor = ContextCompat.getColor(context, R.color.cancel_color);
        // ofArgb interpolates each ARGB channel separately between the two colors.
        toOkAnimator = ValueAnimator.ofArgb(new int[]{primaryColor, okColor});
        toOkAnimator.setDuration(animationDuration);
        toCancelAnimator = ValueAnimator.ofArgb(new int[]{primaryColor, cancelColor});
        toCancelAnimator.setDuration(animationDuration);
        fromOkAnimator = ValueAnimator.ofArgb(new int[]{okColor, primaryColor});
        fromOkAnimator.setDuration(animationDuration);
        fromCancelAnimator = ValueAnimator.ofArgb(new int[]{cancelColor, primaryColor});
        fromCancelAnimator.setDuration(animationDuration);
        Drawable drawable;
        Drawable drawable2 = ContextCompat.getDrawable(context, R.drawable.ic_baseline_fingerprint);
        if (drawable2 == null) {
            drawable = null;
        } else {
            drawable = drawable2;
            // SRC_IN keeps the drawable's shape and alpha but replaces its color; the tint is
            // applied only when the drawable loaded.
            drawable.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
        }
        icon = drawable;
        ImageView tmpIcon = new ImageView(context);
        // -1 is MATCH_PARENT for both sides. setMargins takes pixels, so 24 is not scaled by
        // screen density.
        FrameLayout.LayoutParams iLayoutParams = new FrameLayout.LayoutParams(-1, -1);
        iLayoutParams.setMargins(24, 24, 24, 24);
        tmpIcon.setLayoutParams((ViewGroup.LayoutParams) iLayoutParams);
        tmpIcon.setImageDrawable(icon);
        // When the drawable failed to load, icon is null and this ImageView shows nothing.
        addView((View) tmpIcon);
    }
}
