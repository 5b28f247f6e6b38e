package pl.alnedex.mobile2.di.module;

import android.content.Context;

public final class ProvideContextFactory implements dagger.a.b_2 {
    private final AppModule module;

    public ProvideContextFactory(AppModule module) {
        this.module = module;
    }

    public static ProvideContextFactory create(AppModule module) {
        return new ProvideContextFactory(module);
    }

    public static Context provideContext(AppModule instance) {
        return dagger.a.e.a(instance.provideContext(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public Context get() {
        return provideContext(this.module);
    }

    @Override
    public Object d() {
        return this.get();
    }
}
