package pl.alnedex.mobile2.di.module;

import pl.alnedex.mobile2.model.OrderBook;

public final class ProvideSessionFactory implements dagger.a.b_2 {
    private final AppModule module;

    public ProvideSessionFactory(AppModule module) {
        this.module = module;
    }

    public static ProvideSessionFactory create(AppModule module) {
        return new ProvideSessionFactory(module);
    }

    public static OrderBook provideSession(AppModule instance) {
        return dagger.a.e.a(instance.provideSession(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public OrderBook get() {
        return provideSession(this.module);
    }

    @Override
    public Object d() {
        return this.get();
    }
}
