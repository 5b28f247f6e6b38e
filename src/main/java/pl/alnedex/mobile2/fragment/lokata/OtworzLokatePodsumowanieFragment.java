/*
 * Shows the summary step of opening a deposit inside the LokataActivity navigation host, then
 * sends the user forward to confirmation or back to the data-entry screen. onViewCreated sets the
 * activity field, bindViews resolves a theme attribute and finds the views, showSummary fills them
 * from the "deposit" and "typ_lokaty" arguments, and bindOpenButton wires the forward button.
 * depositProduct and rachunek are kept in fields and put into every navigation bundle, so they
 * must be read from the arguments before any click can navigate.
 */
package pl.alnedex.mobile2.fragment.lokata;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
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
import androidx.navigation.Navigation;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.LokataActivity;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Branch;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.ProductDetails;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.view.MyAmountTextView;
import pl.alnedex.mobile2.view.MyNewButton;

public class OtworzLokatePodsumowanieFragment extends Fragment implements SimpleCallback {

    LokataActivity activity;

    private View view;

    private ImageView toolbarIcon;
    private TextView toolbarTitle;
    private FrameLayout toolbarActionLayout;
    private RelativeLayout firstStepLayout;
    private TextView firstStepCircleText;
    private TextView firstStepLabel;
    private RelativeLayout stepLayout;
    private TextView stepMarkText;
    private TextView stepNumberText;

    private TextView depositName;
    private MyAmountTextView amount;
    private RelativeLayout dateContainer;
    private TextView dateText;
    private TextView interest;
    private TextView interestType;
    private TextView capitalisation;
    private MyNewButton infoButton;

    private Branch createDeposit;
    private ProductDetails depositProduct;
    private MedicalRecord rachunek;

    private String mobileKnr = "";
    private String textPom = "#414141";
    int myThemeStyle = R.style.LightTheme;

    /**
     * The lambda keeps the Branch it was given; at the only call site this is the same object as
     * createDeposit.
     */
    private void bindOpenButton(Branch lokata) {
        infoButton.setOnClickListener(nextView -> navigateToConfirm(lokata, nextView));
    }

    /**
     * Passes the action "otworz" together with the deposit, product and account, so the
     * confirmation screen gets everything shown on this summary.
     */
    private void navigateToConfirm(Branch lokata, View nextView) {
        Bundle args = new Bundle();
        args.putString("akcja", "otworz");
        args.putParcelable("deposit", lokata);
        args.putParcelable("typ_lokaty", depositProduct);
        args.putParcelable("rachunek", rachunek);
        Navigation.findNavController(activity, R.id.lokata_nav_host_fragment)
            .navigate(R.id.action_otworzLokatePodsumowanieFragment_to_lokataPotwierdzFragment, args);
    }

    /**
     * The name comes from the lokata parameter, but the amount is read from the createDeposit
     * field; both are the same object when called from onViewCreated.
     */
    private void showSummary(Branch lokata, ProductDetails typ_lokaty) {
        depositName.setText(lokata.getCity());
        // Masking with 0xFFFFFF drops the alpha byte before formatting, so an accent of 0xFF3366CC
        // becomes "#3366CC"; the helper is given the decor view and the amount view id to find the
        // view itself.
        App.component.clock().setAmountText(createDeposit.getCountry(), createDeposit.getPhone(), String.format("#%06X", (0xFFFFFF & ThemeColors.getInstance().getAccentColor())), false, activity.getWindow().getDecorView(), R.id.otworz_lokate_podsumowanie_kwota_lokaty);

        // Empty notes hide the whole date row; otherwise the text gets a leading space to separate
        // it from the label.
        if (!lokata.getNotes().equalsIgnoreCase("")) {
            dateContainer.setVisibility(View.VISIBLE);
            dateText.setText(" " + lokata.getNotes());
        } else dateContainer.setVisibility(View.GONE);

        // The rate type is compared case-insensitively, so "z" and "Z" both give the variable-rate
        // label; any value other than Z or S hides the row.
        if (typ_lokaty.getRateType().equalsIgnoreCase("Z")) {
            interest.setText(getString(R.string.oprocentowanie) + " " + getString(R.string.zmienne));
        } else if (typ_lokaty.getRateType().equalsIgnoreCase("S")) {
            interest.setText(getString(R.string.oprocentowanie) + " " + getString(R.string.stale));
        } else interest.setVisibility(View.GONE);

        // getActive picks the renewable or the non-renewable label.
        interestType.setText(lokata.getActive() ? R.string.odnawialna : R.string.nieodnawialna);

        // The capitalisation row appears only when the product lets the user choose; getVisible
        // then selects interest paid into the deposit balance or into the account balance.
        if (typ_lokaty.isInterestChoice()) {
            capitalisation.setText(lokata.getVisible() ? getString(R.string.odsetki_do_salda_lokaty) : getString(R.string.odsetki_do_salda_rachunku));
        } else capitalisation.setVisibility(View.GONE);

    }

    /**
     * Needs the activity field already set, because both the theme lookup and
     * obtainStyledAttributes go through it.
     */
    private void bindViews(View view) {
        myThemeStyle = R.style.LightTheme;
        try {
            // If the resolver throws, LightTheme from the line above stays in effect.
            myThemeStyle = App.component.clock().resolveThemeResId(activity);
        } catch (Exception ignored) {
        }

        int[] myThemeStyleInt = new int[]{
                R.attr.text2pom,
        };
        TypedArray typedArray = activity.getTheme().obtainStyledAttributes(myThemeStyle, myThemeStyleInt);
        textPom = typedArray.getString(0);

        // The TypedArray is recycled right after its single value is read.
        typedArray.recycle();

        toolbarIcon = view.findViewById(R.id.new_toolbar_image);
        toolbarTitle = view.findViewById(R.id.new_toolbar_text);
        toolbarActionLayout = view.findViewById(R.id.new_toolbar_menu);

        // Runs only after the three toolbar views are found, since it uses all of them.
        setupToolbar();

        firstStepLayout = view.findViewById(R.id.krok3_rl);
        firstStepCircleText = view.findViewById(R.id.krok3_rl_text);
        firstStepLabel = view.findViewById(R.id.krok3_text);

        stepLayout = view.findViewById(R.id.krok4_rl);
        stepMarkText = view.findViewById(R.id.krok4_rl_text);
        stepNumberText = view.findViewById(R.id.krok4_text);

        // Called once the step views are found; it casts their backgrounds and changes their
        // colours.
        applyStyles();

        depositName = view.findViewById(R.id.otworz_lokate_podsumowanie_nazwa_lokaty);
        amount = view.findViewById(R.id.otworz_lokate_podsumowanie_kwota_lokaty);
        dateContainer = view.findViewById(R.id.otworz_lokate_podsumowanie_data);
        dateText = view.findViewById(R.id.otworz_lokate_podsumowanie_data_text);
        interest = view.findViewById(R.id.otworz_lokate_podsumowanie_oprocentowanie);
        interestType = view.findViewById(R.id.otworz_lokate_podsumowanie_typ);
        capitalisation = view.findViewById(R.id.otworz_lokate_podsumowanie_odsetki);
        infoButton = view.findViewById(R.id.otworz_lokate_podumowanie_button);
    }

    /**
     * Returns to the data-entry screen with the product and account only; the deposit being
     * summarised is not passed back.
     */
    private void navigateToDetails(View backView) {
        Bundle args = new Bundle();
        args.putParcelable("typ_lokaty", depositProduct);
        args.putParcelable("rachunek", rachunek);
        Navigation.findNavController(activity, R.id.lokata_nav_host_fragment)
            .navigate(R.id.action_otworzLokatePodsumowanieFragment_to_otworzLokateDaneFragment, args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void setupToolbar() {
        toolbarTitle.setText(getString(R.string.otwieranie_lokaty));
        toolbarActionLayout.setVisibility(View.GONE);
        DrawableCompat.setTint(toolbarIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        // The tinted toolbar icon acts as the back control.
        toolbarIcon.setOnClickListener(backView -> navigateToDetails(backView));
    }

    /**
     * Marks step 3 as current with an accent-filled circle, white text and a bold label, and greys
     * step 4; each background must be a GradientDrawable, or the cast throws into the catch in
     * onViewCreated.
     */
    private void applyStyles() {
        ((GradientDrawable) firstStepLayout.getBackground()).setColor(ThemeColors.getInstance().getAccentColor());
        int currentTheme = myThemeStyle;
        firstStepCircleText.setTextColor(Color.parseColor("#ffffff"));
        firstStepLabel.setTypeface(null, Typeface.BOLD);
        ((GradientDrawable) stepLayout.getBackground()).setColor(Color.parseColor("#dbdbdb"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_otworz_lokate_podsumowanie, container, false);
    }

    /**
     * Does the same navigation as navigateToDetails, so a SimpleCallback action also goes back to
     * the data-entry screen.
     */
    @Override
    public void onAction() {
        Bundle args = new Bundle();
        args.putParcelable("typ_lokaty", depositProduct);
        args.putParcelable("rachunek", rachunek);
        Navigation.findNavController(activity, R.id.lokata_nav_host_fragment)
            .navigate(R.id.action_otworzLokatePodsumowanieFragment_to_otworzLokateDaneFragment, args);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;
        // Everything runs inside one try; a failure anywhere, including a null from any getter
        // used in showSummary, skips the remaining steps and falls back to navigateBack, as
        // when no arguments are passed.
        try {
            activity = (LokataActivity) getActivity();
            if (getArguments() != null) {
                mobileKnr = getResources().getString(R.string.bank_knr);
                // Views are bound before the arguments are read because showSummary writes
                // straight into them.
                bindViews(view);
                // The three parcelables are read here and kept in fields, so every later
                // navigation bundle reuses them.
                createDeposit = getArguments().getParcelable("deposit");
                depositProduct = getArguments().getParcelable("typ_lokaty");
                rachunek = getArguments().getParcelable("rachunek");
                showSummary(createDeposit, depositProduct);
                bindOpenButton(createDeposit);
            } else activity.navigateBack();
        } catch (Exception e) {
            e.printStackTrace();
            activity.navigateBack();
        }
    }
}
