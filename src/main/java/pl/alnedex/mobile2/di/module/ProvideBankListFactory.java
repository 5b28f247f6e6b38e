/*
 * Supplies the module's Order list as a Dagger Factory. get delegates to the static
 * provideBankList, which can also be called directly with a module.
 */
package pl.alnedex.mobile2.di.module;

import java.util.ArrayList;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import pl.alnedex.mobile2.model.Order;

public final class ProvideBankListFactory implements Factory<ArrayList<Order>> {
    private final AppModule module;

    public ProvideBankListFactory(AppModule module) {
        this.module = module;
    }

    public static ProvideBankListFactory create(AppModule module) {
        return new ProvideBankListFactory(module);
    }

    public static ArrayList<Order> provideBankList(AppModule instance) {
        return Preconditions.checkNotNull(instance.provideBankList(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public ArrayList<Order> get() {
        // Each get yields a fresh empty ArrayList, because the module builds a new one on every
        // call. A null from the module would throw NullPointerException.
        return provideBankList(this.module);
    }
}
