package pl.alnedex.mobile2.di.module;

import pl.alnedex.mobile2.utils.ApiClient;

public final class ProvideDatabaseFactory implements dagger.a.b_2 {
    private final AppModule module;

    public ProvideDatabaseFactory(AppModule module) {
        this.module = module;
    }

    public static ProvideDatabaseFactory create(AppModule module) {
        return new ProvideDatabaseFactory(module);
    }

    public static ApiClient provideDatabase(AppModule instance) {
        return dagger.a.e.a(instance.provideDatabase(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public ApiClient get() {
        return provideDatabase(this.module);
    }

    @Override
    public Object d() {
        return this.get();
    }
}
