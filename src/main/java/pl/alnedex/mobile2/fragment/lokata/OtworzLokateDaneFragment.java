/*
 * Shows the details step of opening a term deposit for one account and one deposit product, both
 * passed in as fragment arguments, and collects the amount, renewal and interest choices and
 * consents before moving to the summary screen. onCreate sets the keyboard mode, onViewCreated
 * reads the arguments and calls initViews, bindAccount, bindDeposit and setupListeners in that
 * order, and onActivityCreated obtains the InputMethodManager that the listeners and the cancel
 * action depend on. The amount is either typed freely or entered as a count that is multiplied by
 * the product unit, depending on whether the unit is "0". On submit, validateAmount checks the
 * amount and consents, and the choices are packed into a Branch parcel for the summary
 * destination. The fields depositType, account, balanceDifference and activeDialog are shared
 * between binding, validation and submission.
 */
package pl.alnedex.mobile2.fragment.lokata;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.LokataActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Branch;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.ProductDetails;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.UiHelpers;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.InfoDialog;
import pl.alnedex.mobile2.view.MyAmountTextView;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewEditText;
import pl.alnedex.mobile2.view.WaitDialog;

/**
 * Holds references to every view it touches, found once in initViews, so any method that reads a
 * view field must run after initViews has completed inside onViewCreated.
 */
public class OtworzLokateDaneFragment extends Fragment {

    /**
     * Assigned by casting getActivity() in onViewCreated. It is used for navigation, dialog
     * styling, link binding and the decor view in which amount texts are located by id, so it is
     * null before that point.
     */
    LokataActivity lokataActivity;

    /**
     * Created in initViews and shown only when validateAmount passes every check; onStop dismisses
     * it again when the fragment leaves the screen.
     */
    WaitDialog progressDialog;
    InfoDialog infoDialog;

    private MyAmountTextView minAmountValue;

    private MyAmountTextView maxAmountValue;
    private TextView maxAmountLabel;

    private MyNewEditText depositAmountEdit;
    private TextView depositCurrencyLabel;

    private ConstraintLayout multiplierLayout;
    private MyNewEditText multiplierAmountEdit;
    private TextView multiplierLabel;
    private TextView multiplierSumLabel;

    private TextView openDateLabel;
    private TextView openDateValue;

    private TextView renewalLabel;
    private RadioGroup renewalRadioGroup;
    private RadioButton renewableRadio, nonRenewableRadio;

    private TextView interestLabel;
    private RadioGroup interestRadioGroup;
    private RadioButton toDepositRadio, toAccountRadio;

    private CheckBox regulationCheckbox1;
    private TextView regulationText1;

    private CheckBox regulationCheckbox2;
    private TextView regulationText2;

    private MyNewButton submitButton;

    private View rootView;
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;

    private TextView step1Text;
    private RelativeLayout step2Layout;
    private TextView step2LayoutText, step2Text;
    private RelativeLayout step3Layout;
    private TextView step3LayoutText, step3Text;
    private RelativeLayout step4Layout;
    private TextView step4LayoutText, step4Text;

    private ConstraintLayout accountChangeItem;
    private TextView accountChangeName, accountChangeEntry;
    private MyAmountTextView accountChangeBalance;

    private MedicalRecord account;
    private ProductDetails depositType;

    private TextView depositNameValue, depositTermValue, interestRateValue, interestCheckLink, currencyValue, minAmountLabel;

    private TextView newFundsInfoLabel;
    private TextView todayFundsLabel;
    private MyAmountTextView todayFundsValue;
    private TextView oldFundsLabel;
    private MyAmountTextView oldFundsValue;
    private TextView newFundsLabel;
    private MyAmountTextView newFundsValue;

    /**
     * Uses the device default locale. Today's date formatted with this pattern fills
     * openDateValue, and that text is later sent as the notes field of the submitted parcel.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Filled from the bank_knr resource only when arguments exist. While it stays empty, the
     * "9511" comparisons in the amount colouring never match.
     */
    private String bankKnr = "";
    /**
     * Starts as a dark grey and is replaced in initViews by the theme attribute text2pom; it is
     * the colour given to every non-negative amount text.
     */
    private String textColor = "#414141";

    /**
     * Last alert created by validation. A new alert is built only when this is null or no longer
     * showing, so repeated taps on submit do not stack several alerts.
     */
    private Dialog activeDialog = null;
    private ConfirmDialogParams messageDialog = null;

    /**
     * Defaults to the light theme and is re-resolved in initViews. styleSteps and the radio
     * colouring compare against R.style.LightTheme, so it must be set before either runs.
     */
    int themeResId = R.style.LightTheme;

    /**
     * Builds alert parameters with an upper-cased title using Polish casing rules, the message, a
     * single OK label, an empty second label and the accent colour twice. Every callback is empty,
     * so pressing OK or dismissing only closes the alert. The result is also stored in
     * messageDialog.
     */
    private ConfirmDialogParams createMessageDialog(String msg) {
        messageDialog = new ConfirmDialogParams(getActivity(), getString(R.string.uwaga).toUpperCase(new Locale("pl", "PL")), msg, getString(android.R.string.ok), "", ThemeColors.getInstance().getAccentColor(), ThemeColors.getInstance().getAccentColor(), true, new DialogCallbacks() {
            @Override
            public void onPositiveClick() {

            }

            @Override
            public void onNegativeClick() {

            }

            @Override
            public void onNeutralClick() {

            }

            @Override
            public void onDismiss() {

            }
        });

        return messageDialog;
    }

    /**
     * Expects the three toolbar views to be assigned already, which initViews does just before
     * calling it. The menu is hidden, and the tinted image works as a cancel button that closes
     * the whole activity.
     */
    private void setupToolbar() {
        toolbarText.setText(getString(R.string.otwieranie_lokaty));
        toolbarMenu.setVisibility(View.GONE);

        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(view -> {
            onCancelClick(view);
        });
    }

    /**
     * Multiplies the entered count by the product unit and passes the product as a string to
     * formatAmount. For example, count 3 with unit "500" gives 1500.0, sent as "1500.0", and the
     * label reads "= " plus the formatted value plus the currency. The unit must parse as a
     * number, or Double.valueOf throws.
     */
    private void updateMultiplierSum(Double amount, ProductDetails depositType) {
        multiplierSumLabel.setText(String.valueOf("= " + App.component.clock().formatAmount(String.valueOf(amount * Double.valueOf(depositType.getUnit()))) + " " + depositType.getCurrency()));
    }

    /**
     * Does nothing for a null account. The balance colour is chosen from the text: a leading "-"
     * means red, and otherwise the theme text colour is used. The target view is found by id in
     * the activity decor view rather than through the accountChangeBalance field.
     */
    private void bindAccount(MedicalRecord account) {
        if (account != null) {
            accountChangeName.setText(account.getName());
            accountChangeEntry.setText(App.component.clock().formatAccountNumber(account.getAccountNumber()));
            if (account.getBalance().startsWith("-")) {
                App.component.clock().setAmountText(
                        account.getBalance(),
                        account.getCurrency(),
                        String.format("#%06X", (0xFFFFFF & Color.RED)),
                        false,
                        lokataActivity.getWindow().getDecorView(),
                        R.id.otworz_lokate_dane_rachunek_change_saldo
                );
                // When bankKnr is "9511", a second call repaints the same negative balance in the
                // accent colour, overriding the red set just above.
                if (bankKnr.equalsIgnoreCase("9511")) {
                    App.component.clock().setAmountText(
                            account.getBalance(),
                            account.getCurrency(),
                            String.format("#%06X", (0xFFFFFF & ThemeColors.getInstance().getAccentColor())),
                            false,
                            lokataActivity.getWindow().getDecorView(),
                            R.id.otworz_lokate_dane_rachunek_change_saldo
                    );
                }
            } else {
                App.component.clock().setAmountText(
                        account.getBalance(),
                        account.getCurrency(),
                        textColor,
                        false,
                        lokataActivity.getWindow().getDecorView(),
                        R.id.otworz_lokate_dane_rachunek_change_saldo
                );
            }
        }
    }

    /**
     * Result of today's funds minus earlier funds, computed in bindDeposit and read by
     * validateAmount's new-funds check. It remains -1 until bindDeposit runs.
     */
    Float balanceDifference = -1f;

    /**
     * Fills the product details and switches the layout between its variants: single rate or
     * thresholds, min/max rows, free amount or multiplier, open date, renewal, interest, the
     * new-funds block and the two consent rows. Hidden rows later decide which validation checks
     * apply. Any parse failure here propagates to onViewCreated, which navigates back.
     */
    private void bindDeposit(ProductDetails depositType) {
        depositNameValue.setText(depositType.getName());
        depositTermValue.setText(depositType.getPeriod());

        String interest = "";
        String type = "";

        //typ lokaty
        if (depositType.getRateType().equalsIgnoreCase("Z")) {
            type = getString(R.string.zmienne);
        } else if (depositType.getRateType().equalsIgnoreCase("S")) {
            type = getString(R.string.stale);
        }

        String interestRateWithZeroes;
        DecimalFormat additionalZeroes = new DecimalFormat("0.0000");

        //oprocentowanie
        //jeśli progi
        if (depositType.getThresholds().size() > 1) {
            //jeśli mnożnik
            if (depositType.getThresholdType().equalsIgnoreCase("M")) {
                interest = type + getString(R.string.zalezne_od_liczby);
            } else {
                interest = type + " " + getString(R.string.zalezne_od_kwoty);
            }
            interestCheckLink.setVisibility(View.VISIBLE);
            // Tapping the rate text and tapping the link both open the thresholds screen with the
            // same two parcels, under the keys "typ_lokaty" and "rachunek".
            interestRateValue.setOnClickListener((view -> openThresholds(depositType, view)));
            interestCheckLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle b = new Bundle();
                    b.putParcelable("typ_lokaty", depositType);
                    b.putParcelable("rachunek", account);
                    Navigation.findNavController(lokataActivity, R.id.lokata_nav_host_fragment).navigate(R.id.action_otworzLokateDaneFragment_to_lokataProgiFragment, b);
                }
            });
        } else {
            // Formats the single rate to four decimals with the default locale's separator, then
            // strips trailing zeros. For example, "2.5" becomes "2.5000", then "2.500" after this
            // step.
            interestRateWithZeroes = String.valueOf(additionalZeroes.format(Double.valueOf(depositType.getThresholds().get(0).getContent())));
            if (interestRateWithZeroes.substring(interestRateWithZeroes.length() - 1).equalsIgnoreCase("0")) {
                interestRateWithZeroes = interestRateWithZeroes.substring(0, interestRateWithZeroes.length() - 1);
            }
            // The second pass removes at most one more zero, so two decimals always remain when
            // the tail is zero: "2.500" becomes "2.50", "3.1250" becomes "3.125", and "4" becomes
            // "4.00".
            if (interestRateWithZeroes.substring(interestRateWithZeroes.length() - 1).equalsIgnoreCase("0")) {
                interestRateWithZeroes = interestRateWithZeroes.substring(0, interestRateWithZeroes.length() - 1);
            }

            interest = type + " " + interestRateWithZeroes + " %";

            interestCheckLink.setVisibility(View.GONE);
        }
        interestRateValue.setText(interest);

        //waluta
        currencyValue.setText(depositType.getCurrency());

        // Shows the minimum amount only when it parses above zero; zero or a negative value hides
        // both its label and its value. A non-numeric string throws here.
        if (Float.valueOf(depositType.getMinAmount()) > 0.0) {
            if (depositType.getMinAmount().startsWith("-")) {
                App.component.clock().setAmountText(
                        depositType.getMinAmount(),
                        depositType.getCurrency(),
                        String.format("#%06X", (0xFFFFFF & Color.RED)),
                        false,
                        lokataActivity.getWindow().getDecorView(),
                        R.id.otworz_lokate_dane_szczegoly_kwota_minimalna_lokaty
                );
                if (bankKnr.equalsIgnoreCase("9511")) {
                    App.component.clock().setAmountText(
                            depositType.getMinAmount(),
                            depositType.getCurrency(),
                            String.format("#%06X", (0xFFFFFF & ThemeColors.getInstance().getAccentColor())),
                            false,
                            lokataActivity.getWindow().getDecorView(),
                            R.id.otworz_lokate_dane_szczegoly_kwota_minimalna_lokaty
                    );
                }
            } else {
                // A positive minimum is painted in the theme text colour inside the view located
                // by its id.
                App.component.clock().setAmountText(
                        depositType.getMinAmount(),
                        depositType.getCurrency(),
                        textColor,
                        false,
                        lokataActivity.getWindow().getDecorView(),
                        R.id.otworz_lokate_dane_szczegoly_kwota_minimalna_lokaty
                );
            }
        } else {
            minAmountLabel.setVisibility(View.GONE);
            minAmountValue.setVisibility(View.GONE);
        }

        // The maximum row follows the same rule as the minimum row. A maximum of 0 hides the row,
        // which matches validateAmount treating 0 as no upper limit.
        if (Float.valueOf(depositType.getMaxAmount()) > 0.0) {
            if (depositType.getMaxAmount().startsWith("-")) {
                App.component.clock().setAmountText(
                        depositType.getMaxAmount(),
                        depositType.getCurrency(),
                        String.format("#%06X", (0xFFFFFF & Color.RED)),
                        false,
                        lokataActivity.getWindow().getDecorView(),
                        R.id.otworz_lokate_dane_szczegoly_kwota_maksymalna_lokaty
                );
                if (bankKnr.equalsIgnoreCase("9511")) {
                    App.component.clock().setAmountText(
                            depositType.getMaxAmount(),
                            depositType.getCurrency(),
                            String.format("#%06X", (0xFFFFFF & ThemeColors.getInstance().getAccentColor())),
                            false,
                            lokataActivity.getWindow().getDecorView(),
                            R.id.otworz_lokate_dane_szczegoly_kwota_maksymalna_lokaty
                    );
                }
            } else {
                App.component.clock().setAmountText(
                        depositType.getMaxAmount(),
                        depositType.getCurrency(),
                        textColor,
                        false,
                        lokataActivity.getWindow().getDecorView(),
                        R.id.otworz_lokate_dane_szczegoly_kwota_maksymalna_lokaty
                );
            }
        } else {
            maxAmountLabel.setVisibility(View.GONE);
            maxAmountValue.setVisibility(View.GONE);
        }

        // Kwota lokaty
        if (depositType.getUnit().trim().equalsIgnoreCase("0")) {
            depositAmountEdit.setVisibility(View.VISIBLE);
            depositCurrencyLabel.setVisibility(View.VISIBLE);
            depositCurrencyLabel.setText(depositType.getCurrency());
            multiplierLayout.setVisibility(View.GONE);
        } else {
            depositAmountEdit.setVisibility(View.GONE);
            depositCurrencyLabel.setVisibility(View.GONE);
            DecimalFormat additionalZeroesForMultiplier = new DecimalFormat("0.00");

            multiplierLayout.setVisibility(View.VISIBLE);

            // Recomputes the displayed total after every edit; an empty field counts as 0. This
            // label is the source of truth for the amount that validation and submission read in
            // the multiplier case.
            TextWatcher tw = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    Double enteredAmount;
                    if (!multiplierAmountEdit.getText().toString().trim().equalsIgnoreCase("")) {
                        enteredAmount = Double.valueOf(multiplierAmountEdit.getText().toString());
                    } else {
                        enteredAmount = 0.0;
                    }
                    updateMultiplierSum(enteredAmount, depositType);
                }
            };
            multiplierAmountEdit.addTextChangedListener(tw);

            // Shows the unit with two decimals in the default locale. For example, unit "500"
            // gives " x 500,00 PLN" or " x 500.00 PLN", depending on the locale.
            multiplierLabel.setText(String.valueOf(" x " + additionalZeroesForMultiplier.format(Double.valueOf(depositType.getUnit())) + " " + depositType.getCurrency()));

            // The total starts as the fixed text "= 0,00" plus the currency until the first edit
            // triggers the watcher.
            multiplierSumLabel.setText(String.valueOf("= " + "0,00" + " " + depositType.getCurrency()));
            multiplierSumLabel.setTypeface(Typeface.DEFAULT_BOLD);
        }

        //Data otwarcia
        if (depositType.getOpenDate().trim().equalsIgnoreCase("0")) {
            openDateValue.setText(dateFormat.format(new Date()));
        } else {
            openDateLabel.setVisibility(View.GONE);
            openDateValue.setVisibility(View.GONE);
        }

        //Rodzaj lokaty
        if (depositType.isRenewalChoice()) {
            renewalLabel.setVisibility(View.VISIBLE);
            renewalRadioGroup.setVisibility(View.VISIBLE);
        } else {
            renewalLabel.setVisibility(View.GONE);
            renewalRadioGroup.setVisibility(View.GONE);
        }

        //wlacznie odestek do
        if (depositType.isInterestChoice()) {
            interestLabel.setVisibility(View.VISIBLE);
            interestRadioGroup.setVisibility(View.VISIBLE);
        } else {
            interestLabel.setVisibility(View.GONE);
            interestRadioGroup.setVisibility(View.GONE);
        }

        // -1 marks a value that could not be parsed. Both strings are normalised by turning commas
        // into dots and removing whitespace before parsing.
        Float oldFunds = -1f;
        Float todayFunds = -1f;

        try {
            // String.valueOf turns a null into the text "null", which fails to parse, leaving the
            // -1 fallback in place.
            oldFunds = (Float.valueOf(String.valueOf(depositType.getFundsBefore()).replace(",", ".").replaceAll("\\s", "")));
        } catch (Exception e) {

        }

        try {
            todayFunds = (Float.valueOf(String.valueOf(depositType.getFundsToday()).replace(",", ".").replaceAll("\\s", "")));
        } catch (Exception e) {

        }

        // Example: s() "1 500,25" and getTargetFragment() "1 000,10" parse as 1500.25 and 1000.10, which gives
        // 500.15 after rounding to two places. If either parse failed, its value stays at -1f and
        // the difference is computed from that fallback.
        try {
            balanceDifference = (todayFunds - oldFunds);
            balanceDifference = (AppUtils.roundFloat(balanceDifference, 2));
        } catch (Exception e) {
            balanceDifference = -1f;
        }

        // Shows the new-funds block only when today's funds parse above zero. validateAmount tests
        // the visibility of newFundsInfoLabel, so hiding the block here also disables the
        // new-funds limit check.
        if (todayFunds > 0) {
            newFundsInfoLabel.setVisibility(View.VISIBLE);
            //dzisiejsze srodki
            todayFundsLabel.setVisibility(View.VISIBLE);
            todayFundsValue.setVisibility(View.VISIBLE);

            //stare srodki
            oldFundsLabel.setVisibility(View.VISIBLE);
            oldFundsValue.setVisibility(View.VISIBLE);

            newFundsLabel.setVisibility(View.VISIBLE);
            newFundsValue.setVisibility(View.VISIBLE);

            // The funds date from the product is appended to the explanatory text as it is.
            newFundsInfoLabel.setText(getString(R.string.nowe_rodki_to_nadwy_ka_twoich_rodk_w_ponad_stan_na_dzie) + " " + depositType.getFundsDate());

            App.component.clock().setAmountText(
                    depositType.getFundsToday(),
                    depositType.getCurrency(),
                    textColor,
                    false,
                    lokataActivity.getWindow().getDecorView(),
                    R.id.otworz_lokate_dane_szczegoly_dzis_srodki
            );
            // Reads the field this.depositType, which onViewCreated assigns before calling this
            // method with that same field, so it matches the parameter.
            oldFundsLabel.setText(getString(R.string.rodki_na_dzie) + " " + this.depositType.getFundsDate());
            App.component.clock().setAmountText(
                    depositType.getFundsBefore(),
                    depositType.getCurrency(),
                    textColor,
                    false,
                    lokataActivity.getWindow().getDecorView(),
                    R.id.otworz_lokate_dane_szczegoly_stare_srodki
            );
            // The rounded difference is passed as String.valueOf(float); for example, 500.15f
            // becomes "500.15".
            App.component.clock().setAmountText(
                    String.valueOf(balanceDifference),
                    depositType.getCurrency(),
                    textColor,
                    false,
                    lokataActivity.getWindow().getDecorView(),
                    R.id.otworz_lokate_dane_szczegoly_nowe_srodki
            );
        } else {
            newFundsInfoLabel.setVisibility(View.GONE);
            //dzisiejsze srodki
            todayFundsLabel.setVisibility(View.GONE);
            todayFundsValue.setVisibility(View.GONE);

            //stare srodki
            oldFundsLabel.setVisibility(View.GONE);
            oldFundsValue.setVisibility(View.GONE);

            newFundsLabel.setVisibility(View.GONE);
            newFundsValue.setVisibility(View.GONE);
        }

        //checkboxy

        if (!depositType.getTermsLink().trim().equalsIgnoreCase("") && !depositType.getTermsText().trim().equalsIgnoreCase("")) {
            regulationText1.setText(depositType.getTermsText());
            lokataActivity.bindLinkClick(regulationText1, depositType.getTermsLink());

        } else {
            regulationCheckbox1.setVisibility(View.GONE);
            regulationText1.setVisibility(View.GONE);
        }

        // The second row follows the same rule, with getViewLifecycleOwner() as the text and o() as the link. getViewLifecycleOwner() is
        // also appended to the alert raised when this box is left unchecked.
        if (!depositType.getConsentLink().trim().equalsIgnoreCase("") && !depositType.getConsentText().trim().equalsIgnoreCase("")) {
            regulationText2.setText(depositType.getConsentText());
            lokataActivity.bindLinkClick(regulationText2, depositType.getConsentLink());
        } else {
            regulationCheckbox2.setVisibility(View.GONE);
            regulationText2.setVisibility(View.GONE);
        }

    }

    /**
     * Opens the thresholds screen with the product and the selected account, under the same keys
     * onViewCreated reads.
     */
    private void openThresholds(ProductDetails depositType, View view) {
        Bundle b = new Bundle();
        b.putParcelable("typ_lokaty", depositType);
        b.putParcelable("rachunek", account);
        Navigation.findNavController(lokataActivity, R.id.lokata_nav_host_fragment).navigate(R.id.action_otworzLokateDaneFragment_to_lokataProgiFragment, b);
    }

    /**
     * Set in onActivityCreated. The focus listeners, the submit handler and onCancelClick all call
     * it, so those must not fire before that callback has run.
     */
    private InputMethodManager inputMethodManager;

    /**
     * Wires focus styling for both amount fields and the submit handler. The product and account
     * are captured from onViewCreated's arguments.
     */
    private void setupListeners(ProductDetails depositType, MedicalRecord account) {
        // Kwota lokaty
        depositAmountEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Assumes the field background is a GradientDrawable. On focus the border becomes
                // a 2px accent stroke; on losing focus it becomes a 3px stroke in the theme's
                // strColor and the keyboard is hidden.
                GradientDrawable gd = (GradientDrawable) depositAmountEdit.getBackground();
                gd.setStroke(b ? 2 : 3, b ? ThemeColors.getInstance().getAccentColor() : UiHelpers.COMPANION.resolveThemeColor(getActivity(), R.attr.strColor));
                if (!b) {
                    inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }
            }
        });

        multiplierAmountEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                GradientDrawable gd = (GradientDrawable) multiplierAmountEdit.getBackground();
                gd.setStroke(b ? 2 : 3, b ? ThemeColors.getInstance().getAccentColor() : UiHelpers.COMPANION.resolveThemeColor(getActivity(), R.attr.strColor));
                if (!b) {
                    inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }
            }
        });

        // Hides the keyboard first, then proceeds only when validateAmount returns true. The
        // parcel is built from the current view state, not from any stored values.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

                if (validateAmount(depositType)) {
                    Branch branchToSend = new Branch();
                    // Account data is mapped as follows: index gets the numeric account id (which
                    // must parse as an int), code gets the account name, name gets the account
                    // number, and address gets the "available funds" label, amount and currency.
                    if (account != null) {
                        branchToSend.setIndex(Integer.valueOf(account.getId()));
                        branchToSend.setCode(account.getName());
                        branchToSend.setName(account.getAccountNumber());
                        branchToSend.setAddress(getString(R.string.dostepne_srodki) + " " + account.getAvailableAmount() + " " + account.getCurrency());
                    }
                    if (depositType != null) {
                        // Count gets the numeric product id and city gets the product name. Zip
                        // gets the interest text, rebuilt with the same threshold and
                        // zero-trimming rules as bindDeposit.
                        branchToSend.setCount(Integer.valueOf(depositType.getId()));
                        branchToSend.setCity(depositType.getName());

                        //typ lokaty
                        String type = "";
                        if (depositType.getRateType().equalsIgnoreCase("Z")) {
                            type = getString(R.string.zmienne);
                        } else if (depositType.getRateType().equalsIgnoreCase("S")) {
                            type = getString(R.string.stale);
                        }

                        String interestRateWithZeroes;
                        DecimalFormat additionalZeroes = new DecimalFormat("0.0000");

                        //oprocentowanie
                        //jeśli progi
                        if (depositType.getThresholds().size() > 1) {
                            //jeśli mnożnik
                            if (depositType.getThresholdType().equalsIgnoreCase("M")) {
                                branchToSend.setZip(type + " " + getString(R.string.zalezne_od_liczby));
                            } else {
                                branchToSend.setZip(type + " " + getString(R.string.zalezne_od_kwoty));
                            }
                        } else {
                            interestRateWithZeroes = String.valueOf(additionalZeroes.format(Double.valueOf(depositType.getThresholds().get(0).getContent())));
                            if (interestRateWithZeroes.substring(interestRateWithZeroes.length() - 1).equalsIgnoreCase("0")) {
                                interestRateWithZeroes = interestRateWithZeroes.substring(0, interestRateWithZeroes.length() - 1);
                            }
                            if (interestRateWithZeroes.substring(interestRateWithZeroes.length() - 1).equalsIgnoreCase("0")) {
                                interestRateWithZeroes = interestRateWithZeroes.substring(0, interestRateWithZeroes.length() - 1);
                            }

                            branchToSend.setZip(type + " " + interestRateWithZeroes + " %");
                        }

                        //kwota lokaty

                        if (depositType.getUnit().trim().equalsIgnoreCase("0")) {
                            branchToSend.setCountry(depositAmountEdit.getText().toString());
                        } else {
                            String multSumWithoutEqualSign = multiplierSumLabel.getText().toString().replaceAll("=", "");
                            String multSumToSend = multSumWithoutEqualSign.replace(depositType.getCurrency(), "");
                            branchToSend.setCountry(multSumToSend.trim());
                        }

                        //WALUTA
                        branchToSend.setPhone(depositType.getCurrency());
                        //odnawialnosc
                        if (depositType.isRenewalChoice()) {
                            if (renewableRadio.isChecked()) {
                                branchToSend.setActive(true);
                            } else {
                                branchToSend.setActive(false);
                            }
                        } else {
                            branchToSend.setActive(false);
                        }
                        //odsetki
                        if (depositType.isInterestChoice()) {
                            if (toDepositRadio.isChecked()) {
                                branchToSend.setVisible(true);
                            } else {
                                branchToSend.setVisible(false);
                            }
                        } else {
                            branchToSend.setVisible(true);
                        }
                        //data otwarcia
                        branchToSend.setNotes(openDateValue.getText().toString());
                    }

                    // The summary destination receives the built parcel under "deposit", along
                    // with the original product and account parcels.
                    Bundle b = new Bundle();
                    b.putParcelable("deposit", branchToSend);
                    b.putParcelable("typ_lokaty", depositType);
                    b.putParcelable("rachunek", account);
                    Navigation.findNavController(lokataActivity, R.id.lokata_nav_host_fragment).navigate(R.id.action_otworzLokateDaneFragment_to_otworzLokatePodsumowanieFragment, b);
                }
            }
        });
    }

    /**
     * Runs the checks in this order: empty amount, unparsable amount, not positive, above
     * available funds, below minimum, above maximum, above new funds, terms unchecked, consent
     * unchecked. The first failure shows one alert, focuses the relevant field where set, and
     * returns false. Passing every check shows the progress dialog and returns true.
     */
    private Boolean validateAmount(ProductDetails depositType) {
        //walidacja - nie podano kwoty
        if (depositType.getUnit().trim().equalsIgnoreCase("0")) {
            // An exception thrown while reading the field is only printed, and validation falls
            // through to the parsing step.
            try {
                if (depositAmountEdit.getText().toString().trim().equalsIgnoreCase("")) {
                    if (activeDialog == null) {
                        activeDialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.kwota_pusta)));
                        lokataActivity.styleDialog(activeDialog);
                    } else if (!activeDialog.isShowing()) {
                        activeDialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.kwota_pusta)));
                        lokataActivity.styleDialog(activeDialog);
                    }
                    depositAmountEdit.requestFocus();
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                if (multiplierAmountEdit.getText().toString().trim().equalsIgnoreCase("")) {
                    if (activeDialog == null) {
                        activeDialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.kwota_pusta)));
                        lokataActivity.styleDialog(activeDialog);
                    } else if (!activeDialog.isShowing()) {
                        activeDialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.kwota_pusta)));
                        lokataActivity.styleDialog(activeDialog);
                    }
                    multiplierAmountEdit.requestFocus();
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //walidacja - nieprawidlowa kwota
        Float amountToCheck = 0f;
        if (depositType.getUnit().trim().equalsIgnoreCase("0")) {
            try {
                amountToCheck = (Float.valueOf(String.valueOf(depositAmountEdit.getText()).replace(",", ".").replaceAll("\\s", "")));
            } catch (Exception e) {
                if (activeDialog == null || !activeDialog.isShowing()) {
                    activeDialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.nieprawidlowa_kwota)));
                    lokataActivity.styleDialog(activeDialog);
                }
                depositAmountEdit.requestFocus();
                return false;
            }
        } else {
            try {
                // In the multiplier case the total label, not the count, is parsed, so the limits
                // are compared against money. For example, "= 1 500,00 PLN" becomes "1500.00",
                // which is 1500.0.
                amountToCheck = (Float.valueOf(String.valueOf(multiplierSumLabel.getText()).replace(",", ".").replace("=", "").replace(depositType.getCurrency(), "").replaceAll("\\s", "")));
            } catch (Exception e) {
                e.printStackTrace();
                if (activeDialog == null || !activeDialog.isShowing()) {
                    activeDialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.nieprawidlowa_kwota)));
                    lokataActivity.styleDialog(activeDialog);
                }
                multiplierAmountEdit.requestFocus();
                return false;
            }
        }

        //walidacja - kwota nie wieksza od zera
        if (amountToCheck <= 0.0f) {
            if (activeDialog == null || !activeDialog.isShowing()) {
                activeDialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.kwota_wieksza_od_0)));
                lokataActivity.styleDialog(activeDialog);
            }
            if (depositType.getUnit().trim().equalsIgnoreCase("0")) {
                depositAmountEdit.requestFocus();
            } else {
                multiplierAmountEdit.requestFocus();
            }

            return false;
        }

        //walidacja - kwota wieksza od srodkow na rachunku
        Float available = 0f;
        // Available funds are parsed the same way as the amount. A null account or an unparsable
        // value throws, which is reported with the same insufficient-funds alert.
        try {
            available = Float.valueOf(String.valueOf(account.getAvailableAmount().replace(",", ".").replaceAll("\\s+", "")));
        } catch (Exception e) {
            if (activeDialog == null || !activeDialog.isShowing()) {
                activeDialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.brak_srodkow)));
                lokataActivity.styleDialog(activeDialog);
            }
            if (depositType.getUnit().trim().equalsIgnoreCase("0")) {
                depositAmountEdit.requestFocus();
            } else {
                multiplierAmountEdit.requestFocus();
            }

            return false;
        }
        if (amountToCheck > available) {
            if (activeDialog == null || !activeDialog.isShowing()) {
                activeDialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.brak_srodkow)));
                lokataActivity.styleDialog(activeDialog);
            }
            if (depositType.getUnit().trim().equalsIgnoreCase("0")) {
                depositAmountEdit.requestFocus();
            } else {
                multiplierAmountEdit.requestFocus();
            }

            return false;
        }

        //walidacja - za niska kwota
        if (amountToCheck < Double.valueOf(depositType.getMinAmount())) {
            if (activeDialog == null || !activeDialog.isShowing()) {
                activeDialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.za_niska_kwota)));
                lokataActivity.styleDialog(activeDialog);
            }
            if (depositType.getUnit().trim().equalsIgnoreCase("0")) {
                depositAmountEdit.requestFocus();
            } else {
                multiplierAmountEdit.requestFocus();
            }

            return false;
        }

        //walidacja - za wysoka kwota
        if (Double.valueOf(depositType.getMaxAmount()) != 0.0 && amountToCheck > Double.valueOf(depositType.getMaxAmount())) {
            if (activeDialog == null || !activeDialog.isShowing()) {
                activeDialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.za_wysoka_kwota)));
                lokataActivity.styleDialog(activeDialog);
            }
            if (depositType.getUnit().trim().equalsIgnoreCase("0")) {
                depositAmountEdit.requestFocus();
            } else {
                multiplierAmountEdit.requestFocus();
            }

            return false;
        }

        //walidacja - za wysoka kwota dla nowych srodkow
        if (newFundsInfoLabel.getVisibility() == View.VISIBLE && amountToCheck > balanceDifference) {
            if (activeDialog == null || !activeDialog.isShowing()) {
                activeDialog = AppUtils.createAlertDialog(createMessageDialog("Nie posiadasz wystarczająco dużo nowych środków"));
                lokataActivity.styleDialog(activeDialog);
            }

            return false;
        }

        //walidacja - brak checkboxow

        if (regulationCheckbox1.getVisibility() == View.VISIBLE) {
            if (!regulationCheckbox1.isChecked()) {
                if (activeDialog == null || !activeDialog.isShowing()) {
                    activeDialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.nie_zaakceptowano_regulaminu)));
                    lokataActivity.styleDialog(activeDialog);
                }
                regulationCheckbox1.requestFocus();
                return false;
            }
        }

        // The consent alert appends the product's consent text directly to the prompt string, with
        // no separator added.
        if (regulationCheckbox2.getVisibility() == View.VISIBLE) {
            if (!regulationCheckbox2.isChecked()) {
                if (activeDialog == null) {
                    activeDialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.aby_kontynuowac_nalezy_zaznaczyc) + depositType.getConsentText()));
                    lokataActivity.styleDialog(activeDialog);
                } else if (!activeDialog.isShowing()) {
                    activeDialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.aby_kontynuowac_nalezy_zaznaczyc) + depositType.getConsentText()));
                    lokataActivity.styleDialog(activeDialog);
                }
                regulationCheckbox2.requestFocus();
                return false;
            }
        }

        // Shown just before returning true. The submit handler then navigates away, and onStop
        // dismisses the dialog.
        if (progressDialog != null) {
            progressDialog.show();
        }

        return true;
    }

    /**
     * Order matters: the theme is resolved before styleSteps and the radio colouring read
     * themeResId, and the toolbar views are found before setupToolbar uses them. The remaining
     * lookups must finish before bindAccount and bindDeposit run.
     */
    private void initViews(View view) {
        progressDialog = new WaitDialog(lokataActivity, App.component.clock().resolveThemeResId(lokataActivity));
        infoDialog = new InfoDialog(lokataActivity, App.component.clock().resolveThemeResId(lokataActivity));

        // Falls back to the light theme when resolving the theme throws.
        themeResId = R.style.LightTheme;
        try {
            themeResId = App.component.clock().resolveThemeResId(lokataActivity);
        } catch (Exception e) {
        }

        // Reads the text2pom attribute of the resolved theme as a string, which later serves as
        // the colour passed to setAmountText. The TypedArray is recycled right after reading.
        final TypedArray styledAttributes = lokataActivity.getTheme().obtainStyledAttributes(
                themeResId,
                new int[]{R.attr.text2pom});
        textColor = styledAttributes.getString(0);
        styledAttributes.recycle();

        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarText = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);

        setupToolbar();

        step1Text = view.findViewById(R.id.krok1_text);

        step2Layout = view.findViewById(R.id.krok2_rl);
        step2LayoutText = view.findViewById(R.id.krok2_rl_text);
        step2Text = view.findViewById(R.id.krok2_text);

        step3Layout = view.findViewById(R.id.krok3_rl);
        step3LayoutText = view.findViewById(R.id.krok3_rl_text);
        step3Text = view.findViewById(R.id.krok3_text);

        step4Layout = view.findViewById(R.id.krok4_rl);
        step4LayoutText = view.findViewById(R.id.krok4_rl_text);
        step4Text = view.findViewById(R.id.krok4_text);

        styleSteps();

        accountChangeItem = view.findViewById(R.id.otworz_lokate_dane_rachunek_change_item);
        ((GradientDrawable) accountChangeItem.getBackground()).setStroke(3, ThemeColors.getInstance().getAccentColor());
        accountChangeName = view.findViewById(R.id.otworz_lokate_dane_rachunek_change_nazwa);
        accountChangeEntry = view.findViewById(R.id.otworz_lokate_dane_rachunek_change_dekret);
        accountChangeBalance = view.findViewById(R.id.otworz_lokate_dane_rachunek_change_saldo);

        depositNameValue = view.findViewById(R.id.otworz_lokate_dane_szczegoly_nazwa_lokaty);
        depositTermValue = view.findViewById(R.id.otworz_lokate_dane_szczegoly_czas_lokaty);
        interestRateValue = view.findViewById(R.id.otworz_lokate_dane_szczegoly_oprocentowanie_lokaty);
        interestCheckLink = view.findViewById(R.id.otworz_lokate_dane_szczegoly_oprocentowanie_lokaty_sprawdz);
        interestCheckLink.setTextColor(ThemeColors.getInstance().getAccentColor());
        currencyValue = view.findViewById(R.id.otworz_lokate_dane_szczegoly_waluta_lokaty);
        minAmountLabel = view.findViewById(R.id.otworz_lokate_dane_szczegoly_kwota_minimalna_lokaty_label);
        minAmountValue = view.findViewById(R.id.otworz_lokate_dane_szczegoly_kwota_minimalna_lokaty);
        maxAmountLabel = view.findViewById(R.id.otworz_lokate_dane_szczegoly_kwota_maksymalna_lokaty_label);
        maxAmountValue = view.findViewById(R.id.otworz_lokate_dane_szczegoly_kwota_maksymalna_lokaty);

        depositAmountEdit = view.findViewById(R.id.otworz_lokate_dane_szczegoly_kwota_lokaty);
        depositCurrencyLabel = view.findViewById(R.id.otworz_lokate_dane_szczegoly_kwota_lokaty_waluta);

        multiplierLayout = view.findViewById(R.id.otworz_lokate_dane_szczegoly_kwota_lokaty_mnoznik);
        multiplierAmountEdit = view.findViewById(R.id.otworz_lokate_dane_szczegoly_kwota_lokaty_mnoznik_kwota);
        multiplierLabel = view.findViewById(R.id.otworz_lokate_dane_szczegoly_kwota_lokaty_mnoznik_mnoznik);
        multiplierSumLabel = view.findViewById(R.id.otworz_lokate_dane_szczegoly_kwota_lokaty_mnoznik_suma);

        openDateLabel = view.findViewById(R.id.otworz_lokate_dane_szczegoly_data_lokaty_label);
        openDateValue = view.findViewById(R.id.otworz_lokate_dane_szczegoly_data_lokaty);

        renewalLabel = view.findViewById(R.id.otworz_lokate_dane_szczegoly_rodzaj_lokaty_label);
        renewalRadioGroup = view.findViewById(R.id.otworz_lokate_dane_szczegoly_rodzaj_lokaty_radio_group);
        renewableRadio = view.findViewById(R.id.odnawialna_radio);
        nonRenewableRadio = view.findViewById(R.id.nieodnawialna_radio);

        interestLabel = view.findViewById(R.id.otworz_lokate_dane_szczegoly_odsetki_label);
        interestRadioGroup = view.findViewById(R.id.otworz_lokate_dane_szczegoly_odetki_radio_group);
        toDepositRadio = view.findViewById(R.id.do_lokaty_radio);
        toAccountRadio = view.findViewById(R.id.do_rachunku_radio);

        regulationCheckbox1 = view.findViewById(R.id.otworz_lokate_dane_checkbox1);
        regulationText1 = view.findViewById(R.id.otworz_lokate_dane_regulamin1);

        regulationCheckbox2 = view.findViewById(R.id.otworz_lokate_dane_checkbox2);
        regulationText2 = view.findViewById(R.id.otworz_lokate_dane_regulamin2);

        submitButton = view.findViewById(R.id.otworz_lokate_dane_button);

        Typeface tf = ResourcesCompat.getFont(lokataActivity, R.font.opensans_regular);

        renewableRadio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        renewableRadio.setTypeface(tf);
        nonRenewableRadio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        nonRenewableRadio.setTypeface(tf);

        toDepositRadio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        toDepositRadio.setTypeface(tf);
        toAccountRadio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        toAccountRadio.setTypeface(tf);

        // In the light theme the radio text is dark and "renewable" starts checked. In other
        // themes the text is white and no renewal radio starts checked, so renewal is sent as
        // false unless the user picks it.
        if (themeResId == R.style.LightTheme) {
            renewableRadio.setTextColor(Color.parseColor("#414141"));
            renewableRadio.setChecked(true);
            nonRenewableRadio.setTextColor(Color.parseColor("#414141"));
            toDepositRadio.setTextColor(Color.parseColor("#414141"));
            toAccountRadio.setTextColor(Color.parseColor("#414141"));
        } else {
            renewableRadio.setTextColor(Color.parseColor("#ffffff"));
            nonRenewableRadio.setTextColor(Color.parseColor("#ffffff"));
            toDepositRadio.setTextColor(Color.parseColor("#ffffff"));
            toAccountRadio.setTextColor(Color.parseColor("#ffffff"));
        }

        //new funds
        newFundsInfoLabel = view.findViewById(R.id.otworz_lokate_dane_szczegoly_nowe_srodki_info_label);
        //dzisiejsze srodki
        todayFundsLabel = view.findViewById(R.id.otworz_lokate_dane_szczegoly_dzis_srodki_label);
        todayFundsValue = view.findViewById(R.id.otworz_lokate_dane_szczegoly_dzis_srodki);

        //stare srodki
        oldFundsLabel = view.findViewById(R.id.otworz_lokate_dane_szczegoly_stare_srodki_label);
        oldFundsValue = view.findViewById(R.id.otworz_lokate_dane_szczegoly_stare_srodki);

        newFundsLabel = view.findViewById(R.id.otworz_lokate_dane_szczegoly_nowe_srodki_label);
        newFundsValue = view.findViewById(R.id.otworz_lokate_dane_szczegoly_nowe_srodki);
    }


    /**
     * Inflates the layout without attaching it; setup happens in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_otworz_lokate_dane, container, false);
    }

    private int configValue;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;

        try {
            configValue = Integer.parseInt(SecurePreferences.companion.getInstance().getString(App.component.session().getCurrentOrder().getId() + "15"));
        } catch (Exception e) {
            configValue = 1;
        }

        try {
            lokataActivity = (LokataActivity) getActivity();

            if (getArguments() != null) {
                bankKnr = getResources().getString(R.string.bank_knr);

                initViews(view);
                // The keys "rachunek" and "typ_lokaty" match the keys this fragment itself uses
                // when navigating to the thresholds and summary screens.
                account = getArguments().getParcelable("rachunek");
                depositType = getArguments().getParcelable("typ_lokaty");

                bindAccount(account);
                bindDeposit(depositType);

                setupListeners(depositType, account);
            } else {
                lokataActivity.navigateBack();
            }
        } catch (Exception e) {
            e.printStackTrace();
            lokataActivity.navigateBack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Hides the keyboard and finishes the activity, leaving the whole deposit flow rather than
     * going back one step.
     */
    private void onCancelClick(View view) {
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        lokataActivity.finish();
    }

    /**
     * Marks step two as current with an accent background and bold label, and greys out steps
     * three and four. Both theme branches set the step label to white.
     */
    private void styleSteps() {
        //krok2
        ((GradientDrawable) step2Layout.getBackground()).setColor(ThemeColors.getInstance().getAccentColor());
        int theme = themeResId;
        if (theme == R.style.LightTheme) {
            step2LayoutText.setTextColor(Color.parseColor("#ffffff"));
        } else {
            step2LayoutText.setTextColor(Color.parseColor("#ffffff"));
        }
        step2Text.setTypeface(null, Typeface.BOLD);

        ((GradientDrawable) step3Layout.getBackground()).setColor(Color.parseColor("#dbdbdb"));
        ((GradientDrawable) step4Layout.getBackground()).setColor(Color.parseColor("#dbdbdb"));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
