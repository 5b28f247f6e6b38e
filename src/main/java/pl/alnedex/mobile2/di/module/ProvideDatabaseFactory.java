/*
 * Exposes AppModule.provideDatabase as a Dagger Factory, with both get and the static method
 * checking for null.
 */
package pl.alnedex.mobile2.di.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import pl.alnedex.mobile2.utils.ApiClient;

public final class ProvideDatabaseFactory implements Factory<ApiClient> {
    private final AppModule module;

    public ProvideDatabaseFactory(AppModule module) {
        this.module = module;
    }

    public static ProvideDatabaseFactory create(AppModule module) {
        return new ProvideDatabaseFactory(module);
    }

    public static ApiClient provideDatabase(AppModule instance) {
        return Preconditions.checkNotNull(instance.provideDatabase(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public ApiClient get() {
        // Each get constructs a new ApiClient from the Application, and a null result would make
        // checkNotNull throw.
        return provideDatabase(this.module);
    }
}
