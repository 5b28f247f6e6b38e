/*
 * Bottom navigation bar that tints item icons and labels from ThemeColors: the accent color for
 * the checked item and the text color otherwise.
 */
package pl.alnedex.mobile2.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import pl.alnedex.mobile2.annotation.ApplyTheme;
import pl.alnedex.mobile2.annotation.KeepClass;
import pl.alnedex.mobile2.theme.ThemeColors;

@KeepClass
public class MyBottomNavigation extends com.google.android.material.bottomnavigation.BottomNavigationView {

    public MyBottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTint();
    }

    private ColorStateList createTintList() {
        // Order matters: ColorStateList uses the first matching state set. The empty set matches
        // every state, so it must stay last as the fallback.
        int newStates[][] = new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[]{-android.R.attr.state_checked},
                new int[]{}
        };

        int newColors[] = new int[]{ThemeColors.getInstance().getAccentColor(), ThemeColors.getInstance().getTextColor(), ThemeColors.getInstance().getTextColor()};

        ColorStateList tintList = new ColorStateList(newStates, newColors);
        return tintList;
    }

    @ApplyTheme
    public void applyTint() {
        ColorStateList tintList = createTintList();
        this.setItemIconTintList(tintList);
        // One list serves both icons and labels, so they always change color together.
        this.setItemTextColor(tintList);
    }
}
