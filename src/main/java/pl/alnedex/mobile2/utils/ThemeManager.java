/*
 * Chooses the light or dark theme for an activity from the stored "darkmode" setting and applies
 * it with a matching status bar colour and icon contrast. When the current order's credentials
 * carry an accent colour, that colour is also pushed into ThemeColors. applyTheme has to run
 * before the activity creates its views, because setTheme only affects views inflated afterwards.
 * The chosen mode is held in the static themeMode shared by both methods; setThemeAndRestart
 * writes it and replaces the activity with a fresh instance of the same class.
 */
package pl.alnedex.mobile2.utils;

import static android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.View;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.theme.ThemeColors;

public class ThemeManager {

    /**
     * 0 is light, 1 is dark, and 2 means no usable preference, which is drawn light.
     */
    private static int themeMode;

    public static void applyTheme(Activity activity) {
        // 1 = dark theme
        // 0 = light theme
        // 2 = default when no preference is saved

        if (App.component.app().hasSetting("darkmode")) {
            // A setting that is present but blank counts as unset and gives mode 2.
            if (App.component.app().hasSetting("darkmode") && App.component.app().getSettingValue("darkmode").trim().equalsIgnoreCase("")) {
                themeMode = 2;
            } else {
                // Matching ignores case and surrounding spaces, so " True " gives 1, while a value
                // such as "no" falls through to 2.
                if (App.component.app().getSettingValue("darkmode").trim().equalsIgnoreCase("true")) {
                    themeMode = 1;
                } else if (App.component.app().getSettingValue("darkmode").trim().equalsIgnoreCase("false")) {
                    themeMode = 0;
                } else {
                    themeMode = 2;
                }
            }
        } else {
            themeMode = 2;
        }

        switch (themeMode) {
            case 0:
                // The accent colour is replaced only when the credentials hold a non-blank colour;
                // otherwise ThemeColors keeps its current one.
                if (!App.component.session().getCurrentOrder().getCredentials().getAccentColor().trim().equalsIgnoreCase(""))
                    ThemeColors.getInstance().setAccentColor(App.component.session().getCurrentOrder().getCredentials().getAccentColor());

                activity.setTheme(R.style.LightTheme);
                activity.getWindow().setStatusBarColor(Color.parseColor("#FFFFFF"));

                // API 30 and later use WindowInsetsController, API 23 to 29 use the older
                // visibility flag, and below 23 the icons stay as the system draws them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Setting the light-status-bar bit under its own mask gives dark icons on the
                    // white bar.
                    activity.getWindow().getDecorView().getWindowInsetsController().setSystemBarsAppearance(APPEARANCE_LIGHT_STATUS_BARS, APPEARANCE_LIGHT_STATUS_BARS);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }

                break;
            case 1:
                if (!App.component.session().getCurrentOrder().getCredentials().getAccentColor().trim().equalsIgnoreCase("")) {
                    // Only the dark branch guards the accent: if setting it throws, the fixed
                    // fallback colour is used instead.
                    try {
                        ThemeColors.getInstance().setAccentColor(App.component.session().getCurrentOrder().getCredentials().getAccentColor());
                    } catch (Exception e) {
                        ThemeColors.getInstance().setAccentColor("#007F4B");
                    }
                }
                activity.setTheme(R.style.DarkTheme);
                activity.getWindow().setStatusBarColor(Color.parseColor("#313131"));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // A value of 0 under the mask clears the light bit, giving light icons on the
                    // dark bar.
                    activity.getWindow().getDecorView().getWindowInsetsController().setSystemBarsAppearance(0, APPEARANCE_LIGHT_STATUS_BARS);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // 0 clears every visibility flag, including the light-status-bar one.
                    activity.getWindow().getDecorView().setSystemUiVisibility(0);
                }

                break;
            case 2:
                if (!App.component.session().getCurrentOrder().getCredentials().getAccentColor().trim().equalsIgnoreCase(""))
                    ThemeColors.getInstance().setAccentColor(App.component.session().getCurrentOrder().getCredentials().getAccentColor());

                // Mode 2 is drawn exactly like mode 0.
                activity.setTheme(R.style.LightTheme);
                activity.getWindow().setStatusBarColor(Color.parseColor("#FFFFFF"));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    activity.getWindow().getDecorView().getWindowInsetsController().setSystemBarsAppearance(APPEARANCE_LIGHT_STATUS_BARS, APPEARANCE_LIGHT_STATUS_BARS);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }

                break;
        }

    }

    public static void setThemeAndRestart(Activity activity, int themeMode) {
        ThemeManager.themeMode = themeMode;
        // The current activity is finished before the new one starts; the Intent targets the
        // runtime class, so a subclass restarts as itself.
        activity.finish();
        activity.startActivity(new Intent(activity, activity.getClass()));
    }
}
