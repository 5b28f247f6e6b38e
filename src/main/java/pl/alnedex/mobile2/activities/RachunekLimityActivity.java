/*
 * Shows the spending limits of one account on one screen. The limits are grouped as ib, am, sklep,
 * psd and express, and express holds bc and ee. onCreate secures and themes the window, inflates
 * the layout, subscribes to push updates and looks up every view. It then reads the "product"
 * parcelable from the intent extras and passes it to bindLimits. bindLimits fills the account
 * header through bindHeader, then works through the groups one by one, comparing each limit string
 * with the markers "nieustawiony" and "brak ograniczenia kwoty" to decide which rows show and
 * whether the currency appears. Push events and StringCallback calls are sent on to request and
 * operation handlers inherited from BaseActivity.
 */
package pl.alnedex.mobile2.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.Observer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.service.PushDirectorCallback;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.ThemeManager;
import pl.alnedex.mobile2.view.MyNewEditText;

/**
 * Besides showing limits, the screen acts as a StringCallback, so text and PushMessage results
 * from elsewhere arrive here and go to the same BaseActivity handlers the push callback uses.
 */
public class RachunekLimityActivity extends BaseActivity implements StringCallback {

    private TextView ibOperacjaLabel;
    private MyNewEditText ibOperacjaKwota;
    private TextView ibOperacjaWaluta;
    private TextView ibOperacjaTymczasowy;
    private TextView ibDzienLabel;
    private MyNewEditText ibDzienKwota;
    private TextView ibDzienWaluta;
    private TextView ibMiesiacLabel;
    private MyNewEditText ibMiesiacKwota;
    private TextView ibMiesiacWaluta;
    private TextView limityAmLabel;
    private CardView limityAmItem;
    private TextView amOperacjaLabel;
    private MyNewEditText amOperacjaKwota;
    private TextView amOperacjaWaluta;
    private TextView amOperacjaTymczasowy;
    private TextView amDzienLabel;
    private MyNewEditText amDzienKwota;
    private TextView amDzienWaluta;
    private TextView amMiesiacLabel;
    private MyNewEditText amMiesiacKwota;
    private TextView amMiesiacWaluta;
    private TextView limitySklepLabel;
    private CardView limitySklepItem;
    private TextView sklepOperacjaLabel;
    private MyNewEditText sklepOperacjaKwota;
    private TextView sklepOperacjaWaluta;
    private TextView limityPsdLabel;
    private CardView limityPsdItem;
    private TextView psdOperacjaLabel;
    private MyNewEditText psdOperacjaKwota;
    private TextView psdOperacjaWaluta;
    private TextView psdOperacjaTymczasowy;
    private TextView psdDzienLabel;
    private MyNewEditText psdDzienKwota;
    private TextView psdDzienWaluta;
    private TextView psdMiesiacLabel;
    private MyNewEditText psdMiesiacKwota;
    private TextView psdMiesiacWaluta;
    private TextView limityExpressLabel;
    private CardView limityExpressItem;
    private TextView bcOperacjaLabel;
    private MyNewEditText bcOperacjaKwota;
    private TextView bcOperacjaWaluta;
    private TextView eeOperacjaLabel;
    private MyNewEditText eeOperacjaKwota;
    private TextView eeOperacjaWaluta;
    private ImageView toolbarImage;
    /**
     * Stays null when the intent has no extras, has no "product" entry or reading it throws, and
     * in every one of those cases no limit or header text is bound.
     */
    private MedicalRecord product;
    private FrameLayout toolbarMenu;
    private ConstraintLayout changeItem;
    private TextView changeName;
    private TextView changeDekret;
    private pl.alnedex.mobile2.view.MyAmountTextView changeBalance;
    private FrameLayout changeFrame;
    private ImageView changeImage;
    private TextView ibLimitLabel;
    private CardView ibLimitItem;
    private TextView toolbarText;
    /**
     * Lets observePushes skip the first event delivered after it subscribes.
     */
    private boolean firstLoad = true;
    /**
     * Starts as LightTheme and is replaced in initViews by the resolved theme, which is the style
     * that text2pom is read from.
     */
    int themeRes = R.style.LightTheme;
    /**
     * This is a fallback colour until initViews replaces it with the theme's text2pom
     * value.
     */
    private String textColor = "#414141";
    private String placeholder = "";
    private Dialog progressDialog = null;
    private Dialog loadingDialog;
    /**
     * Temporary limit dates are expected in year-month-day hour:minute:second form. The pattern is
     * parsed in the device's default time zone, so the expiry check compares against local time.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context from App.localeWrapper.wrap replaces the base context before super runs, so
        // every later resource lookup in this activity goes through the wrapped context.
        super.attachBaseContext(App.localeWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps the window out of screenshots and screen recording. It is added before
        // setContentView, so the content is never drawn without it.
        if (App.component.app().isSecureScreen())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());

        // The theme is applied before setContentView, so the layout is inflated after the theme
        // change.
        ThemeManager.applyTheme(this);

        setContentView(R.layout.activity_rachunek_limity);

        // The observer is registered with this activity as its lifecycle owner. The first event it
        // receives only clears firstLoad, so subscribing this early does not start push handling
        // during setup.
        observePushes();

        // initViews looks up every view that bindLimits and bindHeader write to, so it has
        // to run before the extras are read. If it ran later, the binding calls would hit null
        // fields.
        initViews();

        // Anything thrown while reading or binding lands in the outer catch and is only printed.
        // For example, a getter on the record that returns null makes the following trim() throw,
        // and the screen stays as the layout and any earlier binding steps left it.
        try {
            Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                // A failing getParcelable is swallowed on purpose, leaving product null so the
                // null check below skips binding.
                product = extras.getParcelable("product");
            } catch (Exception e) {}

            if (product !=null) {
                bindLimits(product);
            }
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used as the click handler for the toolbar image. It simply closes this screen.
     */
    private void onBackClicked(View v) {
        finish();
    }

    /**
     * Binds the header first and then each limit group in turn. In every group a value is shown
     * only after a string test: trimmed exactly "nieustawiony" means not set, "brak ograniczenia
     * kwoty" means an amount row without currency, and anything else non-blank is an amount shown
     * with getCurrency(). Views that no branch touches keep the visibility from the layout.
     */
    private void bindLimits(MedicalRecord _product) {
        bindHeader(_product);

        // The ib card is hidden only when all three trimmed values equal "nieustawiony" exactly,
        // with case counting. If one value is blank or set, the whole card shows and each row then
        // decides its own visibility.
        if(_product.getIbOperationLimit().trim().equals("nieustawiony") && _product.getIbDailyLimit().trim().equals("nieustawiony") && _product.getIbMonthlyLimit().trim().equals("nieustawiony")){
            ibLimitLabel.setVisibility(View.GONE);
            ibLimitItem.setVisibility(View.GONE);
        } else {
            ibLimitLabel.setVisibility(View.VISIBLE);
            ibLimitItem.setVisibility(View.VISIBLE);

            // Worked case: an operation limit of "5000" with currency "PLN" passes all three
            // tests, so the label, amount and currency show "5000" and "PLN". A blank or
            // "nieustawiony" value matches neither branch and the row is left untouched. The
            // no-limit test here is not trimmed, so "brak ograniczenia kwoty" with a leading space
            // fails it and takes the first branch, currency included.
            if (!_product.getIbOperationLimit().equalsIgnoreCase("brak ograniczenia kwoty") && !_product.getIbOperationLimit().trim().equalsIgnoreCase("") && !_product.getIbOperationLimit().trim().equalsIgnoreCase("nieustawiony")) {
                ibOperacjaLabel.setVisibility(View.VISIBLE);
                ibOperacjaKwota.setVisibility(View.VISIBLE);
                ibOperacjaWaluta.setVisibility(View.VISIBLE);

                ibOperacjaKwota.setText(_product.getIbOperationLimit());
                ibOperacjaWaluta.setText(_product.getCurrency());
            } else if (_product.getIbOperationLimit().equalsIgnoreCase("brak ograniczenia kwoty")) {
                ibOperacjaLabel.setVisibility(View.VISIBLE);
                ibOperacjaKwota.setVisibility(View.VISIBLE);
                ibOperacjaWaluta.setVisibility(View.INVISIBLE);

                ibOperacjaKwota.setText(_product.getIbOperationLimit());
                ibOperacjaWaluta.setText(_product.getCurrency());
            }

            // limitTime defaults to the current time, so the strict after() test below is false
            // when the date is blank or cannot be parsed. Only a successfully parsed future time
            // can turn on the temporary limit.
            Date currentTime = Calendar.getInstance().getTime();
            Date limitTime = currentTime;

            if( !_product.getIbTemporaryLimitDate().trim().equalsIgnoreCase("") ) {
                try {
                    // A parse failure is ignored and limitTime keeps the current time, which
                    // quietly suppresses the temporary limit.
                    limitTime = dateFormat.parse(_product.getIbTemporaryLimitDate());
                } catch (Exception e) {
                }
            }

            // When active, this overwrites the amount and currency just set for the operation row
            // with getTemporaryLimit() and adds the expiry text. Only the Tymczasowy view is made
            // visible here, so the label, amount and currency keep the visibility from the branch
            // above or from the layout.
            if( !_product.getTemporaryLimit().trim().equalsIgnoreCase("nieustawiony") && limitTime.after(currentTime) ) {
                ibOperacjaTymczasowy.setVisibility(View.VISIBLE);

                ibOperacjaKwota.setText(_product.getTemporaryLimit());
                ibOperacjaWaluta.setText(_product.getCurrency());
                ibOperacjaTymczasowy.setText("limit ważny do: " + _product.getIbTemporaryLimitDate());
            }

            // The daily row follows the same three-way test as the operation row. A temporary
            // limit never changes it.
            if (!_product.getIbDailyLimit().equalsIgnoreCase("brak ograniczenia kwoty") && !_product.getIbDailyLimit().trim().equalsIgnoreCase("") && !_product.getIbDailyLimit().trim().equalsIgnoreCase("nieustawiony")) {
                ibDzienLabel.setVisibility(View.VISIBLE);
                ibDzienKwota.setVisibility(View.VISIBLE);
                ibDzienWaluta.setVisibility(View.VISIBLE);

                ibDzienKwota.setText(_product.getIbDailyLimit());
                ibDzienWaluta.setText(_product.getCurrency());
            } else if (_product.getIbDailyLimit().equalsIgnoreCase("brak ograniczenia kwoty")) {
                ibDzienLabel.setVisibility(View.VISIBLE);
                ibDzienKwota.setVisibility(View.VISIBLE);
                ibDzienWaluta.setVisibility(View.INVISIBLE);

                ibDzienKwota.setText(_product.getIbDailyLimit());
                ibDzienWaluta.setText(_product.getCurrency());
            }

            // The monthly row uses the same three-way test again, on getIbMonthlyLimit().
            if (!_product.getIbMonthlyLimit().equalsIgnoreCase("brak ograniczenia kwoty") && !_product.getIbMonthlyLimit().trim().equalsIgnoreCase("") && !_product.getIbMonthlyLimit().trim().equalsIgnoreCase("nieustawiony")) {
                ibMiesiacLabel.setVisibility(View.VISIBLE);
                ibMiesiacKwota.setVisibility(View.VISIBLE);
                ibMiesiacWaluta.setVisibility(View.VISIBLE);

                ibMiesiacKwota.setText(_product.getIbMonthlyLimit());
                ibMiesiacWaluta.setText(_product.getCurrency());
            } else if (_product.getIbMonthlyLimit().equalsIgnoreCase("brak ograniczenia kwoty")) {
                ibMiesiacLabel.setVisibility(View.VISIBLE);
                ibMiesiacKwota.setVisibility(View.VISIBLE);
                ibMiesiacWaluta.setVisibility(View.INVISIBLE);

                ibMiesiacKwota.setText(_product.getIbMonthlyLimit());
                ibMiesiacWaluta.setText(_product.getCurrency());
            }
        }

        // The am card follows the same rule as ib: it is hidden only when all three am values trim
        // to exactly "nieustawiony".
        if(_product.getAmOperationLimit().trim().equals("nieustawiony") && _product.getAmDailyLimit().trim().equals("nieustawiony") && _product.getAmMonthlyLimit().trim().equals("nieustawiony")) {
            limityAmLabel.setVisibility(View.GONE);
            limityAmItem.setVisibility(View.GONE);
        } else {
            limityAmLabel.setVisibility(View.VISIBLE);
            limityAmItem.setVisibility(View.VISIBLE);

            if (!_product.getAmOperationLimit().equalsIgnoreCase("brak ograniczenia kwoty") && !_product.getAmOperationLimit().trim().equalsIgnoreCase("") && !_product.getAmOperationLimit().trim().equalsIgnoreCase("nieustawiony")) {
                amOperacjaLabel.setVisibility(View.VISIBLE);
                amOperacjaKwota.setVisibility(View.VISIBLE);
                amOperacjaWaluta.setVisibility(View.VISIBLE);

                amOperacjaKwota.setText(_product.getAmOperationLimit());
                amOperacjaWaluta.setText(_product.getCurrency());
            } else if (_product.getAmOperationLimit().equalsIgnoreCase("brak ograniczenia kwoty")) {
                amOperacjaLabel.setVisibility(View.VISIBLE);
                amOperacjaKwota.setVisibility(View.VISIBLE);
                amOperacjaWaluta.setVisibility(View.INVISIBLE);

                amOperacjaKwota.setText(_product.getAmOperationLimit());
                amOperacjaWaluta.setText(_product.getCurrency());
            }

            // As in the ib group, the time defaults to now so that a blank or unparseable am date
            // leaves the temporary limit off.
            Date currentTime = Calendar.getInstance().getTime();
            Date limitTime = currentTime;

            if( !_product.getAmTemporaryLimitDate().trim().equalsIgnoreCase("") ) {
                try {
                    limitTime = dateFormat.parse(_product.getAmTemporaryLimitDate());
                } catch (Exception e) {
                }
            }

            // Here the "nieustawiony" test is applied to the am date string, and the amount shown
            // comes from getTemporaryLimit(), the same getter the ib group reads. The row appears
            // only when that date parses to a time after now.
            if( !_product.getAmTemporaryLimitDate().trim().equalsIgnoreCase("nieustawiony") && limitTime.after(currentTime) ) {
                amOperacjaTymczasowy.setVisibility(View.VISIBLE);

                amOperacjaKwota.setText(_product.getTemporaryLimit());
                amOperacjaWaluta.setText(_product.getCurrency());
                amOperacjaTymczasowy.setText("limit ważny do: " + _product.getAmTemporaryLimitDate());
            }

            // The am daily row uses the same three-way test on getAmDailyLimit().
            if (!_product.getAmDailyLimit().equalsIgnoreCase("brak ograniczenia kwoty") && !_product.getAmDailyLimit().trim().equalsIgnoreCase("") && !_product.getAmDailyLimit().trim().equalsIgnoreCase("nieustawiony")) {
                amDzienLabel.setVisibility(View.VISIBLE);
                amDzienKwota.setVisibility(View.VISIBLE);
                amDzienWaluta.setVisibility(View.VISIBLE);

                amDzienKwota.setText(_product.getAmDailyLimit());
                amDzienWaluta.setText(_product.getCurrency());
            } else if (_product.getAmDailyLimit().equalsIgnoreCase("brak ograniczenia kwoty")) {
                amDzienLabel.setVisibility(View.VISIBLE);
                amDzienKwota.setVisibility(View.VISIBLE);
                amDzienWaluta.setVisibility(View.INVISIBLE);

                amDzienKwota.setText(_product.getAmDailyLimit());
                amDzienWaluta.setText(_product.getCurrency());
            }

            // The am monthly row uses the same three-way test on getAmMonthlyLimit().
            if (!_product.getAmMonthlyLimit().equalsIgnoreCase("brak ograniczenia kwoty") && !_product.getAmMonthlyLimit().trim().equalsIgnoreCase("") && !_product.getAmMonthlyLimit().trim().equalsIgnoreCase("nieustawiony")) {
                amMiesiacLabel.setVisibility(View.VISIBLE);
                amMiesiacKwota.setVisibility(View.VISIBLE);
                amMiesiacWaluta.setVisibility(View.VISIBLE);

                amMiesiacKwota.setText(_product.getAmMonthlyLimit());
                amMiesiacWaluta.setText(_product.getCurrency());
            } else if (_product.getAmMonthlyLimit().equalsIgnoreCase("brak ograniczenia kwoty")) {
                amMiesiacLabel.setVisibility(View.VISIBLE);
                amMiesiacKwota.setVisibility(View.VISIBLE);
                amMiesiacWaluta.setVisibility(View.INVISIBLE);

                amMiesiacKwota.setText(_product.getAmMonthlyLimit());
                amMiesiacWaluta.setText(_product.getCurrency());
            }
        }

        // The sklep group has a single value and no else branch. When it trims to "nieustawiony",
        // the label and card keep the layout's visibility instead of being hidden in code.
        if( !_product.getShopOperationLimit().trim().equals("nieustawiony") ) {
            limitySklepLabel.setVisibility(View.VISIBLE);
            limitySklepItem.setVisibility(View.VISIBLE);

            // Because the outer test already ruled out "nieustawiony", only the blank and no-limit
            // cases can still keep this row from the full amount-with-currency display.
            if (!_product.getShopOperationLimit().equalsIgnoreCase("brak ograniczenia kwoty") && !_product.getShopOperationLimit().trim().equalsIgnoreCase("") && !_product.getShopOperationLimit().trim().equalsIgnoreCase("nieustawiony")) {
                sklepOperacjaLabel.setVisibility(View.VISIBLE);
                sklepOperacjaKwota.setVisibility(View.VISIBLE);
                sklepOperacjaWaluta.setVisibility(View.VISIBLE);

                sklepOperacjaKwota.setText(_product.getShopOperationLimit());
                sklepOperacjaWaluta.setText(_product.getCurrency());
            } else if (_product.getShopOperationLimit().equalsIgnoreCase("brak ograniczenia kwoty")) {
                sklepOperacjaLabel.setVisibility(View.VISIBLE);
                sklepOperacjaKwota.setVisibility(View.VISIBLE);
                sklepOperacjaWaluta.setVisibility(View.INVISIBLE);

                sklepOperacjaKwota.setText(_product.getShopOperationLimit());
                sklepOperacjaWaluta.setText(_product.getCurrency());
            }
        }

        // The psd card is hidden only when all three psd values trim to exactly "nieustawiony",
        // the same rule as ib and am.
        if(_product.getPsdOperationLimit().trim().equals("nieustawiony") && _product.getPsdDailyLimit().trim().equals("nieustawiony") && _product.getPsdMonthlyLimit().trim().equals("nieustawiony")) {
            limityPsdLabel.setVisibility(View.GONE);
            limityPsdItem.setVisibility(View.GONE);
        } else {
            limityPsdLabel.setVisibility(View.VISIBLE);
            limityPsdItem.setVisibility(View.VISIBLE);

            if (!_product.getPsdOperationLimit().equalsIgnoreCase("brak ograniczenia kwoty") && !_product.getPsdOperationLimit().trim().equalsIgnoreCase("") && !_product.getPsdOperationLimit().trim().equalsIgnoreCase("nieustawiony")) {
                psdOperacjaLabel.setVisibility(View.VISIBLE);
                psdOperacjaKwota.setVisibility(View.VISIBLE);
                psdOperacjaWaluta.setVisibility(View.VISIBLE);

                psdOperacjaKwota.setText(_product.getPsdOperationLimit());
                psdOperacjaWaluta.setText(_product.getCurrency());
            } else if (_product.getPsdOperationLimit().equalsIgnoreCase("brak ograniczenia kwoty")) {
                psdOperacjaLabel.setVisibility(View.VISIBLE);
                psdOperacjaKwota.setVisibility(View.VISIBLE);
                psdOperacjaWaluta.setVisibility(View.INVISIBLE);

                psdOperacjaKwota.setText(_product.getPsdOperationLimit());
                psdOperacjaWaluta.setText(_product.getCurrency());
            }

            // Again the time defaults to now, so the temporary limit needs a psd date that parses
            // to a later time.
            Date currentTime = Calendar.getInstance().getTime();
            Date limitTime = currentTime;

            if( !_product.getPsdTemporaryLimitDate().trim().equalsIgnoreCase("") ) {
                try {
                    limitTime = dateFormat.parse(_product.getPsdTemporaryLimitDate());
                } catch (Exception e) {
                }
            }

            // The psd date string is tested against "nieustawiony", and the amount shown is again
            // getTemporaryLimit(), which replaces the psd operation amount set just above.
            if( !_product.getPsdTemporaryLimitDate().trim().equalsIgnoreCase("nieustawiony") && limitTime.after(currentTime) ) {
                psdOperacjaTymczasowy.setVisibility(View.VISIBLE);

                psdOperacjaKwota.setText(_product.getTemporaryLimit());
                psdOperacjaWaluta.setText(_product.getCurrency());
                psdOperacjaTymczasowy.setText("limit ważny do: " + _product.getPsdTemporaryLimitDate());
            }

            // The psd daily row uses the same three-way test on getPsdDailyLimit().
            if (!_product.getPsdDailyLimit().equalsIgnoreCase("brak ograniczenia kwoty") && !_product.getPsdDailyLimit().trim().equalsIgnoreCase("") && !_product.getPsdDailyLimit().trim().equalsIgnoreCase("nieustawiony")) {
                psdDzienLabel.setVisibility(View.VISIBLE);
                psdDzienKwota.setVisibility(View.VISIBLE);
                psdDzienWaluta.setVisibility(View.VISIBLE);

                psdDzienKwota.setText(_product.getPsdDailyLimit());
                psdDzienWaluta.setText(_product.getCurrency());
            } else if (_product.getPsdDailyLimit().equalsIgnoreCase("brak ograniczenia kwoty")) {
                psdDzienLabel.setVisibility(View.VISIBLE);
                psdDzienKwota.setVisibility(View.VISIBLE);
                psdDzienWaluta.setVisibility(View.INVISIBLE);

                psdDzienKwota.setText(_product.getPsdDailyLimit());
                psdDzienWaluta.setText(_product.getCurrency());
            }

            // The psd monthly row uses the same three-way test on getPsdMonthlyLimit().
            if (!_product.getPsdMonthlyLimit().equalsIgnoreCase("brak ograniczenia kwoty") && !_product.getPsdMonthlyLimit().trim().equalsIgnoreCase("") && !_product.getPsdMonthlyLimit().trim().equalsIgnoreCase("nieustawiony")) {
                psdMiesiacLabel.setVisibility(View.VISIBLE);
                psdMiesiacKwota.setVisibility(View.VISIBLE);
                psdMiesiacWaluta.setVisibility(View.VISIBLE);

                psdMiesiacKwota.setText(_product.getPsdMonthlyLimit());
                psdMiesiacWaluta.setText(_product.getCurrency());
            } else if (_product.getPsdMonthlyLimit().equalsIgnoreCase("brak ograniczenia kwoty")) {
                psdMiesiacLabel.setVisibility(View.VISIBLE);
                psdMiesiacKwota.setVisibility(View.VISIBLE);
                psdMiesiacWaluta.setVisibility(View.INVISIBLE);

                psdMiesiacKwota.setText(_product.getPsdMonthlyLimit());
                psdMiesiacWaluta.setText(_product.getCurrency());
            }
        }

        // The express card shows if either bc or ee is anything other than "nieustawiony". For
        // example, bc "nieustawiony" with ee "2000" shows the card with only the ee row filled.
        // There is no else branch, so when both are unset the card keeps its layout visibility.
        if( !_product.getBcOperationLimit().trim().equals("nieustawiony") || !_product.getEeOperationLimit().trim().equals("nieustawiony") ) {
            limityExpressLabel.setVisibility(View.VISIBLE);
            limityExpressItem.setVisibility(View.VISIBLE);

            // The bc row uses the same three-way test as the other rows, independent of ee.
            if (!_product.getBcOperationLimit().equalsIgnoreCase("brak ograniczenia kwoty") && !_product.getBcOperationLimit().trim().equalsIgnoreCase("") && !_product.getBcOperationLimit().trim().equalsIgnoreCase("nieustawiony")) {
                bcOperacjaLabel.setVisibility(View.VISIBLE);
                bcOperacjaKwota.setVisibility(View.VISIBLE);
                bcOperacjaWaluta.setVisibility(View.VISIBLE);

                bcOperacjaKwota.setText(_product.getBcOperationLimit());
                bcOperacjaWaluta.setText(_product.getCurrency());
            } else if (_product.getBcOperationLimit().equalsIgnoreCase("brak ograniczenia kwoty")){
                bcOperacjaLabel.setVisibility(View.VISIBLE);
                bcOperacjaKwota.setVisibility(View.VISIBLE);
                bcOperacjaWaluta.setVisibility(View.INVISIBLE);

                bcOperacjaKwota.setText(_product.getBcOperationLimit());
                bcOperacjaWaluta.setText(_product.getCurrency());
            }

            // The ee row is decided separately, so within a visible express card either row can be
            // left untouched.
            if(!_product.getEeOperationLimit().equalsIgnoreCase("brak ograniczenia kwoty") && !_product.getEeOperationLimit().trim().equalsIgnoreCase("") && !_product.getEeOperationLimit().trim().equalsIgnoreCase("nieustawiony")) {
                eeOperacjaLabel.setVisibility(View.VISIBLE);
                eeOperacjaKwota.setVisibility(View.VISIBLE);
                eeOperacjaWaluta.setVisibility(View.VISIBLE);

                eeOperacjaKwota.setText(_product.getEeOperationLimit());
                eeOperacjaWaluta.setText(_product.getCurrency());
            } else if (_product.getEeOperationLimit().equalsIgnoreCase("brak ograniczenia kwoty")){
                eeOperacjaLabel.setVisibility(View.VISIBLE);
                eeOperacjaKwota.setVisibility(View.VISIBLE);
                eeOperacjaWaluta.setVisibility(View.INVISIBLE);

                eeOperacjaKwota.setText(_product.getEeOperationLimit());
                eeOperacjaWaluta.setText(_product.getCurrency());
            }
        }
    }

    /**
     * Styles the account tile and fills its text. The background is cast to GradientDrawable, so a
     * layout whose rachunek_change_item background is any other drawable throws
     * ClassCastException, and onCreate's outer catch swallows it.
     */
    private void bindHeader(MedicalRecord _product) {
        GradientDrawable drawable = (GradientDrawable) changeItem.getBackground();
        // Draws a 3-pixel stroke in the accent colour, the same colour used for the status bar and
        // the toolbar icon tint.
        drawable.setStroke(3, ThemeColors.getInstance().getAccentColor());
        DrawableCompat.setTint(changeImage.getDrawable(), ThemeColors.getInstance().getAccentColor());

        // The styling above runs even for a null record. Only the text assignments need the
        // record.
        if (_product != null) {
            changeName.setText(_product.getName());
            // The raw decree value is passed through formatAccountNumber before it is shown, never
            // displayed as is.
            changeDekret.setText(App.component.clock().formatAccountNumber(_product.getDecree()));
            // showAmount finds its target by id under the decor view, so
            // R.id.rachunek_change_saldo has to exist in this layout. textColor here is the theme
            // value read in initViews.
            App.component.clock().setAmountText(_product.getBalance(), _product.getCurrency(), textColor, false, getWindow().getDecorView(), R.id.rachunek_change_saldo);
        }
    }

    /**
     * Must run after setContentView, because every findViewById here searches the inflated
     * activity_rachunek_limity layout. An id missing from that layout leaves its field null, and
     * the binding methods then throw into onCreate's catch.
     */
    private void initViews() {

        themeRes = R.style.LightTheme;
        loadingDialog = AppUtils.createWaitDialog(RachunekLimityActivity.this, false);

        // The resolved theme replaces the LightTheme default set just above, so text2pom is read
        // from the theme that is actually in use.
        themeRes = App.component.clock().resolveThemeResId(this);
        int[] attrs = {R.attr.text2pom };
        TypedArray typedArray = getTheme().obtainStyledAttributes(themeRes, attrs);
        // The colour is kept as a string because bindHeader passes it on as text to setAmountText.
        textColor = typedArray.getString(0);
        // recycle() hands the TypedArray back for reuse, so it must come after the value is read
        // and the array must not be touched afterwards.
        typedArray.recycle();

        toolbarImage = findViewById(R.id.new_toolbar_image);
        toolbarText = findViewById(R.id.new_toolbar_text);
        toolbarMenu = findViewById(R.id.new_toolbar_menu);

        // setupToolbar sets up the toolbar through toolbarText, toolbarMenu and
        // toolbarImage, so it has to stay after the three lookups above.
        setupToolbar();

        changeItem = findViewById(R.id.rachunek_change_item);
        changeName = findViewById(R.id.rachunek_change_nazwa);
        changeDekret = findViewById(R.id.rachunek_change_dekret);
        changeBalance = findViewById(R.id.rachunek_change_saldo);
        changeFrame = findViewById(R.id.rachunek_change_frame);
        // The change frame is always hidden on this screen, whatever the record holds.
        changeFrame.setVisibility(View.GONE);
        changeImage = findViewById(R.id.rachunek_change_image);

        // The ib lookups come first; each group's label and card are looked up before its row
        // views, in the same order bindLimits uses them.
        ibLimitLabel = findViewById(R.id.limity_ib_label);
        ibLimitItem = findViewById(R.id.limity_ib_item);
        ibOperacjaLabel = findViewById(R.id.ib_operacja_label);
        ibOperacjaKwota = findViewById(R.id.ib_operacja_kwota);
        ibOperacjaWaluta = findViewById(R.id.ib_operacja_waluta);
        ibOperacjaTymczasowy = findViewById(R.id.ib_operacja_tymczasowy);
        ibDzienLabel = findViewById(R.id.ib_dzien_label);
        ibDzienKwota = findViewById(R.id.ib_dzien_kwota);
        ibDzienWaluta = findViewById(R.id.ib_dzien_waluta);
        ibMiesiacLabel = findViewById(R.id.ib_miesiac_label);
        ibMiesiacKwota = findViewById(R.id.ib_miesiac_kwota);
        ibMiesiacWaluta = findViewById(R.id.ib_miesiac_waluta);

        limityAmLabel = findViewById(R.id.limity_am_label);
        limityAmItem = findViewById(R.id.limity_am_item);
        amOperacjaLabel = findViewById(R.id.am_operacja_label);
        amOperacjaKwota = findViewById(R.id.am_operacja_kwota);
        amOperacjaWaluta = findViewById(R.id.am_operacja_waluta);
        amOperacjaTymczasowy = findViewById(R.id.am_operacja_tymczasowy);
        amDzienLabel = findViewById(R.id.am_dzien_label);
        amDzienKwota = findViewById(R.id.am_dzien_kwota);
        amDzienWaluta = findViewById(R.id.am_dzien_waluta);
        amMiesiacLabel = findViewById(R.id.am_miesiac_label);
        amMiesiacKwota = findViewById(R.id.am_miesiac_kwota);
        amMiesiacWaluta = findViewById(R.id.am_miesiac_waluta);

        limitySklepLabel = findViewById(R.id.limity_sklep_label);
        limitySklepItem = findViewById(R.id.limity_sklep_item);
        sklepOperacjaLabel = findViewById(R.id.sklep_operacja_label);
        sklepOperacjaKwota = findViewById(R.id.sklep_operacja_kwota);
        sklepOperacjaWaluta = findViewById(R.id.sklep_operacja_waluta);

        limityPsdLabel = findViewById(R.id.limity_psd_label);
        limityPsdItem = findViewById(R.id.limity_psd_item);
        psdOperacjaLabel = findViewById(R.id.psd_operacja_label);
        psdOperacjaKwota = findViewById(R.id.psd_operacja_kwota);
        psdOperacjaWaluta = findViewById(R.id.psd_operacja_waluta);
        psdOperacjaTymczasowy = findViewById(R.id.psd_operacja_tymczasowy);
        psdDzienLabel = findViewById(R.id.psd_dzien_label);
        psdDzienKwota = findViewById(R.id.psd_dzien_kwota);
        psdDzienWaluta = findViewById(R.id.psd_dzien_waluta);
        psdMiesiacLabel = findViewById(R.id.psd_miesiac_label);
        psdMiesiacKwota = findViewById(R.id.psd_miesiac_kwota);
        psdMiesiacWaluta = findViewById(R.id.psd_miesiac_waluta);

        // The bc and ee rows share the single express label and card, so their visibility depends
        // on the combined test in bindLimits.
        limityExpressLabel = findViewById(R.id.limity_express_label);
        limityExpressItem = findViewById(R.id.limity_express_item);
        bcOperacjaLabel = findViewById(R.id.bc_operacja_label);
        bcOperacjaKwota = findViewById(R.id.bc_operacja_kwota);
        bcOperacjaWaluta = findViewById(R.id.bc_operacja_waluta);
        eeOperacjaLabel = findViewById(R.id.ee_operacja_label);
        eeOperacjaKwota = findViewById(R.id.ee_operacja_kwota);
        eeOperacjaWaluta = findViewById(R.id.ee_operacja_waluta);
    }

    /**
     * Sets the title, hides the toolbar menu and turns the tinted toolbar image into a back
     * button.
     */
    private void setupToolbar() {
        toolbarText.setText(getString(R.string.limity));
        toolbarMenu.setVisibility(View.GONE);
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(RachunekLimityActivity.this::onBackClicked);
    }

    /**
     * The updates source delivers Long values that are never read. Only the fact that an event
     * arrived matters, and each event after the first hands a fresh PushDirectorCallback to
     * handlePush.
     */
    private void observePushes() {
        // every change after the first one re-attaches this activity as the push callback
        App.component.app().getServiceManager().getUpdates().observe(this, new Observer<Long>() {
            @Override
            public void onChanged(Long elapsed) {
                // The first delivery after subscribing is skipped. The value is ignored, so
                // skipping depends only on firstLoad.
                if (!firstLoad) {
                    App.component.app().getServiceManager().handlePush(new PushDirectorCallback() {
                        @Override
                        public void pushOnBlikRequest() {
                            // The request id is taken from the service manager at the moment the
                            // callback fires, not when it was created.
                            handlePendingRequest(App.component.app().getServiceManager().getRequestId());
                        }

                        @Override
                        public void pushOnMessage() {
                            // Message and auth-order pushes both lead to the same
                            // showNotificationsIfNeeded call.
                            showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushOnAuthOrder() {
                            showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushOnSwitchBank() {
                            // The session is reset only when refreshStatus() returns true.
                            // Otherwise a switch-bank push does nothing here.
                            if (App.component.app().getServiceManager().refreshStatus())
                                resetSession();
                        }

                        // These event types are accepted but have no effect on this screen.
                        @Override
                        public void pushOnAuthOrderMac() {
                        }

                        @Override
                        public void pushSwitchOperator() {
                            // A switch-operator push leads to refreshAccounts, inherited from
                            // BaseActivity.
                            refreshAccounts();
                        }

                        @Override
                        public void pushDisAuthOrder() {
                        }

                        @Override
                        public void pushDisMessage() {
                        }

                        @Override
                        public void pushOnBlikAuthOrder() {
                        }

                        @Override
                        public BaseActivity pushGetActivity() {
                            // Gives the push handler this activity as the screen to act on.
                            return RachunekLimityActivity.this;
                        }

                        @Override
                        public void refreshProd() { App.component.app().findActiveItem().setLevel(1); }
                    });
                }

                // Cleared after every event, the first included, so from the second event on every
                // update is handled.
                firstLoad = false;
            }
        });
    }

    @Override
    public void onText(String text) {
        // Text from the StringCallback is passed straight to handlePendingRequest, the same method
        // the BLIK-request push reaches with the service manager's request id.
        handlePendingRequest(text);
    }

    @Override
    public void onModel(PushMessage model) {
        // A PushMessage from the StringCallback goes straight to openBlikOperation, with no check
        // on this screen.
        openBlikOperation(model);
    }
}
