package pl.alnedex.mobile2.di.module;

import java.util.ArrayList;

import pl.alnedex.mobile2.model.Order;

public final class ProvideBankListFactory implements dagger.a.b_2 {
    private final AppModule module;

    public ProvideBankListFactory(AppModule module) {
        this.module = module;
    }

    public static ProvideBankListFactory create(AppModule module) {
        return new ProvideBankListFactory(module);
    }

    public static ArrayList<Order> provideBankList(AppModule instance) {
        return dagger.a.e.a(instance.provideBankList(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public ArrayList<Order> get() {
        return provideBankList(this.module);
    }

    @Override
    public Object d() {
        return this.get();
    }
}
