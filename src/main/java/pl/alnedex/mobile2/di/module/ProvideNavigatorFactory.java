package pl.alnedex.mobile2.di.module;

import pl.alnedex.mobile2.utils.XmlResponseParser;

public final class ProvideNavigatorFactory implements dagger.a.b_2 {
    private final AppModule module;

    public ProvideNavigatorFactory(AppModule module) {
        this.module = module;
    }

    public static ProvideNavigatorFactory create(AppModule module) {
        return new ProvideNavigatorFactory(module);
    }

    public static XmlResponseParser provideNavigator(AppModule instance) {
        return dagger.a.e.a(instance.provideNavigator(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public XmlResponseParser get() {
        return provideNavigator(this.module);
    }

    @Override
    public Object d() {
        return this.get();
    }
}
