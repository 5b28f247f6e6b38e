/*
 * Wraps AppModule.provideApp as a Dagger Factory. get and the static provideApp both ask the
 * module and reject a null result.
 */
package pl.alnedex.mobile2.di.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import pl.alnedex.mobile2.di.App;

public final class ProvideAppFactory implements Factory<App> {
    private final AppModule module;

    public ProvideAppFactory(AppModule module) {
        this.module = module;
    }

    public static ProvideAppFactory create(AppModule module) {
        return new ProvideAppFactory(module);
    }

    public static App provideApp(AppModule instance) {
        // checkNotNull throws NullPointerException with this message if the module returns null;
        // otherwise it passes the value through unchanged.
        return Preconditions.checkNotNull(instance.provideApp(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public App get() {
        return provideApp(this.module);
    }
}
