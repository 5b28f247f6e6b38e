package pl.alnedex.mobile2.di.component;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import javax.inject.Provider;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import pl.alnedex.mobile2.bank.BankOperations;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.di.module.AppModule;
import pl.alnedex.mobile2.di.module.ProvideAppFactory;
import pl.alnedex.mobile2.di.module.ProvideBankListFactory;
import pl.alnedex.mobile2.di.module.ProvideClockFactory;
import pl.alnedex.mobile2.di.module.ProvideContextFactory;
import pl.alnedex.mobile2.di.module.ProvideDatabaseFactory;
import pl.alnedex.mobile2.di.module.ProvideLoggerFactory;
import pl.alnedex.mobile2.di.module.ProvideNavigatorFactory;
import pl.alnedex.mobile2.di.module.ProvidePreferencesFactory;
import pl.alnedex.mobile2.di.module.ProvideRepositoryFactory;
import pl.alnedex.mobile2.di.module.ProvideSessionFactory;
import pl.alnedex.mobile2.di.module.ProvideTrackerFactory;
import pl.alnedex.mobile2.model.Order;
import pl.alnedex.mobile2.model.OrderBook;
import pl.alnedex.mobile2.utils.ApiClient;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.XmlResponseParser;

public final class DaggerAppComponent implements AppComponent {
    private Provider<App> appProvider;
    private Provider<OrderBook> sessionProvider;
    private Provider<Context> contextProvider;
    private Provider<ArrayList<Order>> bankListProvider;
    private Provider<ApiClient> databaseProvider;
    private Provider<AppUtils> clockProvider;
    private Provider<XmlResponseParser> loggerProvider;
    private Provider<XmlResponseParser> navigatorProvider;
    private Provider<pl.alnedex.mobile2.g.XmlResponseParser> trackerProvider;
    private Provider<BankOperations> repositoryProvider;
    private final AppModule module;

    private DaggerAppComponent(AppModule module) {
        this.module = module;
        this.initialize(module);
    }

    public static Builder builder() {
        return new Builder();
    }

    private void initialize(AppModule module) {
        this.contextProvider = DoubleCheck.provider(ProvideContextFactory.create(module));
        this.sessionProvider = DoubleCheck.provider(ProvideSessionFactory.create(module));
        this.bankListProvider = DoubleCheck.provider(ProvideBankListFactory.create(module));
        this.databaseProvider = DoubleCheck.provider(ProvideDatabaseFactory.create(module));
        this.clockProvider = DoubleCheck.provider(ProvideClockFactory.create(module));
        this.loggerProvider = DoubleCheck.provider(ProvideLoggerFactory.create(module));
        this.navigatorProvider = DoubleCheck.provider(ProvideNavigatorFactory.create(module));
        this.trackerProvider = DoubleCheck.provider(ProvideTrackerFactory.create(module));
        this.appProvider = DoubleCheck.provider(ProvideAppFactory.create(module));
        this.repositoryProvider = DoubleCheck.provider(ProvideRepositoryFactory.create(module));
    }

    @Override
    public void inject(Application app) {
    }

    @Override
    public Context context() {
        return this.contextProvider.get();
    }

    @Override
    public SharedPreferences sharedPreferences() {
        return ProvidePreferencesFactory.providePreferences(module);
    }

    @Override
    public OrderBook session() {
        return this.sessionProvider.get();
    }

    @Override
    public ApiClient database() {
        return this.databaseProvider.get();
    }

    @Override
    public AppUtils clock() {
        return this.clockProvider.get();
    }

    @Override
    public XmlResponseParser logger() {
        return this.loggerProvider.get();
    }

    @Override
    public XmlResponseParser navigator() {
        return this.navigatorProvider.get();
    }

    @Override
    public pl.alnedex.mobile2.g.XmlResponseParser tracker() {
        return this.trackerProvider.get();
    }

    @Override
    public App app() {
        return this.appProvider.get();
    }

    @Override
    public BankOperations repository() {
        return this.repositoryProvider.get();
    }

    public static final class Builder {
        private AppModule module;

        private Builder() {
        }

        public Builder appModule(AppModule module) {
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        public AppComponent build() {
            Preconditions.checkBuilderRequirement(this.module, AppModule.class);
            return new DaggerAppComponent(this.module);
        }
    }
}
