package pl.alnedex.mobile2.di.module;

import pl.alnedex.mobile2.di.App;

public final class ProvideAppFactory implements dagger.a.b_2 {
    private final AppModule module;

    public ProvideAppFactory(AppModule module) {
        this.module = module;
    }

    public static ProvideAppFactory create(AppModule module) {
        return new ProvideAppFactory(module);
    }

    public static App provideApp(AppModule instance) {
        return dagger.a.e.a(instance.provideApp(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public App get() {
        return provideApp(this.module);
    }

    @Override
    public Object d() {
        return this.get();
    }
}
