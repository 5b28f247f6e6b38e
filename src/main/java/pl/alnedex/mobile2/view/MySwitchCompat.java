/*
 * Switch that draws its thumb and track from state lists built from theme colors. applyTheme takes
 * the drawables already on this switch plus those of a throwaway second switch, tints each pair,
 * and stores them by checked state. The setter overrides then install only those lists, whatever
 * they are passed. The constructor checks the switch before theming it.
 */
package pl.alnedex.mobile2.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

import pl.alnedex.mobile2.annotation.ApplyTheme;
import pl.alnedex.mobile2.annotation.KeepClass;
import pl.alnedex.mobile2.theme.ThemeColors;

@KeepClass
public class MySwitchCompat extends SwitchCompat {

    private StateListDrawable thumbStates;
    private StateListDrawable trackStates;

    private Context context;
    private AttributeSet attributeSet;

    public MySwitchCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            this.context = context;
            this.attributeSet = attrs;
            setChecked(true);
            applyTheme();
        }
    }

    @ApplyTheme
    public void applyTheme() {
        if (!isInEditMode()) {
            thumbStates = new StateListDrawable();
            trackStates = new StateListDrawable();

            // second switch supplies separate drawables for the other state
            SwitchCompat sw = new SwitchCompat(context, attributeSet);

            // Read before setTrackDrawable below, since afterwards getTrackDrawable would return
            // the state list.
            Drawable trackOn = getTrackDrawable();
            Drawable trackOff = sw.getTrackDrawable();
            trackOn.setColorFilter(ThemeColors.getInstance().getPrimaryDarkColor(), PorterDuff.Mode.SRC_IN);
            trackOff.setColorFilter(ThemeColors.getInstance().getAccentColorTransparent(), PorterDuff.Mode.SRC_IN);
            // StateListDrawable uses the first entry whose state matches, so checked switches draw
            // the transparent-accent track and unchecked ones the primary-dark track.
            trackStates.addState(new int[]{android.R.attr.state_checked}, trackOff);
            trackStates.addState(new int[]{-android.R.attr.state_checked}, trackOn);
            // The override ignores its argument, so passing null just installs trackStates.
            setTrackDrawable(null);

            Drawable thumbOn = getThumbDrawable();
            Drawable thumbOff = sw.getThumbDrawable();
            thumbOn.setColorFilter(ThemeColors.getInstance().getAccentColor(), PorterDuff.Mode.SRC_IN);
            thumbOff.setColorFilter(ThemeColors.getInstance().getTextColor(), PorterDuff.Mode.SRC_IN);
            // Checked thumbs use the accent color, and unchecked ones use the text color.
            thumbStates.addState(new int[]{android.R.attr.state_checked}, thumbOn);
            thumbStates.addState(new int[]{-android.R.attr.state_checked}, thumbOff);
            setThumbDrawable(null);
        }
    }

    // Always applies the themed state list, whatever drawable is passed.
    @Override
    public void setThumbDrawable(Drawable thumb) {
        super.setThumbDrawable(thumbStates);
    }

    // Always applies the themed state list, whatever drawable is passed.
    @Override
    public void setTrackDrawable(Drawable track) {
        super.setTrackDrawable(trackStates);
    }
}
