package pl.alnedex.mobile2.di.module;

import android.content.SharedPreferences;

public final class ProvidePreferencesFactory implements dagger.a.b_2 {
    private AppModule module;

    public static SharedPreferences providePreferences(AppModule instance) {
        return dagger.a.e.a(instance.providePreferences(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public SharedPreferences get() {
        return providePreferences(this.module);
    }

    @Override
    public Object d() {
        return this.get();
    }
}
