/*
 * Runs the first step of the card PIN flow. It reads a card code and an issuing flag from the
 * fragment arguments, builds a themed screen with a three-step status bar and a PIN dialer, and
 * passes the first four characters typed on to the repeat screen. The order of calls matters:
 * onCreateView inflates the layout, onViewCreated stores the root view, and onActivityCreated then
 * reads the arguments, binds the views and attaches the text watcher. An exception during that
 * setup finishes the host card activity.
 */
package pl.alnedex.mobile2.fragment.cards;

import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.CardActivity;
import pl.alnedex.mobile2.model.Order2;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.view.MyNewDialer;
import pl.alnedex.mobile2.view.MyNewFingerprintDialerButton;

/**
 * The API-level annotation lets lint flag any use of this fragment from code that may run below
 * Android 6.0.
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public class CardPodajFragment extends Fragment
{
    /**
     * Set in onActivityCreated. Binding and the watcher both depend on it, and both are set up
     * after that assignment.
     */
    CardActivity activity;
    private View rootView;

    // NAGŁÓWEK STRONY
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;

    // PASEK STATUSU
    private RelativeLayout statusStep1Layout;
    private TextView statusStep1LayoutText;
    private TextView statusStep1Text;
    private RelativeLayout statusStep2Layout;
    private RelativeLayout statusStep3Layout;

    // DIALER
    private MyNewDialer pinDialer;
    private MyNewFingerprintDialerButton fingerprintButton;

    /**
     * Overwritten in bindViews by the theme's text2pom attribute, read as a string.
     */
    private String textColor = "#414141";
    /**
     * Stays the light theme when the manifest theme lookup throws.
     */
    int themeResource = R.style.LightTheme;

    private String defaultPin = "0000";

    private ConfirmDialogParams dialog = null;

    /**
     * Fetched from the activity only to check that a card is selected; a null card finishes the
     * activity.
     */
    private Order2 card = null;
    /**
     * Passed on unchanged under the key cpc; a blank value finishes the activity.
     */
    private String cardCode = "";
    private boolean isIssuing = false;   //czy nadajemy czy zmieniamy pin

    private void setupToolbar()
    {
        // The issuing flag picks the issue-PIN or the change-PIN title; the repeat screen makes
        // the same choice.
        toolbarText.setText(isIssuing ? getString(R.string.nadaj_pin_do_karty) : getString(R.string.zmien_pin_do_karty));
        toolbarMenu.setVisibility(View.GONE);

        // The back icon is tinted with the theme accent colour.
        Drawable drawable =  toolbarImage.getDrawable();
        DrawableCompat.setTint(drawable, ThemeColors.getInstance().getAccentColor());

        toolbarImage.setOnClickListener(v -> onBackClicked(v));
    }

    private void bindViews(View view)
    {
        // Reset before the lookup, so a failed lookup leaves the light theme rather than an
        // earlier value.
        themeResource = R.style.LightTheme;
        try {
            // Reads the theme declared for the host activity; any exception is swallowed and the
            // default stays.
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            themeResource = info.getThemeResource();
        } catch (Exception e) {}

        // Resolves the attribute against the chosen style; the array is recycled right after
        // reading.
        TypedArray typedArray = activity.getTheme().obtainStyledAttributes(themeResource, new int[]{R.attr.text2pom});
        textColor = typedArray.getString(0);
        typedArray.recycle();

        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarText  = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu  = view.findViewById(R.id.new_toolbar_menu);
        // Needs the three toolbar views, so it runs only after their lookups.
        setupToolbar();

        statusStep1Layout = view.findViewById(R.id.cp_status_krok1_rl);
        statusStep1LayoutText = view.findViewById(R.id.cp_status_krok1_rl_text);
        statusStep1Text = view.findViewById(R.id.cp_status_krok1_text);
        statusStep2Layout = view.findViewById(R.id.cp_status_krok2_rl);
        statusStep3Layout = view.findViewById(R.id.cp_status_krok3_rl);
        // Must follow the five status lookups. It casts their backgrounds to GradientDrawable, so
        // a different background type throws and the caller finishes the activity.
        styleStatusBars();

        pinDialer          = view.findViewById(R.id.cp_podaj_dialer);
        fingerprintButton  = pinDialer.getNewFingerprintDialerButton();
        // INVISIBLE hides the fingerprint button but keeps its space in the dialer layout.
        fingerprintButton.setVisibility(View.INVISIBLE);

        pinDialer.setInputHint(getString(R.string.podaj_nowy_pin_karty));
    }

    private void onBackClicked(View v) {
        activity.onBackPressed();
    }

    private void styleStatusBars()
    {
        // Step 1 gets an accent fill, a white label and a bold caption; steps 2 and 3 get a grey
        // fill.
        GradientDrawable step1DrawableLayout = (GradientDrawable) statusStep1Layout.getBackground();
        step1DrawableLayout.setColor(ThemeColors.getInstance().getAccentColor());
        statusStep1LayoutText.setTextColor((themeResource == R.style.LightTheme) ? Color.parseColor("#ffffff") : Color.parseColor("#ffffff"));
        statusStep1Text.setTypeface(null, Typeface.BOLD);

        GradientDrawable step2DrawableLayout = (GradientDrawable) statusStep2Layout.getBackground();
        step2DrawableLayout.setColor(Color.parseColor("#dbdbdb"));

        GradientDrawable step3DrawableLayout = (GradientDrawable) statusStep3Layout.getBackground();
        step3DrawableLayout.setColor(Color.parseColor("#dbdbdb"));
    }

    private void attachPinWatcher()
    {
        pinDialer.getInputEditText().addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s)
            {
                int length = s.length();
                // Only exactly four characters trigger the hand-off; any other length is ignored.
                if (length == 4)
                {
                    try
                    {
                        String pin = s.toString();
                        // The PIN is copied before clearing. Clearing calls this method again with
                        // length 0, which falls through.
                        pinDialer.getInputEditText().setText("");

                        // Carries cpc, p1 and nadaj, the three arguments the repeat screen reads.
                        Bundle bundle = new Bundle();
                        bundle.putString("cpc", cardCode);
                        bundle.putString("p1",  pin);
                        bundle.putBoolean("nadaj", isIssuing);
                        NavController navController = Navigation.findNavController(activity, R.id.my_nav_host_card_fragment);
                        // Navigates only while this fragment is the current destination. A second
                        // four-character event after the first navigate is therefore dropped,
                        // instead of firing an action the new destination does not have.
                        if( navController.getCurrentDestination().getId() == R.id.cardPodajFragment)
                            navController.navigate(R.id.action_cardPodajFragment_to_cardPowtorzFragment, bundle);
                    }
                    catch (Exception ex)
                    {
                        // Errors are only logged; the user stays here with an emptied field.
                        ex.printStackTrace();
                    }
                }
            }// afterTextChanged()
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container; the view is configured later, in onActivityCreated.
        return inflater.inflate(R.layout.fragment_card_podaj, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Kept because binding is deferred to onActivityCreated, which gets no view parameter.
        rootView = view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Assumes a CardActivity host; any other host throws ClassCastException here, outside the
        // try.
        activity = (CardActivity)  getActivity();

        try
        {
            if(getArguments() != null)
            {
                card = activity.getSelectedCard();

                // A missing cpc gives null, and the trim below then throws; the catch finishes the
                // activity.
                cardCode = getArguments().getString("cpc");
                isIssuing = getArguments().getBoolean("nadaj");

                // finish() does not stop this method, so binding below still runs after it.
                if(card == null || cardCode.trim().equalsIgnoreCase(""))
                    activity.finish();
            }
            else
                activity.finish();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            activity.finish();
        }

        try
        {
            // Must run before attachPinWatcher, which reads pinDialer.
            bindViews(rootView);
            attachPinWatcher();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            activity.finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
