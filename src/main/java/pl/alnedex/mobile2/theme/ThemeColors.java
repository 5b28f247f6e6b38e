/*
 * Supplies the app's theme colors, taking user overrides stored as hex strings in shared
 * preferences and falling back to color resources. A single instance is built lazily by
 * getInstance. Building it notifies any registered listener and writes the toolbar text color
 * preference. Most getters re-read and re-parse their preference on every call. refreshViews walks
 * a view tree and reflectively reapplies theming on annotated views.
 */
package pl.alnedex.mobile2.theme;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.annotation.ApplyTheme;
import pl.alnedex.mobile2.annotation.KeepClass;
import pl.alnedex.mobile2.di.App;

public class ThemeColors {

    /**
     * Built on the first getInstance call and returned unchanged by later calls.
     */
    private static ThemeColors instance;

    private static ThemeListener listener;

    /**
     * Starts as the accent resource and is replaced by setAccentColor; getAccentColor returns it
     * only while the COLOR_ACCENT preference is empty.
     */
    private int accentColor;
    private String defaultAccentHex = "#009470";
    private int backgroundDark;
    private final int primaryColor;
    private final int primaryDarkColor;
    private final int textColor;
    private final int errorColor;
    private final int defaultAccentColor;

    private ThemeColors() {
        // Every resource lookup goes through App.component, so it must be set up before the first
        // getInstance call.
        accentColor = ContextCompat.getColor(App.component.context(), R.color.colorAccent);
        backgroundDark = ContextCompat.getColor(App.component.context(), android.R.color.background_dark);
        primaryColor = ContextCompat.getColor(App.component.context(), R.color.colorPrimary);
        primaryDarkColor = ContextCompat.getColor(App.component.context(), R.color.colorPrimaryDark);
        textColor = ContextCompat.getColor(App.component.context(), R.color.textColor);
        errorColor = ContextCompat.getColor(App.component.context(), R.color.error_color);
        defaultAccentColor = ContextCompat.getColor(App.component.context(), R.color.colorAccent);
    }

    private int withAlpha(int color) {
        // Keeps the RGB channels and sets alpha to 96 of 255, about 38% opacity; for example
        // 0xFF009470 becomes 0x60009470.
        return Color.argb(96, Color.red(color), Color.green(color), Color.blue(color));
    }

    public static ThemeColors getInstance() {
        return createInstance();
    }

    private static ThemeColors createInstance() {
        if (instance == null) {
            instance = new ThemeColors();
            instance.initialize();
        }
        return instance;
    }

    private void initialize() {
        notifyListener();

        // Runs each time an instance is built, so any stored toolbar text color is reset to white.
        App.component.sharedPreferences().edit().putString("TOOLBAR_TEXT_COLOR", "#ffffff").apply();
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onThemeChanged();
        }
    }

    // Invokes the theme methods of annotated views, descending into nested groups.
    public void refreshViews(ViewGroup root) {
        int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = root.getChildAt(i);

            // Only classes marked KeepClass are scanned; getDeclaredMethods lists methods declared
            // on that class alone, not inherited ones, and each match is called with no arguments.
            if (view.getClass().isAnnotationPresent(KeepClass.class)) {
                for (Method method : view.getClass().getDeclaredMethods()) {
                    if (method.isAnnotationPresent(ApplyTheme.class)) {
                        try {
                            method.setAccessible(true);
                            method.invoke(view);
                        } catch (IllegalAccessException | InvocationTargetException ignored) {
                        }
                    }
                }
            }

            // The recursion comes after the view's own methods, so a group is themed before its
            // children.
            if (view instanceof ViewGroup) {
                refreshViews((ViewGroup) view);
            }
        }
    }

    public void setAccentColor(String color) {
        notifyListener();
        App.component.sharedPreferences().edit().putString("COLOR_ACCENT", color).apply();

        // The preference is saved and the listener notified before the string is parsed.
        accentColor = Color.parseColor(color);
    }

    public int getAccentColorTransparent() {
        return withAlpha(getAccentColor());
    }

    public int getTextColorTransparent() {
        return withAlpha(getTextColor());
    }

    public int getTextColor() {
        // The default is the resource color as hex; an opaque 0xFF212121 gives "#ff212121", which
        // parses as AARRGGBB.
        return Color.parseColor(App.component.sharedPreferences().getString("TEXT_COLOR", "#" +
                Integer.toHexString(textColor)));
    }

    public int getToolbarTextColor() {
        return Color.parseColor(App.component.sharedPreferences().getString("TOOLBAR_TEXT_COLOR", "#ffffff"));
    }

    public int getAccentColor() {
        try {
            String value = App.component.sharedPreferences().getString("COLOR_ACCENT", "");
            // An empty value means no override was saved; any failure while reading or parsing
            // falls back to a fixed color.
            if (Objects.requireNonNull(value).isEmpty()) {
                return accentColor;
            }

            return Color.parseColor(value);
        } catch (Exception ex) {
            return Color.parseColor("#007F4B");
        }
    }

    public int getErrorColor() {
        // Converts the resource color to hex and parses it back, so an opaque color comes back as
        // the same int.
        return Color.parseColor("#" + Integer.toHexString(errorColor));
    }

    public int getPrimaryColor() {
        return Color.parseColor(App.component.sharedPreferences().getString("COLOR_PRIMARY", "#" + Integer.toHexString(primaryColor)));
    }

    public int getPrimaryDarkColor() {
        return Color.parseColor(App.component.sharedPreferences().getString("COLOR_PRIMARY_DARK", "#" + Integer.toHexString(primaryDarkColor)));
    }

    interface ThemeListener {
        void onThemeChanged();
    }
}
