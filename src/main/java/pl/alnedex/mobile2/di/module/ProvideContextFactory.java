/*
 * Exposes AppModule.provideContext as a Dagger Factory, with both get and the static method
 * checking for null.
 */
package pl.alnedex.mobile2.di.module;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideContextFactory implements Factory<Context> {
    private final AppModule module;

    public ProvideContextFactory(AppModule module) {
        this.module = module;
    }

    public static ProvideContextFactory create(AppModule module) {
        return new ProvideContextFactory(module);
    }

    public static Context provideContext(AppModule instance) {
        return Preconditions.checkNotNull(instance.provideContext(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Context get() {
        // Returns the same application context each time, because the module only reads it from
        // the Application it holds.
        return provideContext(this.module);
    }
}
