/*
 * Sets a per-app language by wrapping a Context in a configuration whose locale list puts the
 * chosen language ahead of the system languages. The choice is kept in the "Lang" preferences
 * under "language_key". wrapWithLanguage saves a new language and applies it; wrap and
 * wrapWithSavedLanguage apply the saved one, which defaults to "pl".
 */
package pl.alnedex.mobile2.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class LocaleHelper {
    private final SharedPreferences preferences;

    public LocaleHelper(Context context) {
        this.preferences = context.getSharedPreferences("Lang", Context.MODE_PRIVATE);
    }

    private void applyLocales(Configuration config, Locale newLocale) {
        // A LinkedHashSet keeps insertion order and drops repeats: chosen en with system locales
        // pl and en gives en, pl.
        Set<Locale> localeSet = new LinkedHashSet<>();

        // Add new locale as first item
        localeSet.add(newLocale);

        // Append the system locales after it
        LocaleList systemLocales = LocaleList.getDefault();
        for (int i = 0; i < systemLocales.size(); i++) {
            localeSet.add(systemLocales.get(i));
        }

        Locale[] localArray = localeSet.toArray(new Locale[]{});
        LocaleList localeList = new LocaleList(localArray);
        config.setLocales(localeList);
    }

    private void saveLanguage(String lang) {
        // commit writes synchronously, so the language is stored before the wrapped context is
        // returned.
        this.preferences.edit().putString("language_key", lang).commit();
    }

    private Context createLocalizedContext(Context context, String language) {
        Locale locale = new Locale(language);
        // Also changes the process-wide default Locale, which anything reading Locale.getDefault
        // then uses.
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        // The configuration is copied so that the source context's resources keep their own
        // settings.
        Configuration configuration = new Configuration(resources.getConfiguration());
        applyLocales(configuration, locale);
        return context.createConfigurationContext(configuration);
    }

    public Context wrapWithSavedLanguage(Context context) {
        return createLocalizedContext(context, getSavedLanguage());
    }

    /**
     * The form the screens call from attachBaseContext: the context in the saved language.
     */
    public Context wrap(Context context) {
        return wrapWithSavedLanguage(context);
    }

    public Context wrapWithLanguage(Context context, String language) {
        saveLanguage(language);
        return createLocalizedContext(context, language);
    }

    public String getSavedLanguage() {
        return this.preferences.getString("language_key", "pl");
    }
}
