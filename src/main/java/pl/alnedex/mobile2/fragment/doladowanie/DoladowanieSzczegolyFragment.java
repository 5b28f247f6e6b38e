/*
 * Shows the summary step of a phone top-up and hands it on to confirmation. Views are bound and
 * styled in onViewCreated, while onResume reads the payment and account parcelables from the
 * arguments, fills the summary cards and binds the next button; if either parcelable is missing
 * the screen goes back. The next button passes the same two objects under the same keys to the
 * confirmation fragment through the NavController resolved in initViews. textColor, read from the
 * theme, colours the amount.
 */
package pl.alnedex.mobile2.fragment.doladowanie;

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
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.DoladowanieActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Payment;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.view.MyAmountTextView;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.WaitDialog;

public class DoladowanieSzczegolyFragment extends Fragment {
    private View rootView;
    private MedicalRecord account;
    private Payment topUp;
    DoladowanieActivity activity;
    private Payment lastTopUp;
    private InputMethodManager inputMethodManager;
    WaitDialog loadingDialog;

    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;

    private RelativeLayout step2Layout;
    private TextView step2LayoutText;
    private TextView step2Text;
    private RelativeLayout step3Layout;

    private MyAmountTextView amountView;
    private TextView operatorText;
    private TextView numberText;
    private TextView accountText;
    private TextView senderText;

    private MyNewButton nextButton;
    private String pendingText = "";
    /**
     * Default colour; initViews replaces it with the theme's text2pom attribute before showPayment
     * uses it.
     */
    private String textColor = "#414141";
    int theme = R.style.LightTheme;

    private Dialog dialog = null;
    private ConfirmDialogParams dialogCache = null;

    NavController navController;

    public DoladowanieSzczegolyFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_doladowanie_szczegoly, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        activity = (DoladowanieActivity) getActivity();

        initViews(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Arguments are read on every resume, so returning to this screen redraws the summary from
        // them.
        if (getArguments() != null) {
            try {
                topUp = getArguments().getParcelable("doladowanie");
                account = getArguments().getParcelable("rachunek");

                // Both objects are needed, since showPayment reads the payment fields and the
                // account owner lines.
                if ((topUp != null) && (account != null)) {
                    try {
                        lastTopUp = topUp;
                        showPayment(topUp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    activity.onBackPressed();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Bound on each resume; setOnClickListener replaces the previous listener, so repeated
        // resumes do not stack clicks.
        bindNextButton();
    }

    private void goToConfirm(View view) {
        Bundle bundle = new Bundle();
        // These keys match the ones the confirmation fragment reads from its arguments.
        bundle.putParcelable("doladowanie", topUp);
        bundle.putParcelable("rachunek", account);
        // navController is set in initViews, which runs in onViewCreated before any click can
        // arrive.
        navController.navigate(R.id.action_doladowanieSzczegolyFragment_to_doladowaniePotwierdzFragment, bundle);
    }

    private void goBack(View view) {
        activity.onBackPressed();
    }

    private void bindNextButton() {
        nextButton.setOnClickListener(this::goToConfirm);
    }

    private void showPayment(Payment pay) {
        // The amount is written through a helper that finds the view by id in the activity's decor
        // view, with the fixed currency "PLN" and the theme colour from initViews.
        App.component.clock().setAmountText(pay.getAmount(), "PLN", textColor, false,
                activity.getWindow().getDecorView(), R.id.doladowanie_szczegoly_card1_kwota);

        operatorText.setText(pay.getOperator());

        // Reads the phone number from the topUp field, which is the same object as pay in the only
        // call, from onResume.
        numberText.setText("+48 " + topUp.getPhoneNumber());

        accountText.setText(pay.getAccountName() + System.getProperty("line.separator") + pay.getAccountNumber());

        // Builds the sender block from the trimmed owner name and address lines, skipping blank
        // ones; for example name "X", blank address1 and address2 "A" give "X", a line separator,
        // then "A".
        String senderText2 = "";
        if (!account.getOwnerName().trim().equalsIgnoreCase("")) {
            senderText2 = senderText2 + account.getOwnerName().trim();
        }
        if (!account.getOwnerAddress1().trim().equalsIgnoreCase("")) {
            senderText2 = senderText2 + System.getProperty("line.separator") + account.getOwnerAddress1().trim();
        }
        if (!account.getOwnerAddress2().trim().equalsIgnoreCase("")) {
            senderText2 = senderText2 + System.getProperty("line.separator") + account.getOwnerAddress2().trim();
        }
        if (!account.getOwnerAddress3().trim().equalsIgnoreCase("")) {
            senderText2 = senderText2 + System.getProperty("line.separator") + account.getOwnerAddress3().trim();
        }
        senderText.setText(senderText2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getWindow().setSoftInputMode(20);
    }

    @Override
    public void onActivityCreated(Bundle arg) {
        super.onActivityCreated(arg);

        // Runs after onViewCreated, so getView() is non-null here and its window token can be used
        // to hide the keyboard.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void initViews(View view) {
        // Resolved from the activity's nav host, so activity must already be set, as onViewCreated
        // does before calling this.
        navController = Navigation.findNavController(activity, R.id.doladowanie_nav_host_fragment);

        loadingDialog = new WaitDialog(activity, App.component.clock().resolveThemeResId(activity));

        theme = R.style.LightTheme;
        try {
            // Falls back to LightTheme when theme resolution throws.
            theme = App.component.clock().resolveThemeResId(activity);
        } catch (Exception e) {
        }

        TypedArray a;
        // Reads the text2pom attribute of the resolved theme as a string; the TypedArray is
        // recycled right after, as the platform requires.
        a = activity.getTheme().obtainStyledAttributes(theme, new int[] {R.attr.text2pom});
        textColor = a.getString(0);
        a.recycle();

        toolbarImage = (ImageView) view.findViewById(R.id.new_toolbar_image);
        toolbarText = (TextView) view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = (FrameLayout) view.findViewById(R.id.new_toolbar_menu);
        // The toolbar is configured right after its views are found, since setupToolbar uses these
        // three fields.
        setupToolbar();

        step2Layout = (RelativeLayout) view.findViewById(R.id.krok2_rl);
        step2LayoutText = (TextView) view.findViewById(R.id.krok2_rl_text);
        step2Text = (TextView) view.findViewById(R.id.krok2_text);
        step3Layout = (RelativeLayout) view.findViewById(R.id.krok3_rl);

        applyStyle();

        amountView = (MyAmountTextView) view.findViewById(R.id.doladowanie_szczegoly_card1_kwota);
        operatorText = (TextView) view.findViewById(R.id.doladowanie_szczegoly_card1_operator);
        numberText = (TextView) view.findViewById(R.id.doladowanie_szczegoly_card1_numerator);

        accountText = (TextView) view.findViewById(R.id.doladowanie_szczegoly_card2_rachunek);
        senderText = (TextView) view.findViewById(R.id.doladowanie_szczegoly_card2_nadawca);

        nextButton = (MyNewButton) view.findViewById(R.id.doladowanie_szczegoly_button);
    }

    private void setupToolbar() {
        toolbarText.setText(getString(R.string.doladowanie_telefonu));
        toolbarMenu.setVisibility(View.GONE);
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        // The back arrow is tinted with the accent colour and routed to the activity's back press.
        toolbarImage.setOnClickListener(this::goBack);
    }

    // Step 2 is highlighted as the current one, step 3 is greyed out
    private void applyStyle() {
        // Both step backgrounds must be GradientDrawable shapes for these casts to succeed.
        GradientDrawable drawable = (GradientDrawable) step2Layout.getBackground();
        drawable.setColor(ThemeColors.getInstance().getAccentColor());
        if (theme == R.style.LightTheme) {
            step2LayoutText.setTextColor(Color.parseColor("#ffffff"));
        } else {
            step2LayoutText.setTextColor(Color.parseColor("#ffffff"));
        }
        step2Text.setTypeface(null, Typeface.BOLD);

        drawable = (GradientDrawable) step3Layout.getBackground();
        drawable.setColor(Color.parseColor("#dbdbdb"));
    }
}
