/*
 * Exposes AppModule.provideNavigator as a Dagger Factory, with both get and the static method
 * checking for null.
 */
package pl.alnedex.mobile2.di.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import pl.alnedex.mobile2.utils.XmlResponseParser;

public final class ProvideNavigatorFactory implements Factory<XmlResponseParser> {
    private final AppModule module;

    public ProvideNavigatorFactory(AppModule module) {
        this.module = module;
    }

    public static ProvideNavigatorFactory create(AppModule module) {
        return new ProvideNavigatorFactory(module);
    }

    public static XmlResponseParser provideNavigator(AppModule instance) {
        return Preconditions.checkNotNull(instance.provideNavigator(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public XmlResponseParser get() {
        // Each get returns a new utils XmlResponseParser, separate from the one the logger factory
        // hands out. A null from the module would throw NullPointerException.
        return provideNavigator(this.module);
    }
}
