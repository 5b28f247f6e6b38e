/*
 * Builds each dependency the graph provides from the single Application passed to the constructor.
 * Most provide methods construct a new object on every call, so any sharing of one instance
 * depends on how the graph caches them.
 */
package pl.alnedex.mobile2.di.module;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import pl.alnedex.mobile2.bank.BankOperations;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Order;
import pl.alnedex.mobile2.model.OrderBook;
import pl.alnedex.mobile2.utils.ApiClient;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.XmlResponseParser;

public class AppModule {
    private final Application application;

    public AppModule(Application application) {
        this.application = application;
    }

    public Context provideContext() {
        // Returns the application context, which outlives any activity and so can be held by
        // long-lived objects.
        return application.getApplicationContext();
    }

    public OrderBook provideSession() {
        return new OrderBook();
    }

    /**
     * Always returns a new, empty list.
     */
    public ArrayList<Order> provideBankList() {
        return new ArrayList<>();
    }

    public ApiClient provideDatabase() {
        return new ApiClient(application);
    }

    public AppUtils provideClock() {
        return new AppUtils();
    }

    public XmlResponseParser provideLogger() {
        return new XmlResponseParser();
    }

    public XmlResponseParser provideNavigator() {
        return new XmlResponseParser();
    }

    public pl.alnedex.mobile2.g.XmlResponseParser provideTracker() {
        return new pl.alnedex.mobile2.g.XmlResponseParser();
    }

    public App provideApp() {
        // The cast throws ClassCastException unless the Application given to the constructor is an
        // App.
        return (App) application;
    }

    public BankOperations provideRepository() {
        return new BankOperations();
    }

    public SharedPreferences providePreferences() {
        // Reads the app's default shared preferences file.
        return PreferenceManager.getDefaultSharedPreferences(application);
    }
}
