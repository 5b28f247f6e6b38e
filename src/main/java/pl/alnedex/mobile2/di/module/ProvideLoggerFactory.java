package pl.alnedex.mobile2.di.module;

import pl.alnedex.mobile2.utils.Logger;

public final class ProvideLoggerFactory implements dagger.a.b_2 {
    private final AppModule module;

    public ProvideLoggerFactory(AppModule module) {
        this.module = module;
    }

    public static ProvideLoggerFactory create(AppModule module) {
        return new ProvideLoggerFactory(module);
    }

    public static Logger provideLogger(AppModule instance) {
        return dagger.a.e.a(instance.provideLogger(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public Logger get() {
        return provideLogger(this.module);
    }

    @Override
    public Object d() {
        return this.get();
    }
}
