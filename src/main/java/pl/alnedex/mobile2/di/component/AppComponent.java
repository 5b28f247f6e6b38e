/*
 * Declares what the dependency graph hands out; PinCipher, for one, reaches the context through
 * App.component.context(). logger and navigator return the same utils parser type, while tracker
 * returns the like-named class from the g package.
 */
package pl.alnedex.mobile2.di.component;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import pl.alnedex.mobile2.bank.BankOperations;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.OrderBook;
import pl.alnedex.mobile2.utils.ApiClient;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.XmlResponseParser;

public interface AppComponent {
    void inject(Application application);

    Context context();

    SharedPreferences sharedPreferences();

    OrderBook session();

    ApiClient database();

    AppUtils clock();

    XmlResponseParser logger();

    XmlResponseParser navigator();

    pl.alnedex.mobile2.g.XmlResponseParser tracker();

    App app();

    BankOperations repository();
}
