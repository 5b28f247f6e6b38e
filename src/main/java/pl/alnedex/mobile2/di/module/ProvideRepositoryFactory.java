/*
 * Exposes AppModule.provideRepository as a Dagger Factory, with both get and the static method
 * checking for null.
 */
package pl.alnedex.mobile2.di.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import pl.alnedex.mobile2.bank.BankOperations;

public final class ProvideRepositoryFactory implements Factory<BankOperations> {
    private final AppModule module;

    public ProvideRepositoryFactory(AppModule module) {
        this.module = module;
    }

    public static ProvideRepositoryFactory create(AppModule module) {
        return new ProvideRepositoryFactory(module);
    }

    public static BankOperations provideRepository(AppModule instance) {
        return Preconditions.checkNotNull(instance.provideRepository(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public BankOperations get() {
        // Every get returns a new BankOperations, because the module constructs one per call.
        // Callers that need one shared instance must rely on the graph caching it.
        return provideRepository(this.module);
    }
}
