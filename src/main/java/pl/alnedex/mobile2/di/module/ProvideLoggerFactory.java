package pl.alnedex.mobile2.di.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import pl.alnedex.mobile2.utils.Logger;

public final class ProvideLoggerFactory implements Factory<Logger> {
    private final AppModule module;

    public ProvideLoggerFactory(AppModule module) {
        this.module = module;
    }

    public static ProvideLoggerFactory create(AppModule module) {
        return new ProvideLoggerFactory(module);
    }

    public static Logger provideLogger(AppModule instance) {
        return Preconditions.checkNotNull(instance.provideLogger(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public Logger get() {
        return provideLogger(this.module);
    }
}
