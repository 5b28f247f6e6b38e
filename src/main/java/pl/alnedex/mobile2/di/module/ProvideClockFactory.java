package pl.alnedex.mobile2.di.module;

import pl.alnedex.mobile2.utils.AppUtils;

public final class ProvideClockFactory implements dagger.a.b_2 {
    private final AppModule module;

    public ProvideClockFactory(AppModule module) {
        this.module = module;
    }

    public static ProvideClockFactory create(AppModule module) {
        return new ProvideClockFactory(module);
    }

    public static AppUtils provideClock(AppModule instance) {
        return dagger.a.e.a(instance.provideClock(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public AppUtils get() {
        return provideClock(this.module);
    }

    @Override
    public Object d() {
        return this.get();
    }
}
