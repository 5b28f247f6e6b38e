/*
 * Shows a loan offer for one account and only lets the user accept it once a terms switch is
 * turned on. onActivityCreated reads the offer and the account from the fragment arguments. If
 * either is missing it finishes the activity; otherwise it runs initViews, fillData and
 * setListeners in that order, because the last two use the views the first one looks up. The
 * offer's description and terms arrive Base64 encoded and are shown either as plain text or as
 * rendered HTML. Submitting with the switch on passes the same two objects to the confirmation
 * fragment; with the switch off it shows an alert instead.
 */
package pl.alnedex.mobile2.fragment.atm_pozyczka;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.ATMPozyczkaActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.AtmLoan;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyAmountTextView;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MySwitchCompat;

public class AtmPozyczkaDetailsFragment extends Fragment {

    /**
     * Set in onViewCreated and read in onActivityCreated, which the fragment lifecycle calls
     * afterwards.
     */
    private View rootView;

    /**
     * Both come from the arguments. fillData and setListeners rely on both being non-null, which
     * onActivityCreated checks before calling them.
     */
    private AtmLoan atmLoan;
    private MedicalRecord product;

    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;


    private ConstraintLayout accountItem;
    private TextView accountName;
    private TextView accountDecree;
    private MyAmountTextView accountBalance;


    private MyAmountTextView loanAmount;

    private TextView description;

    private TextView regulationsLabel;
    private TextView regulations;
    private TextView link;
    private MySwitchCompat agreementSwitch;
    private MyNewButton submitButton;

    /**
     * Kept across submit attempts so that a new alert is built only when no earlier one is still
     * showing.
     */
    private Dialog dialog = null;
    private ConfirmDialogParams alertDialog = null;

    /**
     * Assigned in onActivityCreated before any listener is attached, so onBackClick and
     * validateAgreement can use it.
     */
    ATMPozyczkaActivity activity;
    private String defaultText = "";
    /**
     * Fallback colour. initViews replaces it with the theme's text2pom attribute, and fillData
     * passes it to every amount it draws.
     */
    private String textColor = "#414141";
    /**
     * Matches one tag: a '<', then any run of double-quoted strings, single-quoted strings or
     * characters other than quotes and '>', then the closing '>'. For example it matches all of <a
     * title="x>y">, because the quoted alternative consumes the inner '>'. The literal is not
     * empty, so the compiled pattern is always stored.
     */
    private static final Pattern HTML_TAG_PATTERN = TextUtils.isEmpty("<(\"[^\"]*\"|'[^']*'|[^'\">])*>") ? null : Pattern.compile("<(\"[^\"]*\"|'[^']*'|[^'\">])*>");

    /**
     * Starts as the light theme and is overwritten in initViews by the theme resolved for the
     * activity.
     */
    int themeRes = R.style.LightTheme;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_atm_pozyczka_details, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast throws ClassCastException if the host is any other activity.
        this.activity = ((ATMPozyczkaActivity) getActivity());


        // Without arguments nothing is initialised, and the screen stays as inflated.
        if (getArguments() != null) {
            atmLoan = getArguments().getParcelable("atm_pozyczka");
            product = getArguments().getParcelable("atm_product");

            if (atmLoan != null && product != null) {
                initViews(rootView);
                fillData();
                setListeners();
            } else {
                // Leaving the screen when either parcel is missing keeps fillData from reading
                // absent data.
                getActivity().finish();
            }
        }

    }

    /**
     * Needs the toolbar views found in initViews. It tints the back image with the accent colour
     * and routes taps on it to the activity's back handling.
     */
    private void setupToolbar() {
        toolbarText.setText(getString(R.string.szybka_pozyczka));
        toolbarMenu.setVisibility(View.GONE);
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(view -> onBackClick(view));
    }


    private void initViews(View view) {
        themeRes = R.style.LightTheme;
        // If resolving the theme throws, the light theme set on the line above stays in effect.
        try {
            themeRes = App.component.clock().resolveThemeResId(getActivity());
        } catch (Exception e) {
            // Keeps the light theme on failure
        }

        // Reads the text2pom attribute from the resolved style. The TypedArray is recycled right
        // after, as the platform requires for obtained arrays.
        TypedArray a = getActivity().getTheme().obtainStyledAttributes(themeRes, new int[]{R.attr.text2pom});
        textColor = a.getString(0);
        a.recycle();

        this.toolbarImage = view.findViewById(R.id.new_toolbar_image);
        this.toolbarText = view.findViewById(R.id.new_toolbar_text);
        this.toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
        setupToolbar();

        this.accountItem = view.findViewById(R.id.atm_kwoty_pozyczki_details_rachunek_change_item);

        // The background is cast to GradientDrawable, so the layout must give this item a shape
        // background. The stroke is drawn 3 pixels wide in the accent colour.
        GradientDrawable drawable = (GradientDrawable) accountItem.getBackground();
        drawable.setStroke(3, ThemeColors.getInstance().getAccentColor());
        this.accountName = view.findViewById(R.id.atm_kwoty_pozyczki_details_rachunek_change_nazwa);
        this.accountDecree = view.findViewById(R.id.atm_kwoty_pozyczki_details_rachunek_change_dekret);
        this.accountBalance = view.findViewById(R.id.atm_kwoty_pozyczki_details_rachunek_change_saldo);

        this.loanAmount = view.findViewById(R.id.atm_pozyczka_kwota_details);
        this.description = view.findViewById(R.id.atm_pozyczka_opis_details);

        this.regulationsLabel = view.findViewById(R.id.atm_pozyczka_regulamin_details_label);
        this.regulations = view.findViewById(R.id.atm_pozyczka_regulamin_details);
        this.link = view.findViewById(R.id.atm_pozyczka_link_details);
        // ORing in the flag keeps the paint flags already set and adds the underline.
        link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        link.setTextColor(ThemeColors.getInstance().getAccentColor());
        this.agreementSwitch = view.findViewById(R.id.atm_pozyczka_agreement_switch);
        this.submitButton = view.findViewById(R.id.atm_pozyczka_button);


    }

    private void onBackClick(View view) {
        activity.onBackPressed();
    }

    /**
     * Account fields come from product and loan fields from atmLoan. Each amount is handed to the
     * clock component together with a view id, which it looks up in the activity's decor view.
     */
    private void fillData() {
        if (this.product != null) {
            this.accountName.setText(product.getName());
            this.accountDecree.setText(App.component.clock().formatAccountNumber(product.getDecree()));
            App.component.clock().setAmountText(product.getBalance(), product.getCurrency(), textColor, false, activity.getWindow().getDecorView(), R.id.atm_kwoty_pozyczki_details_rachunek_change_saldo);
        }

        if (this.atmLoan != null) {
            // The raw loan amount is formatted first, then shown in the account's currency.
            App.component.clock().setAmountText(App.component.clock().formatAmount(atmLoan.getAmount()), product.getCurrency(), textColor, false, activity.getWindow().getDecorView(), R.id.atm_pozyczka_kwota_details);

            // Decoding uses Base64.DEFAULT, and the bytes become text with the platform default
            // charset. Text without HTML tags is shown as is.
            byte[] dataDec = Base64.decode(atmLoan.getDescription().getBytes(), Base64.DEFAULT);
            if (!App.component.clock().containsHtmlTag(new String(dataDec))) {
                String encoded = new String(dataDec);
                description.setText(encoded);
            } else {
                String encoded = new String(dataDec);

                // When both body tags exist, the lazy DOTALL match keeps the first body's content
                // across line breaks. For example "<html><body><p>Hi</p></body></html>" becomes
                // "<p>Hi</p>". An empty "<body></body>" does not match, so the whole string is
                // rendered.
                if (encoded.contains("<body>") && encoded.contains("</body>")) {
                    Pattern htmlTagPattern = Pattern.compile("<body>(.+?)</body>",
                            Pattern.DOTALL);
                    Matcher matcher = htmlTagPattern.matcher(encoded);
                    if (matcher.find())
                        encoded = matcher.group(1); //Fetch the capture group text
                }

                Spanned values = null;
                // API 24 and later use the explicit legacy mode; older releases only have the
                // one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    values = Html.fromHtml(encoded, Html.FROM_HTML_MODE_LEGACY);
                } else {
                    values = Html.fromHtml(encoded);
                }
                description.setText(values);

            }
            // Terms go through the same decode and render steps as the description. Blank terms
            // hide both the terms and their label.
            if (!atmLoan.getTerms().trim().equalsIgnoreCase("")) {
                byte[] dataDec1 = Base64.decode(atmLoan.getTerms().getBytes(), Base64.DEFAULT);
                if (!App.component.clock().containsHtmlTag(new String(dataDec1))) {
                    String encoded = new String(dataDec1);
                    regulations.setText(encoded);
                } else {
                    String encoded = new String(dataDec1);

                    if (encoded.contains("<body>") && encoded.contains("</body>")) {
                        Pattern htmlTagPattern = Pattern.compile("<body>(.+?)</body>",
                                Pattern.DOTALL);
                        Matcher matcher = htmlTagPattern.matcher(encoded);
                        if (matcher.find())
                            encoded = matcher.group(1); //Fetch the capture group text
                    }

                    Spanned values = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        values = Html.fromHtml(encoded, Html.FROM_HTML_MODE_LEGACY);
                    } else {
                        values = Html.fromHtml(encoded);
                    }
                    regulations.setText(values);
                }
            } else {
                regulationsLabel.setVisibility(View.GONE);
                regulations.setVisibility(View.GONE);
            }
            // The text is set even when empty; setListeners makes it clickable only when it is not
            // blank.
            link.setText(atmLoan.getLink());
        }
    }

    private void setListeners() {

        // A non-blank link opens in whatever activity handles ACTION_VIEW for that URI.
        if (!atmLoan.getLink().trim().equalsIgnoreCase(""))
            link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(atmLoan.getLink()));
                    startActivity(browserIntent);
                }
            });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the same two objects under the same keys the arguments used, so the
                // confirmation fragment can read them the same way.
                if (validateAgreement()) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("atm_pozyczka", atmLoan);
                    bundle.putParcelable("atm_product", product);
                    Navigation.findNavController(getActivity(), R.id.my_nav_atm_pozyczka_fragment).navigate(R.id.action_atmPozyczkaDetailsFragment_to_atmPozyczkaConfirmFragment, bundle);
                }
            }
        });

    }

    /**
     * Returns true only when the switch is on. Otherwise it shows the alert, unless one is already
     * showing, and moves focus to the switch.
     */
    private boolean validateAgreement() {
        boolean isCorrect = true;
        if (!agreementSwitch.isChecked()) {
            if (dialog == null || !dialog.isShowing()) {
                dialog = AppUtils.createAlertDialog(buildAlertDialog(getString(R.string.nie_zaakceptowano_regulaminu)));
                activity.styleDialog(dialog);
            }
            isCorrect = false;
            agreementSwitch.requestFocus();
        }
        return isCorrect;
    }

    /**
     * Builds the alert with a title uppercased under Polish locale rules, an OK button, an empty
     * second label and the accent colour for both colour slots. All four callbacks do nothing. The
     * result is also stored in alertDialog.
     */
    private ConfirmDialogParams buildAlertDialog(String text) {
        alertDialog = new ConfirmDialogParams(getActivity(), getString(R.string.uwaga).toUpperCase(new Locale("pl", "PL")), text, getString(android.R.string.ok), "", ThemeColors.getInstance().getAccentColor(), ThemeColors.getInstance().getAccentColor(), true, new DialogCallbacks() {
            @Override

            public void onPositiveClick() {

            }

            @Override
            public void onNeutralClick() {

            }

            @Override
            public void onNegativeClick() {

            }

            @Override
            public void onDismiss() {

            }

        });
        return alertDialog;
    }

}
