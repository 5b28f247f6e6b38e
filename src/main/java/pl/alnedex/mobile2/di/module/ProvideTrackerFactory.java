/*
 * Exposes AppModule.provideTracker as a Dagger Factory, with both get and the static method
 * checking for null.
 */
package pl.alnedex.mobile2.di.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import pl.alnedex.mobile2.g.XmlResponseParser;

public final class ProvideTrackerFactory implements Factory<XmlResponseParser> {
    private final AppModule module;

    public ProvideTrackerFactory(AppModule module) {
        this.module = module;
    }

    public static ProvideTrackerFactory create(AppModule module) {
        return new ProvideTrackerFactory(module);
    }

    public static XmlResponseParser provideTracker(AppModule instance) {
        return Preconditions.checkNotNull(instance.provideTracker(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public XmlResponseParser get() {
        // Returns the g-package XmlResponseParser, not the utils class of the same name, and
        // constructs a new one on each call.
        return provideTracker(this.module);
    }
}
