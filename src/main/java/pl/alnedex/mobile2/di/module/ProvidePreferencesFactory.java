/*
 * Exposes AppModule.providePreferences as a Dagger Factory, with both get and the static method
 * checking for null.
 */
package pl.alnedex.mobile2.di.module;

import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvidePreferencesFactory implements Factory<SharedPreferences> {
    private final AppModule module;

    public ProvidePreferencesFactory(AppModule module) {
        this.module = module;
    }

    public static ProvidePreferencesFactory create(AppModule module) {
        return new ProvidePreferencesFactory(module);
    }

    public static SharedPreferences providePreferences(AppModule instance) {
        return Preconditions.checkNotNull(instance.providePreferences(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public SharedPreferences get() {
        // Delegates to the module, which looks up the default preferences of the Application it
        // holds. A null result would make checkNotNull throw NullPointerException.
        return providePreferences(this.module);
    }
}
