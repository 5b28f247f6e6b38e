/*
 * Exposes AppModule.provideSession as a Dagger Factory, with both get and the static method
 * checking for null.
 */
package pl.alnedex.mobile2.di.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import pl.alnedex.mobile2.model.OrderBook;

public final class ProvideSessionFactory implements Factory<OrderBook> {
    private final AppModule module;

    public ProvideSessionFactory(AppModule module) {
        this.module = module;
    }

    public static ProvideSessionFactory create(AppModule module) {
        return new ProvideSessionFactory(module);
    }

    public static OrderBook provideSession(AppModule instance) {
        return Preconditions.checkNotNull(instance.provideSession(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public OrderBook get() {
        // Each get yields a new, separate OrderBook, so holders of different results share no
        // state unless the graph caches one instance.
        return provideSession(this.module);
    }
}
