package pl.alnedex.mobile2.di.module;

import pl.alnedex.mobile2.utils.ResponseParser;

public final class ProvideTrackerFactory implements dagger.a.b_2 {
    private final AppModule module;

    public ProvideTrackerFactory(AppModule module) {
        this.module = module;
    }

    public static ProvideTrackerFactory create(AppModule module) {
        return new ProvideTrackerFactory(module);
    }

    public static ResponseParser provideTracker(AppModule instance) {
        return dagger.a.e.a(instance.provideTracker(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public ResponseParser get() {
        return provideTracker(this.module);
    }

    @Override
    public Object d() {
        return this.get();
    }
}
