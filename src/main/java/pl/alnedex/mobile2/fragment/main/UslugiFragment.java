/*
 * Shows a services screen made of cards whose visibility depends on the active client's flags, the
 * junior setting and the insurance settings. onAttach takes the host as a LiveDataSource, and
 * onViewCreated binds views and observes the host's user info. Each non-null update replaces
 * client, reattaches the click handlers and recomputes the cards, so every handler reads the
 * latest client when clicked. The services behind the kantor, wnioski and dokumenty cards open
 * through MainActivity SSO methods when the client is enabled; otherwise a mobile-auth prompt is
 * shown instead. The insurance card opens a consent dialog whose positive button launches the
 * insurance URL in a custom tab.
 */
package pl.alnedex.mobile2.fragment.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.JuniorActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.adapter.LiveDataSource;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.WaitDialog;

public class UslugiFragment extends Fragment {


    private View rootView = null;
    MainActivity mainActivity;
    /**
     * Created in bindViews and dismissed in onPause.
     */
    WaitDialog progressDialog;

    private CardView juniorCard;
    private ImageView juniorImage;
    private TextView juniorText;
    private ImageView juniorArrow;
    private CardView kantorCard;
    private ImageView kantorImage;
    private TextView kantorText;
    private ImageView kantorArrow;
    private CardView wnioskiCard;
    private ImageView wnioskiImage;
    private ImageView wnioskiArrow;
    private CardView dokumentyCard;
    private ImageView dokumentyImage;
    private ImageView dokumentyArrow;
    private CardView generaliCard;
    private ImageView generaliImage;
    private ImageView generaliArrow;

    /**
     * A single slot shared by all card prompts, so no new prompt is built while the stored one is
     * showing.
     */
    private Dialog dialog;
    /**
     * The host activity cast in onAttach. Its user info LiveData drives client updates.
     */
    private LiveDataSource host;
    /**
     * Starts as findActiveItem() in onViewCreated, then is replaced by each non-null value from
     * the observer.
     */
    private Customer client;
    /**
     * Holds "0000" until onViewCreated replaces it with the result of diffDigits on the current
     * order's bank info id.
     */
    private String bankCode = "0000";

    private void refreshCards(){

        // The junior card depends on findActiveItem(), not on the observed client, so it follows
        // the app's active item.
        if (App.component.app().findActiveItem().hasJunior()) {
            // A non-blank junior name is shown trimmed. When it is blank, the label is a fixed
            // text chosen by bankCode: "8784" gives the first text, and any other code gives the
            // second.
            if (!App.component.app().getJuniorName().trim().equalsIgnoreCase("")) {
                juniorText.setText(App.component.app().getJuniorName().trim());
            }
            else {
                if (bankCode.trim().equalsIgnoreCase("8784"))
                    juniorText.setText("Alfa Junior");
                else
                    juniorText.setText("Nasz Bank Junior");
            }
            juniorCard.setVisibility(View.VISIBLE);
        }
        else
            juniorCard.setVisibility(View.GONE);


        if (client.isFlagC() ) {
            // bankCode "9291" gets a fixed label, and every other code gets the kantor string
            // resource.
            if (bankCode.trim().equalsIgnoreCase("9291"))
                kantorText.setText("Kantor Gamma24");
            else
                kantorText.setText(getString(R.string.kantor));

            kantorCard.setVisibility(View.VISIBLE);

        }
        else
            kantorCard.setVisibility(View.GONE);


        if (client.isFlagH()) {
            wnioskiCard.setVisibility(View.VISIBLE);
        }
        else
            wnioskiCard.setVisibility(View.GONE);


        // One dokumenty card serves both flags, and its click handler chooses the service.
        if (client.isFlagL() || client.isFlagN()) {
            dokumentyCard.setVisibility(View.VISIBLE);
        }
        else
            dokumentyCard.setVisibility(View.GONE);

        // Hidden only when both the insurance URL and the consent text are blank. For example, a
        // blank URL with non-empty consent text still shows the card.
        if (App.component.app().getInsuranceUrl().trim().equalsIgnoreCase("") && App.component.app().getInsuranceConsent().trim().equalsIgnoreCase("")) {
            generaliCard.setVisibility(View.GONE);
        }
        else
            generaliCard.setVisibility(View.VISIBLE);

    }


    /**
     * Pins the intent to one fixed browser package before launching. If that app cannot handle it,
     * the exception goes up to the caller.
     */
    public static void launchInChrome(Activity context, CustomTabsIntent customTabsIntent, Uri uri) {
        customTabsIntent.intent.setPackage("com.android.chrome");
        customTabsIntent.launchUrl(context, uri);
    }

    /**
     * Builds a custom tab with the accent colour as toolbar colour and the page title shown, then
     * launches it through launchInChrome. Any failure, including a malformed URL or a missing
     * browser, is only printed.
     */
    private void openUrl(String url) {
        try {
            final Uri uri = Uri.parse(url);
            CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
            int color = ThemeColors.getInstance().getAccentColor();
            CustomTabColorSchemeParams colorSchemeParams = new CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(color)
                    .build();

            intentBuilder.setDefaultColorSchemeParams(colorSchemeParams);
            intentBuilder.setShowTitle(true);

            CustomTabsIntent customTabsIntent = intentBuilder.build();

            customTabsIntent.intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            customTabsIntent.intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            launchInChrome(mainActivity, customTabsIntent, uri);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private ConfirmDialogParams createConfirmDialog(String msg) {
        // Stores the params in authDialog and also returns them. The message is the consent text,
        // and only the positive button acts, by opening the trimmed insurance URL.
        return authDialog = new ConfirmDialogParams(mainActivity, "", msg, "Wyrażam zgodę", getString(R.string.anuluj), ThemeColors.getInstance().getAccentColor(), ThemeColors.getInstance().getAccentColor(), false, new DialogCallbacks() {
            @Override
            public void onPositiveClick() {
                openUrl(App.component.app().getInsuranceUrl().trim());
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
    }


    private ConfirmDialogParams authDialog = null;

    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;

    private void bindViews(View rootView) {

        // Needs mainActivity, which onViewCreated assigns before calling bindViews.
        progressDialog = new WaitDialog(mainActivity, App.component.clock().resolveThemeResId(mainActivity));

        toolbarImage = rootView.findViewById(R.id.new_toolbar_image);
        toolbarText = rootView.findViewById(R.id.new_toolbar_text);
        toolbarMenu = rootView.findViewById(R.id.new_toolbar_menu);
        setupToolbar();

        juniorCard=rootView.findViewById(R.id.uslugi_junior_card);
        juniorImage =rootView.findViewById(R.id.uslugi_junior_image);
        juniorImage.setColorFilter(ThemeColors.getInstance().getAccentColor());
        juniorText =rootView.findViewById(R.id.uslugi_junior_text);
        juniorArrow =rootView.findViewById(R.id.uslugi_junior_arrow);
        kantorCard=rootView.findViewById(R.id.uslugi_kantor_card);
        kantorImage =rootView.findViewById(R.id.uslugi_kantor_image);
        kantorImage.setColorFilter(ThemeColors.getInstance().getAccentColor());
        kantorText =rootView.findViewById(R.id.uslugi_kantor_text);
        kantorArrow =rootView.findViewById(R.id.uslugi_kantor_arrow);
        kantorArrow.setColorFilter(ThemeColors.getInstance().getAccentColor());
        wnioskiCard=rootView.findViewById(R.id.uslugi_wnioski_card);
        wnioskiImage =rootView.findViewById(R.id.uslugi_wnioski_image);
        wnioskiImage.setColorFilter(ThemeColors.getInstance().getAccentColor());
        wnioskiArrow =rootView.findViewById(R.id.uslugi_wnioski_arrow);
        wnioskiArrow.setColorFilter(ThemeColors.getInstance().getAccentColor());
        dokumentyCard=rootView.findViewById(R.id.uslugi_dokumenty_card);
        dokumentyImage =rootView.findViewById(R.id.uslugi_dokumenty_image);
        dokumentyImage.setColorFilter(ThemeColors.getInstance().getAccentColor());
        dokumentyArrow =rootView.findViewById(R.id.uslugi_dokumenty_arrow);
        dokumentyArrow.setColorFilter(ThemeColors.getInstance().getAccentColor());
        generaliCard=rootView.findViewById(R.id.uslugi_generali_card);
        generaliImage =rootView.findViewById(R.id.uslugi_generali_image);
        generaliArrow =rootView.findViewById(R.id.uslugi_generali_arrow);
        // Tinting is applied per view as it is found, so each view listed must exist in
        // fragment_uslugi or the call throws.
        generaliArrow.setColorFilter(ThemeColors.getInstance().getAccentColor());
    }

    private void setupToolbar() {

        toolbarImage.setVisibility(View.GONE);
        toolbarText.setText(getString(R.string.us_ugi));
        toolbarMenu.setVisibility(View.GONE);
    }

    /**
     * Called on every user info update; setOnClickListener replaces earlier handlers, so repeated
     * calls do not stack them.
     */
    private void setupClickListeners(){

        juniorCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mainActivity , JuniorActivity.class);
                startActivity(intent);
            }
        });

        kantorCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Enabled clients go straight to the service. Others get an activation prompt,
                // built only if no stored prompt is currently showing.
                if (client.isEnabled())
                    mainActivity.loadSsoTab();
                else {
                    if (dialog == null || !dialog.isShowing()) {
                        dialog = AppUtils.createAlertDialog(mainActivity.createMobileAuthParams(getString(R.string.mobile_auth_dialog_kantor), getString(R.string.zamknij), getString(R.string.aktywuj)));
                        mainActivity.styleDialog(dialog);
                    }
                }
            }
        });

        wnioskiCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (client.isEnabled())
                    mainActivity.loadEodSso();
                else {
                    if (dialog == null || !dialog.isShowing()) {
                        dialog = AppUtils.createAlertDialog(mainActivity.createMobileAuthParams(getString(R.string.mobile_auth_dialog_eod), getString(R.string.zamknij), getString(R.string.aktywuj)));
                        mainActivity.styleDialog(dialog);
                    }
                }
            }
        });

        dokumentyCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When both flags are set, flag L takes precedence and loads the first service.
                // Flag N is used only without L.
                if (client.isEnabled()) {
                    if (client.isFlagL())
                        mainActivity.loadEDokumentySso();
                    else if (client.isFlagN())
                        mainActivity.loadTnbSso();
                } else {
                    if (dialog == null || !dialog.isShowing()) {
                        dialog = AppUtils.createAlertDialog(mainActivity.createMobileAuthParams(getString(R.string.mobile_auth_dialog_edokumenty), getString(R.string.zamknij), getString(R.string.aktywuj)));
                        mainActivity.styleDialog(dialog);
                    }
                }
            }
        });

        generaliCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Both branches apply the same rule as the other cards: build a new dialog
                    // unless the stored one is showing. Any exception here is swallowed.
                    if (dialog == null) {
                        dialog = AppUtils.createAlertDialog(createConfirmDialog(App.component.app().getInsuranceConsent().trim()));
                        mainActivity.styleDialog(dialog);
                    } else {
                        if (!dialog.isShowing()) {
                            dialog = AppUtils.createAlertDialog(createConfirmDialog(App.component.app().getInsuranceConsent().trim()));
                            mainActivity.styleDialog(dialog);
                        }
                    }
                }
                catch (Exception ignored){}
            }
        });

    }


    @Override
    public void onPause() {
        super.onPause();
        // Dismisses the wait dialog whenever the fragment pauses, so it never stays up over
        // another screen.
        progressDialog.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_uslugi, container, false);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement LiveDataSource, or this cast throws ClassCastException on
        // attach.
        host = (LiveDataSource) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;
        mainActivity = (MainActivity)getActivity();
        bindViews(rootView);

        client=App.component.app().findActiveItem();

        // Tied to the view lifecycle, so updates stop when the view is destroyed. LiveData
        // delivers only once that lifecycle is at least started, which is after bankCode below is
        // assigned.
        host.getUserInfo().observe(getViewLifecycleOwner(), new Observer<Customer>() {
            @Override
            public void onChanged(Customer newClient) {
                // Null values are ignored, and updates are also dropped if the fragment is no
                // longer added, because getString in refreshCards needs an attached fragment.
                if (newClient != null)
                    if (isAdded()) {
                        client = newClient;
                        setupClickListeners();
                        refreshCards();
                    }
            }
        });
        bankCode = App.component.clock().diffDigits(App.component.session().getCurrentOrder().getBankInfo().getId());

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
