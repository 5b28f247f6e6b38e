/*
 * Shows a read-only summary of a payment and then passes it on to the PIN confirmation screen.
 * onViewCreated finds and themes the views. onResume reads "payment" and "rachunek" from the
 * arguments and fills in the amount, title, card, phone (for SMS only), account and a multi-line
 * sender block, backing out when either object is missing. The button forwards the same two
 * objects under the same keys.
 */
package pl.alnedex.mobile2.fragment.smartwyplata;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.SmartWyplataActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Payment;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.view.MyAmountTextView;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.WaitDialog;

public class SmartWyplataSzczegolyFragment extends Fragment {

    // VIEWS
    private View rootView;
    /**
     * Set in onActivityCreated, which uses it to hide the keyboard.
     */
    private InputMethodManager inputMethodManager;

    // DEFAULTS
    private Payment payment;
    private Payment paymentCopy;
    private MedicalRecord account;
    private String bankCode = "";

    // VIEWS - TOOLBAR
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;

    // VIEWS - THEME
    private String textColor = "#414141";
    int theme = R.style.LightTheme;

    // VIEWS - STEPS
    private RelativeLayout step2Layout;
    private TextView step2LayoutText;
    private TextView step2Text;
    private RelativeLayout step3Layout;

    // VIEWS - ELEMENTS
    private MyAmountTextView amountText;
    private TextView cardTitleText;
    private TextView cardPresentationText;
    private TextView phoneLabelText;
    private TextView phoneText;
    private TextView accountNumberText;
    private TextView senderText;
    private MyNewButton detailsButton;

    // VIEWS - ELEMENTS
    private WaitDialog progressDialog;

    // ACTIVITY
    SmartWyplataActivity activity;

    // NAVIGATION
    NavController navController;

    // DIALOG
    private Dialog loadingDialog = null;
    private ConfirmDialogParams themeAttrs = null;

    // SETTERS
    private void setDetailsListener() {
        // The confirmation screen reads these two keys and backs out when it gets no arguments.
        // onResume calls this on every resume, and each call replaces the earlier listener.
        detailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();

                bundle.putParcelable("payment", payment);
                bundle.putParcelable("rachunek", account);

                navController.navigate(R.id.action_smartWyplataSzczegolyFragment_to_smartWyplataPotwierdzFragment, bundle);
            }
        });
    }

    // INIT
    private void bindPayment(Payment payment) {
        // The amount is drawn by looking up the amount view through the activity's decor view
        // rather than through amountText. It uses textColor, which initViews has already read from
        // the theme.
        App.component.clock().setAmountText(payment.getAmount(), payment.getCurrency(), textColor, false, activity.getWindow().getDecorView(), R.id.smart_wyplata_szczegoly_card1_kwota);

        cardTitleText.setText(payment.getTitle());

        cardPresentationText.setText(payment.getCardPresentation());

        // The phone label and number appear only for the SMS channel, compared without regard to
        // case but without trimming.
        if (payment.getChannel().equalsIgnoreCase("SMS")) {
            phoneLabelText.setVisibility(View.VISIBLE);
            phoneText.setVisibility(View.VISIBLE);

            phoneText.setText(payment.getPhoneNumber());
        } else {
            phoneLabelText.setVisibility(View.GONE);
            phoneText.setVisibility(View.GONE);
        }

        // Puts the account number and the holder on two lines, using the platform line separator.
        accountNumberText.setText(payment.getAccountNumber() + System.getProperty("line.separator") + payment.getAccountHolder());

        // NADAWCA
        String sender = "";
        // Each part of the sender (name, two address lines, country) is trimmed, and blank parts
        // are skipped. A separator goes before every part except the name, so a blank name with
        // country "X" gives a line break followed by "X".
        if (!account.getName().trim().equalsIgnoreCase("")) {
            sender += account.getName().trim();
        }

        if (!account.getAddressLine1().trim().equalsIgnoreCase("")) {
            sender += System.getProperty("line.separator") + account.getAddressLine1().trim();
        }

        if (!account.getAddressLine2().trim().equalsIgnoreCase("")) {
            sender += System.getProperty("line.separator") + account.getAddressLine2().trim();
        }

        if (!account.getCountry().trim().equalsIgnoreCase("")) {
            sender += System.getProperty("line.separator") + account.getCountry().trim();
        }

        senderText.setText(sender);
    }

    // INIT
    private void initViews(View view) {

        // NAVIGATION
        navController = Navigation.findNavController(activity, R.id.smart_wyplata_nav_host_fragment);

        progressDialog = new WaitDialog(activity, App.component.clock().resolveThemeResId(activity));


        // THEME
        theme = R.style.LightTheme;

        try {
            // The theme falls back to LightTheme when resolving it throws, and the attribute below
            // is read from whichever theme results.
            theme = App.component.clock().resolveThemeResId(activity);
        } catch (Exception ex) {
        }

        TypedArray t;

        // The single attribute text2pom is read as a string and becomes the amount text colour.
        // recycle releases the TypedArray once that value is copied.
        t = activity.getTheme().obtainStyledAttributes(theme, new int[]{
                R.attr.text2pom,
        });
        textColor = t.getString(0);
        t.recycle();

        toolbarImage = view.findViewById(R.id.new_toolbar_image);

        toolbarText = view.findViewById(R.id.new_toolbar_text);

        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);

        // Called only after the three toolbar views above are found, because it uses them.
        setupToolbar();

        step2Layout = view.findViewById(R.id.krok2_rl);

        step2LayoutText = view.findViewById(R.id.krok2_rl_text);
        step2Text = view.findViewById(R.id.krok2_text);

        step3Layout = view.findViewById(R.id.krok3_rl);

        applyTheme();

        amountText = view.findViewById(R.id.smart_wyplata_szczegoly_card1_kwota);

        cardTitleText = view.findViewById(R.id.smart_wyplata_szczegoly_card1_tytul);

        cardPresentationText = view.findViewById(R.id.smart_wyplata_szczegoly_card1_prezentacja);

        phoneLabelText = view.findViewById(R.id.smart_wyplata_szczegoly_card1_telefon_label);
        phoneLabelText.setVisibility(View.GONE);

        phoneText = view.findViewById(R.id.smart_wyplata_szczegoly_card1_telefon);
        phoneText.setVisibility(View.GONE);

        accountNumberText = view.findViewById(R.id.smart_wyplata_szczegoly_card2_rachunek);

        senderText = view.findViewById(R.id.smart_wyplata_szczegoly_card2_nadawca);

        detailsButton = view.findViewById(R.id.smart_wyplata_szczegoly_button);
    }

    private void onBackClicked(View view) {
        activity.onBackPressed();
    }

    private void setupToolbar() {
        toolbarText.setText("Sm@rt wypłata");

        toolbarMenu.setVisibility(View.GONE);

        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());

        // The back icon returns through the activity's back handling.
        toolbarImage.setOnClickListener(SmartWyplataSzczegolyFragment.this::onBackClicked);
    }

    /**
     * Marks step 2 as current with an accent fill, a white label and bold text, and fills step 3
     * with grey. Both backgrounds are cast to GradientDrawable, so both layouts need shape
     * backgrounds.
     */
    private void applyTheme() {
        ((GradientDrawable) step2Layout.getBackground()).setColor(ThemeColors.getInstance().getAccentColor());

        step2LayoutText.setTextColor(Color.parseColor("#ffffff"));

        step2Text.setTypeface(null, Typeface.BOLD);

        ((GradientDrawable) step3Layout.getBackground()).setColor(Color.parseColor("#dbdbdb"));
    }

    // CALLBACKS
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_smart_wyplata_szczegoly, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;

        activity = (SmartWyplataActivity) getActivity();

        initViews(view);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The arguments are read again and the views rebound on every resume. When there are no
        // arguments, nothing is bound and the screen does not back out. An exception while binding
        // is only printed, and the screen stays.
        if (getArguments() != null) {
            try {
                payment = (Payment) getArguments().getParcelable("payment");

                account = (MedicalRecord) getArguments().getParcelable("rachunek");

                if (payment != null && account != null) {
                    try {
                        paymentCopy = payment;

                        bindPayment(payment);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    activity.onBackPressed();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        setDetailsListener();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the activity window to resize for the keyboard and to request it visible.
        // onActivityCreated, which runs later, then hides it for this view's window.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getView is already set here, because the view was created before onActivityCreated runs.
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
