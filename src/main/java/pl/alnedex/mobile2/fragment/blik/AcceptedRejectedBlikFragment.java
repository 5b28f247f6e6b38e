/*
 * Shows the result of a BLIK operation, accepted or rejected, inside either a BlikActivity or a
 * BlikPaymentActivity. onViewCreated records which host it runs in, then initViews resolves the
 * theme, reads two colour attributes, finds the views and styles the toolbar and buttons. Only
 * when arguments are present does it read the result data and call showResult and then
 * setupClickListeners. initViews has to run first, because showResult reads the theme,
 * accentColor5pom and the views it set. With no arguments, or on any exception during setup, it
 * opens MainActivity instead.
 */
package pl.alnedex.mobile2.fragment.blik;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.BlikActivity;
import pl.alnedex.mobile2.activities.BlikPaymentActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.theme.ThemeColors;

public class AcceptedRejectedBlikFragment extends Fragment {

    BlikActivity blikActivity;
    BlikPaymentActivity paymentActivity;
    private Boolean vibrationFeatureSwitchValue = false;
    private boolean accepted = false;
    private CardView toolbarCard;
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    private View rootView;
    private PushMessage operation;
    private String errorDesc;
    private String placeholder1 = "";
    private String placeholder2 = "";
    private String placeholder3 = "";
    private RelativeLayout resultLayout;
    private ImageView resultImage;
    private TextView resultTitle;
    private TextView resultDetails;
    private TextView resultRequest;
    private ConstraintLayout buttonLogout;
    private ConstraintLayout buttonPulpit;
    private TextView buttonLogoutText;
    private TextView buttonPulpitText;
    /**
     * The default "0000" matches none of the codes checked in showResult, so the default colours
     * apply until the bank_knr resource replaces it.
     */
    private String resultCode = "0000";
    /**
     * The LightTheme default is kept if theme resolution fails in initViews; initViews and
     * showResult both compare against LightTheme to choose light or dark fills.
     */
    int theme = R.style.LightTheme;
    private String accentColor2pom = "#414141";
    /**
     * Overwritten in initViews from the text5pom attribute and later passed to Color.parseColor,
     * so the attribute must hold a parseable colour string.
     */
    private String accentColor5pom = "#929090";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_accepted_blik, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        // At most one of blikActivity or paymentActivity is set here; the toolbar setup and the
        // logout listener choose their branch by the same type check.
        if(getActivity() instanceof BlikActivity) {
            blikActivity = (BlikActivity) getActivity();
        }
        else if(getActivity() instanceof BlikPaymentActivity){
            paymentActivity = (BlikPaymentActivity) getActivity();
        }
        else {
            getActivity().finish();
        }
        initViews(view);
        try {
            // A missing "blikAccepted" key reads as false, so a bundle without it shows the
            // rejected layout.
            if (getArguments() != null) {
                // the bank code decides the colours of the result screen
                resultCode = getResources().getString(R.string.bank_knr);
                accepted = getArguments().getBoolean("blikAccepted");
                operation =  getArguments().getParcelable("blikOperacja");
                errorDesc =  getArguments().getString("errorDesc");
                showResult();
                setupClickListeners();
            }
            else{
                if(getActivity() != null)
                    startActivity(new Intent(getActivity(), MainActivity.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
            if(getActivity() != null)
                startActivity(new Intent(getActivity(), MainActivity.class));
        }

    }

    private void setupClickListeners() {
        buttonPulpit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity()!=null) {
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    startActivity(intent);
                }
            }
        });
        buttonLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host type is checked again at click time, and the session reset is delegated
                // to whichever activity was recorded in onViewCreated.
                if(getActivity() instanceof BlikActivity) {
                    blikActivity.resetSession();
                }
                else if(getActivity() instanceof BlikPaymentActivity){
                    paymentActivity.resetSession();
                }
            }
        });
    }

    private void initViews(View rootView) {
        theme = R.style.LightTheme;

        try {
            // If the clock component throws, theme keeps the LightTheme value assigned just above.
            theme = App.component.clock().resolveThemeResId(getActivity());
        } catch (Exception e) {

        }

        // Attributes are read from the resolved theme resource id, not from the activity's current
        // theme, and each TypedArray is recycled right after its single read.
        TypedArray ta2pom = getActivity().getTheme().obtainStyledAttributes(theme,new int[]{R.attr.text2pom});
        accentColor2pom = ta2pom.getString(0);
        ta2pom.recycle();

        TypedArray ta5pom = getActivity().getTheme().obtainStyledAttributes(theme,new int[]{R.attr.text5pom});
        accentColor5pom = ta5pom.getString(0);
        ta5pom.recycle();


        toolbarCard = rootView.findViewById(R.id.blik_wynik_toolbar);
        toolbarImage = rootView.findViewById(R.id.new_toolbar_image);
        toolbarText = rootView.findViewById(R.id.new_toolbar_text);
        toolbarMenu = rootView.findViewById(R.id.new_toolbar_menu);

        // BlikActivity supplies its own toolbar, so the fragment's toolbar card is hidden and the
        // title is set on the host. The payment host shows the card and configures it in
        // setupToolbar.
        if(getActivity() instanceof BlikActivity){
            toolbarCard.setVisibility(View.GONE);
            blikActivity.setToolbarTitle(getString(R.string.potwierdzenie_operacji));
        }
        else if(getActivity() instanceof BlikPaymentActivity){
            toolbarCard.setVisibility(View.VISIBLE);
            setupToolbar();
        }


        resultTitle = rootView.findViewById(R.id.blik_wynik_text1);
        resultDetails = rootView.findViewById(R.id.blik_wynik_text2);
        resultRequest = rootView.findViewById(R.id.blik_wynik_text3);
        resultLayout = rootView.findViewById(R.id.blik_wynik_cl);
        resultImage = rootView.findViewById(R.id.blik_wynik_image);
        buttonPulpit = rootView.findViewById(R.id.pulpit_button);
        buttonPulpitText = rootView.findViewById(R.id.pulpit_button_text);

        buttonLogout = rootView.findViewById(R.id.wyloguj_button);
        // The layout must give this button a GradientDrawable background or the cast fails. The
        // stroke and the fill both use the accent colour, so it renders as a filled button.
        GradientDrawable wylogujShape =  (GradientDrawable) buttonLogout.getBackground();
        wylogujShape.setStroke(3, ThemeColors.getInstance().getAccentColor());
        wylogujShape.setColor(ThemeColors.getInstance().getAccentColor());
        buttonLogoutText = rootView.findViewById(R.id.wyloguj_button_text);

        try {
            // The dashboard button is drawn as an outline: accent stroke and accent text over a
            // light fill in LightTheme and a dark fill otherwise.
            if (theme == R.style.LightTheme) {

                buttonPulpitText.setTextColor(ThemeColors.getInstance().getAccentColor());
                GradientDrawable pulpitShape =  (GradientDrawable) buttonPulpit.getBackground();
                pulpitShape.setStroke(3, ThemeColors.getInstance().getAccentColor());
                pulpitShape.setColor(Color.parseColor("#ffffff"));

            } else {

                buttonPulpitText.setTextColor(ThemeColors.getInstance().getAccentColor());
                GradientDrawable pulpitShape =  (GradientDrawable) buttonPulpit.getBackground();
                pulpitShape.setStroke(3, ThemeColors.getInstance().getAccentColor());
                pulpitShape.setColor(Color.parseColor("#313131"));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupToolbar() {

        toolbarText.setText(getString(R.string.potwierdzenie_operacji));
        toolbarMenu.setVisibility(View.GONE);
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the same level on the active item as showResult does before closing the
                // host activity.
                App.component.app().findActiveItem().setLevel(1);
                getActivity().finish();
            }
        });
    }

    private void showResult() {


        // colorInProgress tints the rejected icon and colorLabel tints the accepted icon. Each
        // also feeds the pale background blend for its case.
        int colorInProgress = Color.parseColor("#E10A0A");
        int colorLabel = ThemeColors.getInstance().getAccentColor();

        // Per-bank overrides of the two colours. For example, with "8762" an accepted result is
        // tinted with accentColor5pom and a rejected one with the accent colour. Any other code
        // keeps the defaults.
        if (resultCode.equalsIgnoreCase("8762")) {
            colorInProgress = ThemeColors.getInstance().getAccentColor();
            colorLabel = Color.parseColor(accentColor5pom);
        } else if (resultCode.equalsIgnoreCase("9511")) {
            colorLabel = Color.parseColor(accentColor5pom);
            colorInProgress = Color.parseColor("#780500");
        } else if (resultCode.equalsIgnoreCase("9206")) {
            colorLabel = Color.parseColor(accentColor5pom);
            colorInProgress = Color.parseColor("#E31F25");
        } else if (resultCode.equalsIgnoreCase("8149")) {
            colorLabel = ThemeColors.getInstance().getAccentColor();
            colorInProgress = Color.parseColor("#F39200");
        }

        int colorFont = Color.parseColor("#F3F5F8");

        // colorFont is the blend target for the panel background: a light colour in LightTheme, a
        // dark one in any other theme.
        if (theme != R.style.LightTheme) {
            colorFont = Color.parseColor("#3c3c3c");
        }
        else{
            colorFont = Color.parseColor("#F3F5F8");
        }
        if(accepted) {
            // A ratio of 0.95 takes 95% of colorFont and 5% of colorLabel per channel. A channel
            // of 0x41 (65) blended with 0xF3 (243) gives 65*0.05+243*0.95 ≈ 234, a faint wash of
            // the label colour.
            int transfaredColor = ColorUtils.blendARGB(colorLabel, colorFont, 0.95f);
            DrawableCompat.setTint(
                    resultImage.getDrawable(), colorLabel
            );
            ((GradientDrawable) resultLayout.getBackground()).setColor(transfaredColor);
            resultTitle.setText(getString(R.string.transakcja_przyjeta));
        }
        else{
            int transfaredInProgressColor = ColorUtils.blendARGB(colorInProgress, colorFont, 0.95f);
            // Only the rejected case swaps in ic_icon_nok before tinting. The accepted case tints
            // whatever icon the layout already shows.
            resultImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_nok, getActivity().getApplicationContext().getTheme()));
            DrawableCompat.setTint(
                    resultImage.getDrawable(), colorInProgress
            );
            ((GradientDrawable) resultLayout.getBackground()).setColor(transfaredInProgressColor);
            resultTitle.setText(getString(R.string.operacja_odrzucona));
        }
        // Joins up to five lines, skipping any that trim to empty, with a newline after each of
        // lines one to four. For example, "A", " ", "B", "", "" gives "A\nB\n". Each getter must
        // return non-null, since trim is called on it.
        if(operation!=null){
            String text = "";
            if (!operation.getLine1().trim().equalsIgnoreCase("")) {
                text = text.concat(operation.getLine1()).concat("\n");
            }
            if (!operation.getLine2().trim().equalsIgnoreCase("")) {
                text = text.concat(operation.getLine2()).concat("\n");
            }
            if (!operation.getLine3().trim().equalsIgnoreCase("")) {
                text = text.concat(operation.getLine3()).concat("\n");
            }
            if (!operation.getLine4().trim().equalsIgnoreCase("")) {
                text = text.concat(operation.getLine4()).concat("\n");
            }
            if (!operation.getLine5().trim().equalsIgnoreCase("")) {
                text = text.concat(operation.getLine5());
            }
            resultDetails.setText(text);
        }
        // A non-blank error description replaces any operation text built above.
        if(errorDesc != null && !errorDesc.trim().equalsIgnoreCase("")){
            resultDetails.setText(errorDesc);
        }

        App.component.app().findActiveItem().setLevel(1);

    }
}
