/*
 * Exposes AppModule.provideClock as a Dagger Factory, with both get and the static method checking
 * for null.
 */
package pl.alnedex.mobile2.di.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import pl.alnedex.mobile2.utils.AppUtils;

public final class ProvideClockFactory implements Factory<AppUtils> {
    private final AppModule module;

    public ProvideClockFactory(AppModule module) {
        this.module = module;
    }

    public static ProvideClockFactory create(AppModule module) {
        return new ProvideClockFactory(module);
    }

    public static AppUtils provideClock(AppModule instance) {
        return Preconditions.checkNotNull(instance.provideClock(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public AppUtils get() {
        // Every get returns a new AppUtils, since provideClock constructs one on each call.
        return provideClock(this.module);
    }
}
