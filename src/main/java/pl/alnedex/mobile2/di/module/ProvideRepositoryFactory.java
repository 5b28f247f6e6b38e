package pl.alnedex.mobile2.di.module;

import pl.alnedex.mobile2.bank.BankOperations;

public final class ProvideRepositoryFactory implements dagger.a.b_2 {
    private final AppModule module;

    public ProvideRepositoryFactory(AppModule module) {
        this.module = module;
    }

    public static ProvideRepositoryFactory create(AppModule module) {
        return new ProvideRepositoryFactory(module);
    }

    public static BankOperations provideRepository(AppModule instance) {
        return dagger.a.e.a(instance.provideRepository(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public BankOperations get() {
        return provideRepository(this.module);
    }

    @Override
    public Object d() {
        return this.get();
    }
}
