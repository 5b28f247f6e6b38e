package pl.alnedex.mobile2.di.component;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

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
import pl.alnedex.mobile2.utils.Logger;
import pl.alnedex.mobile2.utils.ResponseParser;
import pl.alnedex.mobile2.utils.XmlResponseParser;

public final class AppComponentImpl implements AppComponent {
    private javax.a.a_2<App> appProvider;
    private javax.a.a_2<OrderBook> sessionProvider;
    private javax.a.a_2<Context> contextProvider;
    private javax.a.a_2<ArrayList<Order>> bankListProvider;
    private javax.a.a_2<ApiClient> databaseProvider;
    private javax.a.a_2<AppUtils> clockProvider;
    private javax.a.a_2<Logger> loggerProvider;
    private javax.a.a_2<XmlResponseParser> navigatorProvider;
    private javax.a.a_2<ResponseParser> trackerProvider;
    private javax.a.a_2<BankOperations> repositoryProvider;
    private final AppModule module;

    private AppComponentImpl(AppModule module) {
        this.module = module;
        this.initialize(module);
    }

    public static Builder builder() {
        return new Builder();
    }

    private void initialize(AppModule module) {
        this.contextProvider = dagger.a.a_2.a(ProvideContextFactory.create(module));
        this.sessionProvider = dagger.a.a_2.a(ProvideSessionFactory.create(module));
        this.bankListProvider = dagger.a.a_2.a(ProvideBankListFactory.create(module));
        this.databaseProvider = dagger.a.a_2.a(ProvideDatabaseFactory.create(module));
        this.clockProvider = dagger.a.a_2.a(ProvideClockFactory.create(module));
        this.loggerProvider = dagger.a.a_2.a(ProvideLoggerFactory.create(module));
        this.navigatorProvider = dagger.a.a_2.a(ProvideNavigatorFactory.create(module));
        this.trackerProvider = dagger.a.a_2.a(ProvideTrackerFactory.create(module));
        this.appProvider = dagger.a.a_2.a(ProvideAppFactory.create(module));
        this.repositoryProvider = dagger.a.a_2.a(ProvideRepositoryFactory.create(module));
    }

    @Override
    public void inject(Application app) {
    }

    @Override
    public Context context() {
        return this.contextProvider.d();
    }

    @Override
    public SharedPreferences sharedPreferences() {
        return ProvidePreferencesFactory.providePreferences(module);
    }

    @Override
    public OrderBook session() {
        return this.sessionProvider.d();
    }

    @Override
    public ApiClient database() {
        return this.databaseProvider.d();
    }

    @Override
    public AppUtils clock() {
        return this.clockProvider.d();
    }

    @Override
    public Logger logger() {
        return this.loggerProvider.d();
    }

    @Override
    public XmlResponseParser navigator() {
        return this.navigatorProvider.d();
    }

    @Override
    public ResponseParser tracker() {
        return this.trackerProvider.d();
    }

    @Override
    public App app() {
        return this.appProvider.d();
    }

    @Override
    public BankOperations repository() {
        return this.repositoryProvider.d();
    }

    public static final class Builder {
        private AppModule module;

        private Builder() {
        }

        public Builder setModule(AppModule module) {
            this.module = dagger.a.e.a(module);
            return this;
        }

        public AppComponent build() {
            dagger.a.e.a(this.module, AppModule.class);
            return new AppComponentImpl(this.module);
        }
    }
}
