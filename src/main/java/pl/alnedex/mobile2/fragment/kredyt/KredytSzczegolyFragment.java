/*
 * Shows one credit record's details inside KredytActivity. The layout is inflated and stored as
 * rootView, then onActivityCreated binds every view (setting up the toolbar along the way), takes
 * the record from the fragment arguments or the host activity, and fills the screen through
 * showCredit. Money values are written by view id through App.component.clock().setAmountText,
 * each with a hex colour string chosen from the sign of the amount, the theme or the accent
 * colour. The toolbar menu opens CreditDetailsMenuFragment with the same record, so credit must be
 * set before the menu is tapped.
 */
package pl.alnedex.mobile2.fragment.kredyt;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.KredytActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.fragment.menu.CreditDetailsMenuFragment;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.view.MyAmountTextView;

public class KredytSzczegolyFragment extends Fragment {

    //Fields
    KredytActivity activity;

    /**
     * Kept from onViewCreated because onActivityCreated gets no view parameter and needs it for
     * bindViews.
     */
    private View rootView;
    /**
     * The record on screen; showScheduleDialog passes this same object on under the "kredyt" key.
     */
    private MedicalRecord credit;
    /**
     * Compared with "9511", ignoring case, in showCredit; a match switches negative amounts from
     * red to the accent colour.
     */
    private String bankCode = "";

    //Toolbar
    private ImageView toolbarImage;
    private TextView toolbarTitle;

    private FrameLayout toolbarMenu;
    private ImageView toolbarMenuImage;

    //Content
    private ScrollView scrollView;
    private CardView detailsCard;
    private TextView nameText;
    private TextView balanceLabel;
    private MyAmountTextView balanceAmount;
    private CardView scheduleCard;
    private TextView decreeLabel;
    private TextView decreeText;
    private TextView ownerLabel;
    private TextView owner1;
    private TextView owner2;
    private TextView owner3;
    private TextView owner4;
    private FrameLayout divider;
    private TextView rateLabel;
    private TextView rateText;
    private TextView amountLabel;
    private MyAmountTextView amountText;
    private TextView arrearsInterestLabel;
    private MyAmountTextView arrearsInterest;
    private TextView arrearsInstallmentsLabel;
    private MyAmountTextView arrearsInstallments;
    private TextView arrearsCommissionLabel;
    private MyAmountTextView arrearsCommission;
    private TextView penaltyInterestLabel;
    private MyAmountTextView penaltyInterest;
    private TextView termLabel;
    private TextView termText;
    private TextView contractLabel;
    private TextView contractText;

    //Functions
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_kredyt_szczegoly, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onViewCreated runs before onActivityCreated, so rootView is already set when bindViews
        // uses it.
        rootView = view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        try {
            bindViews(rootView);
            // The cast comes after bindViews, so toolbar listeners exist before activity is set;
            // they only read it when clicked.
            activity = (KredytActivity) getActivity();

            try {
                // The credit is taken from the "kredyt" parcelable first, then from
                // activity.getKredyt(). If both give null, the screen cannot show
                // anything and the activity is finished.
                if (getArguments() != null) {
                    // Arguments that hold no "kredyt" entry give null here, which leads to the
                    // same fallback as having no arguments at all.
                    credit = getArguments().getParcelable("kredyt");
                    if (credit != null) {
                        showCredit(credit);
                    } else {
                        credit = activity.getKredyt();
                        if (credit != null) {
                            showCredit(credit);
                        } else {
                            activity.finish();
                        }
                    }
                } else {
                    credit = activity.getKredyt();
                    if (credit != null) {
                        showCredit(credit);
                    } else {
                        activity.finish();
                    }
                }
            } catch (Exception e) {
                // Any exception thrown while filling the screen ends up here, including a
                // NullPointerException from a null getter value on the record, and the activity is
                // closed.
                e.printStackTrace();
                activity.finish();
            }
        } catch (Exception e) {
            // Failures before or during the cast, such as a missing view in bindViews or a host
            // that is not a KredytActivity, start MainActivity instead of finishing.
            e.printStackTrace();
            if (getActivity() != null) {
                startActivity(new Intent(getActivity(), MainActivity.class));
            }
        }
    }

    private void setupToolbar() {

        // Must run after the four toolbar fields are found, which is why bindViews calls it right
        // after those lookups.
        toolbarTitle.setText(getString(R.string.szczegoly_kredytu));

        // Both icons are tinted with the accent colour held by ThemeColors.
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        DrawableCompat.setTint(toolbarMenuImage.getDrawable(), ThemeColors.getInstance().getAccentColor());

        toolbarMenu.setVisibility(View.VISIBLE);
        // The menu button is made visible here, and tapping it opens the schedule dialog.
        toolbarMenu.setOnClickListener(this::onMenuClicked);
        toolbarImage.setOnClickListener(this::onBackClicked);
    }

    private void showCredit(MedicalRecord credit) {
        //get amount color
        int theme = R.style.LightTheme;
        try {
            ActivityInfo activityInfo = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            theme = activityInfo.getThemeResource();
        } catch (Exception e) {
        }
        // Reads the text2pom attribute from the chosen style; its string form becomes the colour
        // used for non-negative amounts.
        TypedArray a = activity.getTheme().obtainStyledAttributes(theme, new int[]{R.attr.text2pom});
        String amountColorRGB = a.getString(0);
        // The TypedArray goes back to the system pool, so it must not be read after this call.
        a.recycle();

        nameText.setText(credit.getName());
        // A balance starting with "-" shows in red ("#FF0000"); any other balance uses the theme's
        // text2pom colour.
        if (credit.getBalance().startsWith("-")) {
            // "#%06X" with 0xFF0000 gives "#FF0000". The amount is written through the view id in
            // the decor view, not through the balanceAmount field.
            App.component.clock().setAmountText(credit.getBalance(), credit.getCurrency(), String.format("#%06X", 0xFF0000), false, activity.getWindow().getDecorView(), R.id.szczegoly_kredytu_saldo);
            // On a matching bank code the same balance is written a second time, and this accent
            // colour replaces the red one.
            if (bankCode.equalsIgnoreCase("9511")) {
                // Masking with 0xFFFFFF drops the alpha byte: an accent of 0xFF2196F3 formats as
                // "#2196F3".
                App.component.clock().setAmountText(credit.getBalance(), credit.getCurrency(), String.format("#%06X", (0xFFFFFF & ThemeColors.getInstance().getAccentColor())), false, activity.getWindow().getDecorView(), R.id.szczegoly_kredytu_saldo);
            }
        } else {
            App.component.clock().setAmountText(credit.getBalance(), credit.getCurrency(), amountColorRGB, false, activity.getWindow().getDecorView(), R.id.szczegoly_kredytu_saldo);
        }
        // The decree text is set as given, without trimming or hiding.
        decreeText.setText(credit.getDecree());
        // Each owner line is trimmed; an empty or whitespace-only value hides its row, so "  "
        // gives GONE while " Anna " shows as "Anna". The getters must not return null.
        if (!credit.getOwner1().trim().equalsIgnoreCase(""))
            owner1.setText(credit.getOwner1().trim());
        else
            owner1.setVisibility(View.GONE);
        if (!credit.getOwner2().trim().equalsIgnoreCase(""))
            owner2.setText(credit.getOwner2().trim());
        else
            owner2.setVisibility(View.GONE);
        if (!credit.getOwner3().trim().equalsIgnoreCase(""))
            owner3.setText(credit.getOwner3().trim());
        else
            owner3.setVisibility(View.GONE);
        if (!credit.getOwner4().trim().equalsIgnoreCase(""))
            owner4.setText(credit.getOwner4().trim());
        else
            owner4.setVisibility(View.GONE);
        // The concatenation already yields a String, so valueOf only passes it through; a rate of
        // 7.5 shows as "7.5%".
        rateText.setText(String.valueOf(credit.getInterestRate() + "%"));
        // Every minus sign is removed, so the credit amount always shows unsigned in the theme
        // colour: "-1500.00" becomes "1500.00".
        App.component.clock().setAmountText(credit.getAmount().replaceAll("-", ""), credit.getCurrency(), amountColorRGB, false, activity.getWindow().getDecorView(), R.id.szczegoly_kredytu_kwota);

        // This is a string comparison with the app's formatting of zero, so the row is hidden only
        // when the record's text matches that formatting exactly; both the label and the value are
        // hidden.
        if (credit.getArrearsInterest().equalsIgnoreCase(App.component.clock().formatAmount("0"))) {
            arrearsInterestLabel.setVisibility(View.GONE);
            arrearsInterest.setVisibility(View.GONE);
        } else if (credit.getArrearsInterest().startsWith("-")) {
            App.component.clock().setAmountText(credit.getArrearsInterest(), credit.getCurrency(), String.format("#%06X", 0xFF0000), false, activity.getWindow().getDecorView(), R.id.szczegoly_kredytu_zalegle_odsetki);
            if (bankCode.equalsIgnoreCase("9511")) {
                App.component.clock().setAmountText(credit.getArrearsInterest(), credit.getCurrency(), String.format("#%06X", (0xFFFFFF & ThemeColors.getInstance().getAccentColor())), false, activity.getWindow().getDecorView(), R.id.szczegoly_kredytu_zalegle_odsetki);
            }
        } else {
            App.component.clock().setAmountText(credit.getArrearsInterest(), credit.getCurrency(), amountColorRGB, false, activity.getWindow().getDecorView(), R.id.szczegoly_kredytu_zalegle_odsetki);
        }

        // Arrears installments equal to formatted zero hide their label and value; otherwise the
        // sign picks the colour, as for the balance.
        if (credit.getArrearsInstallments().equalsIgnoreCase(App.component.clock().formatAmount("0"))) {
            arrearsInstallmentsLabel.setVisibility(View.GONE);
            arrearsInstallments.setVisibility(View.GONE);
        } else if (credit.getArrearsInstallments().startsWith("-")) {
            App.component.clock().setAmountText(credit.getArrearsInstallments(), credit.getCurrency(), String.format("#%06X", 0xFF0000), false, activity.getWindow().getDecorView(), R.id.szczegoly_kredytu_zalegle_raty);
            // For the matching bank code this second write replaces the red colour with the accent
            // colour.
            if (bankCode.equalsIgnoreCase("9511")) {
                App.component.clock().setAmountText(credit.getArrearsInstallments(), credit.getCurrency(), String.format("#%06X", (0xFFFFFF & ThemeColors.getInstance().getAccentColor())), false, activity.getWindow().getDecorView(), R.id.szczegoly_kredytu_zalegle_raty);

            }
        } else {
            App.component.clock().setAmountText(credit.getArrearsInstallments(), credit.getCurrency(), amountColorRGB, false, activity.getWindow().getDecorView(), R.id.szczegoly_kredytu_zalegle_raty);
        }

        // Arrears commission follows the same three cases: hidden at formatted zero, red or accent
        // when negative, theme colour otherwise.
        if (credit.getArrearsCommission().equalsIgnoreCase(App.component.clock().formatAmount("0"))) {
            arrearsCommissionLabel.setVisibility(View.GONE);
            arrearsCommission.setVisibility(View.GONE);
        } else if (credit.getArrearsCommission().startsWith("-")) {
            App.component.clock().setAmountText(credit.getArrearsCommission(), credit.getCurrency(), String.format("#%06X", 0xFF0000), false, activity.getWindow().getDecorView(), R.id.szczegoly_kredytu_zalegle_prowizje);
            if (bankCode.equalsIgnoreCase("9511")) {
                App.component.clock().setAmountText(credit.getArrearsCommission(), credit.getCurrency(), String.format("#%06X", (0xFFFFFF & ThemeColors.getInstance().getAccentColor())), false, activity.getWindow().getDecorView(), R.id.szczegoly_kredytu_zalegle_prowizje);
            }
        } else {
            App.component.clock().setAmountText(credit.getArrearsCommission(), credit.getCurrency(), amountColorRGB, false, activity.getWindow().getDecorView(), R.id.szczegoly_kredytu_zalegle_prowizje);
        }

        // Penalty interest uses the same zero, negative and other cases as the arrears rows above
        // it.
        if (credit.getPenaltyInterest().equalsIgnoreCase(App.component.clock().formatAmount("0"))) {
            penaltyInterestLabel.setVisibility(View.GONE);
            penaltyInterest.setVisibility(View.GONE);
        } else if (credit.getPenaltyInterest().startsWith("-")) {
            App.component.clock().setAmountText(credit.getPenaltyInterest(), credit.getCurrency(), String.format("#%06X", 0xFF0000), false, activity.getWindow().getDecorView(), R.id.szczegoly_kredytu_karne_odsetki);
            if (bankCode.equalsIgnoreCase("9511")) {
                App.component.clock().setAmountText(credit.getPenaltyInterest(), credit.getCurrency(), String.format("#%06X", (0xFFFFFF & ThemeColors.getInstance().getAccentColor())), false, activity.getWindow().getDecorView(), R.id.szczegoly_kredytu_karne_odsetki);
            }
        } else {
            App.component.clock().setAmountText(credit.getPenaltyInterest(), credit.getCurrency(), amountColorRGB, false, activity.getWindow().getDecorView(), R.id.szczegoly_kredytu_karne_odsetki);
        }

        // The term row is hidden for every record, whatever its data.
        termLabel.setVisibility(View.GONE);
        termText.setVisibility(View.GONE);
    }

    /**
     * Views are cast straight away; an id missing from the layout leaves a field null, and the
     * first use of it throws into the outer catch in onActivityCreated.
     */
    private void bindViews(View view) {
        toolbarImage = (ImageView) view.findViewById(R.id.new_toolbar_image);
        toolbarTitle = (TextView) view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = (FrameLayout) view.findViewById(R.id.new_toolbar_menu);
        toolbarMenuImage = (ImageView) view.findViewById(R.id.new_toolbar_menu_image);

        // Called between the toolbar and content lookups because it only needs the four toolbar
        // views.
        setupToolbar();

        scrollView = (ScrollView) view.findViewById(R.id.szczegoly_kredytu_scroll);
        detailsCard = (CardView) view.findViewById(R.id.szczegoly_kredytu_1);
        nameText = (TextView) view.findViewById(R.id.szczegoly_kredytu_nazwa_kredytu);
        balanceLabel = (TextView) view.findViewById(R.id.szczegoly_kredytu_saldo_label);
        balanceAmount = (MyAmountTextView) view.findViewById(R.id.szczegoly_kredytu_saldo);
        scheduleCard = (CardView) view.findViewById(R.id.szczegoly_kredytu_2);
        decreeLabel = (TextView) view.findViewById(R.id.szczegoly_kredytu_dekret_label);
        decreeText = (TextView) view.findViewById(R.id.szczegoly_kredytu_dekret);
        ownerLabel = (TextView) view.findViewById(R.id.szczegoly_kredytu_wlasciciel_label);
        owner1 = (TextView) view.findViewById(R.id.szczegoly_kredytu_wlasciciel_1);
        owner2 = (TextView) view.findViewById(R.id.szczegoly_kredytu_wlasciciel_2);
        owner3 = (TextView) view.findViewById(R.id.szczegoly_kredytu_wlasciciel_3);
        owner4 = (TextView) view.findViewById(R.id.szczegoly_kredytu_wlasciciel_4);
        divider = (FrameLayout) view.findViewById(R.id.szczegoly_kredytu_divider);
        rateLabel = (TextView) view.findViewById(R.id.szczegoly_kredytu_oprocentowanie_label);
        rateText = (TextView) view.findViewById(R.id.szczegoly_kredytu_oprocentowanie);
        amountLabel = (TextView) view.findViewById(R.id.szczegoly_kredytu_kwota_label);
        amountText = (MyAmountTextView) view.findViewById(R.id.szczegoly_kredytu_kwota);
        arrearsInterestLabel = (TextView) view.findViewById(R.id.szczegoly_kredytu_zalegle_odsetki_label);
        arrearsInterest = (MyAmountTextView) view.findViewById(R.id.szczegoly_kredytu_zalegle_odsetki);
        arrearsInstallmentsLabel = (TextView) view.findViewById(R.id.szczegoly_kredytu_zalegle_raty_label);
        arrearsInstallments = (MyAmountTextView) view.findViewById(R.id.szczegoly_kredytu_zalegle_raty);
        arrearsCommissionLabel = (TextView) view.findViewById(R.id.szczegoly_kredytu_zalegle_prowizje_label);
        arrearsCommission = (MyAmountTextView) view.findViewById(R.id.szczegoly_kredytu_zalegle_prowizje);
        penaltyInterestLabel = (TextView) view.findViewById(R.id.szczegoly_kredytu_karne_odsetki_label);
        penaltyInterest = (MyAmountTextView) view.findViewById(R.id.szczegoly_kredytu_karne_odsetki);
        termLabel = (TextView) view.findViewById(R.id.szczegoly_kredytu_termin_label);
        termText = (TextView) view.findViewById(R.id.szczegoly_kredytu_termin);
        contractLabel = (TextView) view.findViewById(R.id.szczegoly_kredytu_umowa_label);
        contractText = (TextView) view.findViewById(R.id.szczegoly_kredytu_umowa);
    }

    //Listeners
    private void onBackClicked(View v) {
        // Hands back navigation to the host activity, which must already be set by
        // onActivityCreated.
        activity.onBackPressed();
    }

    private void onMenuClicked(View v) {
        showScheduleDialog();
    }

    private void showScheduleDialog() {
        // The dialog gets the record under the same "kredyt" key this fragment reads, with
        // "szczegoly" false and "harmonogram" true.
        CreditDetailsMenuFragment form = new CreditDetailsMenuFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("kredyt", credit);
        bundle.putBoolean("szczegoly", false);
        bundle.putBoolean("harmonogram", true);
        form.setArguments(bundle);
        // Request code 300 and this fragment as target let the dialog send a result back here.
        form.setTargetFragment(KredytSzczegolyFragment.this, 300);
        // The dialog is shown through a new transaction on the parent fragment manager under the
        // tag "menu_dialog".
        form.show(getParentFragmentManager().beginTransaction(), "menu_dialog");
    }
}
