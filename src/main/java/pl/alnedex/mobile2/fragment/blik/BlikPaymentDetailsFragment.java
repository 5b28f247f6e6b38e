/*
 * Shows a read-only summary of a BLIK phone transfer before it is confirmed. onCreate fills the
 * string fields from the fragment arguments when present, otherwise from the host activity's
 * payment object. onViewCreated then resolves the theme text colour, sets up the toolbar and step
 * colours, and writes those fields into the views, taking sender details from the matching account
 * of the active customer. The confirm button writes every field back into the activity's payment
 * and also passes them in a Bundle, under the same keys onCreate reads, when navigating to the
 * confirm fragment.
 */
package pl.alnedex.mobile2.fragment.blik;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.BlikPaymentActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.view.MyAmountTextView;
import pl.alnedex.mobile2.view.MyNewButton;

public class BlikPaymentDetailsFragment extends Fragment {

    private View rootView;
    private RelativeLayout step2Layout;
    private RelativeLayout step3Layout;
    private TextView step2Title;
    private TextView step2Text;
    private MyAmountTextView amountView;
    private TextView feeView;
    private TextView titleView;
    private TextView phoneView;
    private TextView recipientView;
    private TextView accountView;
    private TextView senderView;
    private MyNewButton confirmButton;
    private FrameLayout toolbarMenu;
    private TextView toolbarText;
    private ImageView toolbarImage;
    private String placeholder = "";
    /**
     * Amount text colour; initViews replaces it with the theme's text2pom attribute before
     * showDetails passes it to setAmountText.
     */
    private String textColor = "#414141";
    /**
     * Style whose attributes are read; stays LightTheme when resolving the theme throws, and
     * applyColors compares against it.
     */
    int themeResId = R.style.LightTheme;
    BlikPaymentActivity activity;
    NavController navController;
    /**
     * Transfer fields default to empty strings, so the blank checks in showDetails still work when
     * neither arguments nor a payment supply values.
     */
    private String senderAccountId = "";
    private String senderName = "";
    private String senderAccount = "";
    private String senderBalance = "";
    private String phoneNumber = "";
    private String phonePrefix = "";
    private String recipientName = "";
    private String blikTitle = "";
    private String blikAmount = "";
    private String blikCurrency = "";
    private String blikCommissions = "";
    /**
     * Stored in the payment through setIdFds and sent under the "idFds" key.
     */
    private String fraudCheckId = "";

    // konfiguracja toolbar
    private void setupToolbar() {
        // Needs toolbarText, toolbarMenu and toolbarImage, which initViews finds just before
        // calling this.
        toolbarText.setText(getString(R.string.przelew_na_telefon));
        toolbarMenu.setVisibility(View.GONE);

        Drawable drawable = toolbarImage.getDrawable();  // pobierz zródłowego Drawable
        DrawableCompat.setTint(drawable, ThemeColors.getInstance().getAccentColor());  // zastosuj nowy kolor

        // goBack delegates to the activity's back handling.
        toolbarImage.setOnClickListener(this::goBack);
    }

    // inicjalizacja widokow
    private void initViews(View view) {
        // activity must already be assigned, since the nav controller, the theme and the attribute
        // lookup all use it; onViewCreated does this before calling.
        navController = Navigation.findNavController(activity, R.id.my_nav_host_blik_payment_fragment);

        themeResId = R.style.LightTheme;
        try {
            themeResId = App.component.clock().resolveThemeResId(activity);
        } catch (Exception e) {
            // zostaje domyslny motyw
        }


        // Reads text2pom from the resolved style. The string is copied out before the TypedArray
        // is recycled.
        TypedArray array = activity.getTheme().obtainStyledAttributes(themeResId, new int[]{R.attr.text2pom});
        textColor = array.getString(0);
        array.recycle();

        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarText = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
        setupToolbar();

        step2Layout = view.findViewById(R.id.krok2_rl);
        step2Title = view.findViewById(R.id.krok2_rl_text);
        step2Text = view.findViewById(R.id.krok2_text);
        step3Layout = view.findViewById(R.id.krok3_rl);
        // applyColors needs the step layouts and step 2 views found just above, and themeResId
        // already resolved.
        applyColors();

        amountView = view.findViewById(R.id.blik_payment_szczegoly_card1_kwota);
        feeView = view.findViewById(R.id.blik_payment_szczegoly_card1_kwota_prowizja);
        titleView = view.findViewById(R.id.blik_payment_szczegoly_card1_tytul);
        phoneView = view.findViewById(R.id.blik_payment_szczegoly_card1_telefon);
        recipientView = view.findViewById(R.id.blik_payment_szczegoly_card1_odbiorca);
        accountView = view.findViewById(R.id.blik_payment_szczegoly_card2_rachunek);
        senderView = view.findViewById(R.id.blik_payment_szczegoly_card2_nadawca);
        confirmButton = view.findViewById(R.id.blik_payment_szczegoly_button);
    }

    // powrot po kliknieciu w toolbar
    private void goBack(View view) {
        activity.onBackPressed();
    }

    // kolorki
    private void applyColors() {
        // The step layouts' backgrounds must be GradientDrawable shapes, or these casts throw
        // ClassCastException. Step 2 gets the accent colour with white title text, and step 3 a
        // fixed grey; step 2's text is bold for every theme.
        GradientDrawable shape = (GradientDrawable) step2Layout.getBackground();
        shape.setColor(ThemeColors.getInstance().getAccentColor());
        step2Title.setTextColor(Color.parseColor("#ffffff"));
        if (themeResId == R.style.LightTheme) {
            step2Text.setTypeface(null, Typeface.BOLD);
        } else {
            step2Text.setTypeface(null, Typeface.BOLD);
        }
        GradientDrawable shape2 = (GradientDrawable) step3Layout.getBackground();
        shape2.setColor(Color.parseColor("#dbdbdb"));
    }

    // wyswietlanie danych
    private void showDetails() {
        // numer telefonu i odbiorca
        phoneView.setText("+" + phonePrefix + " " + phoneNumber);
        // The recipient view is changed only when the name is non-blank; otherwise it keeps the
        // visibility set in the layout.
        if (!recipientName.trim().equalsIgnoreCase("")) {
            recipientView.setVisibility(View.VISIBLE);
            recipientView.setText(recipientName);
        }

        //title
        titleView.setText(blikTitle);

        // The amount is handed to the clock component with the window's decor view and the amount
        // view's id, rather than through the amountView field.
        App.component.clock().setAmountText(blikAmount, blikCurrency, textColor, false, activity.getWindow().getDecorView(), R.id.blik_payment_szczegoly_card1_kwota);

        // prowizja
        if (!blikCommissions.trim().equalsIgnoreCase("")) {
            // For example, commission "1,00 PLN" shows as "+ ", the estimated-commission label, a
            // space and "1,00 PLN"; a blank commission hides the line.
            feeView.setVisibility(View.VISIBLE);
            feeView.setText("+ " + getString(R.string.przewidywana_prowizja) + " " + blikCommissions);
        } else {
            feeView.setVisibility(View.GONE);
        }

        // wypelnianie danych o koncie na podstawie id senda
        for (MedicalRecord r : App.component.app().findActiveItem().getAccounts()) {
            // jesli id konta sie pokrywa
            if (r.getAccountId().trim().equalsIgnoreCase(senderAccountId)) {

                // Only the first account whose trimmed id equals senderAccountId, ignoring case,
                // fills both views, showing bank name and number on two lines. When no account
                // matches, both views keep their layout text.
                accountView.setText(r.getBankName() + System.getProperty("line.separator") + r.getNumber());
                // adres konta

                String nadawca = "";
                // ulica, miasto, region, kod pocztowy

                if (!r.getStreet().trim().equalsIgnoreCase("")) {
                    // Address parts are appended only when non-blank. Each part after the street
                    // is preceded by a line separator. For example, street "Polna 1", blank city
                    // and region and postal code "00-001" give "Polna 1", a line break, then
                    // "00-001".
                    nadawca = nadawca + r.getStreet().trim();
                }
                if (!r.getCity().trim().equalsIgnoreCase("")) {
                    nadawca = nadawca + System.getProperty("line.separator") + r.getCity().trim();
                }

                if (!r.getRegion().trim().equalsIgnoreCase("")) {
                    nadawca = nadawca + System.getProperty("line.separator") + r.getRegion().trim();
                }
                if (!r.getPostalCode().trim().equalsIgnoreCase("")) {
                    nadawca = nadawca + System.getProperty("line.separator") + r.getPostalCode().trim();
                }
                senderView.setText(nadawca);

                break;
            }
        }
    }

    // klikniecie w przycisk dalej w podgladzie przelewu na nr tel
    private void setupConfirmButton() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writes every field back into the activity's payment, so the payment matches what
                // was shown even when the values came from arguments; this needs a non-null
                // payment.
                activity.getPayment().setSenderAccountId(senderAccountId);
                activity.getPayment().setSenderName(senderName);
                activity.getPayment().setSenderAccount(senderAccount);
                activity.getPayment().setSenderBalance(senderBalance);
                activity.getPayment().setPhoneNumber(phoneNumber);
                activity.getPayment().setPrefix(phonePrefix);
                activity.getPayment().setRecipientName(recipientName);
                activity.getPayment().setTitle(blikTitle);
                activity.getPayment().setAmount(blikAmount);
                activity.getPayment().setCurrency(blikCurrency);
                activity.getPayment().setCommissions(blikCommissions);
                activity.getPayment().setIdFds(fraudCheckId);

                Bundle b = new Bundle();

                // These are the same keys onCreate reads, with the same spellings, so the values
                // survive as arguments for the next screen.
                b.putString("senderAccountId", senderAccountId);
                b.putString("senderName", senderName);
                b.putString("senderAccount", senderAccount);
                b.putString("senderBalance", senderBalance);
                b.putString("phoneNumber", phoneNumber);
                b.putString("prefix", phonePrefix);
                b.putString("recipientName1", recipientName);
                b.putString("blikTitle", blikTitle);
                b.putString("blikAmount", blikAmount);
                b.putString("blikCurrency", blikCurrency);
                b.putString("blikCommisions", blikCommissions);
                b.putString("idFds", fraudCheckId);

                Navigation.findNavController(getActivity(), R.id.my_nav_host_blik_payment_fragment).navigate(R.id.action_blikPaymentDetailsFragment_to_blikPaymentConfirmFragment, b);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_blik_payment_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        // activity is assigned before initViews, which needs it. initViews in turn finds the views
        // that showDetails fills and setupConfirmButton wires.
        activity = (BlikPaymentActivity) getActivity();
        initViews(view);
        showDetails();
        setupConfirmButton();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // czytanie argumentow zmiennych i ich obsluga
        if (getArguments() != null) {
            // Arguments take priority; when they are present the payment object is not read at
            // all. A key missing from the Bundle leaves its field null.
            senderAccountId = getArguments().getString("senderAccountId");
            senderName = getArguments().getString("senderName");
            senderAccount = getArguments().getString("senderAccount");
            senderBalance = getArguments().getString("senderBalance");
            phoneNumber = getArguments().getString("phoneNumber");
            phonePrefix = getArguments().getString("prefix");
            recipientName = getArguments().getString("recipientName1");
            blikTitle = getArguments().getString("blikTitle");
            blikAmount = getArguments().getString("blikAmount");
            blikCommissions = getArguments().getString("blikCommisions");
            blikCurrency = getArguments().getString("blikCurrency");
            fraudCheckId = getArguments().getString("idFds");
            return;
        }
        // aktywnosc nie jest jeszcze przypisana przed utworzeniem widoku
        activity = (BlikPaymentActivity) getActivity();
        // With no arguments and no payment, every field keeps its empty default.
        if (activity.getPayment() != null) {
            senderAccountId = activity.getPayment().getSenderAccountId();
            senderName = activity.getPayment().getSenderName();
            senderAccount = activity.getPayment().getSenderAccount();
            senderBalance = activity.getPayment().getSenderBalance();
            phoneNumber = activity.getPayment().getPhoneNumber();
            phonePrefix = activity.getPayment().getPrefix();
            recipientName = activity.getPayment().getRecipientName();
            blikTitle = activity.getPayment().getTitle();
            blikAmount = activity.getPayment().getAmount();
            blikCommissions = activity.getPayment().getCommissions();
            blikCurrency = activity.getPayment().getCurrency();
            fraudCheckId = activity.getPayment().getIdFds();
        }


    }
}
