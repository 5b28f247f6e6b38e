/*
 * Exposes AppModule.provideLogger as a Dagger Factory, with both get and the static method
 * checking for null.
 */
package pl.alnedex.mobile2.di.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import pl.alnedex.mobile2.utils.XmlResponseParser;

public final class ProvideLoggerFactory implements Factory<XmlResponseParser> {
    private final AppModule module;

    public ProvideLoggerFactory(AppModule module) {
        this.module = module;
    }

    public static ProvideLoggerFactory create(AppModule module) {
        return new ProvideLoggerFactory(module);
    }

    public static XmlResponseParser provideLogger(AppModule instance) {
        return Preconditions.checkNotNull(instance.provideLogger(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public XmlResponseParser get() {
        // Gives a new utils XmlResponseParser on every call. This is the same type
        // ProvideNavigatorFactory returns, so the two differ only in which module method they
        // call.
        return provideLogger(this.module);
    }
}
