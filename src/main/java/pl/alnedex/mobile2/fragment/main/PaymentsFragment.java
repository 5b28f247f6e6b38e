/*
 * Builds the payments screen: transfer tiles, plus cards for defined transfers, pending transfers,
 * top-ups, basket and counterparties. onAttach stores the host as a LiveDataSource. onViewCreated
 * binds every view, then observes the host's user info. Each non-null Customer it receives is
 * stored in userProfile, the click listeners are attached, and refreshVisibility runs.
 * refreshVisibility rebuilds a set of counters from the active item's accounts and app settings,
 * then shows or hides each tile and card. Click handlers start an activity, or show an activation
 * dialog through MainActivity when the profile is not enabled; the single authDialog field keeps
 * these dialogs from stacking.
 */
package pl.alnedex.mobile2.fragment.main;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.BlikPaymentActivity;
import pl.alnedex.mobile2.activities.DoladowanieActivity;
import pl.alnedex.mobile2.activities.KontrahentActivity;
import pl.alnedex.mobile2.activities.KoszykActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.activities.OczekujaceActivity;
import pl.alnedex.mobile2.activities.PrzelewyActivity;
import pl.alnedex.mobile2.activities.SmartWyplataActivity;
import pl.alnedex.mobile2.activities.ZdefiniowaneActivity;
import pl.alnedex.mobile2.adapter.LiveDataSource;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Bank;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.view.WaitDialog;

/**
 * The hosting Context must implement LiveDataSource and the activity must be a MainActivity,
 * because both are cast without a check in onAttach and onViewCreated; any other host throws
 * ClassCastException.
 */
public class PaymentsFragment extends Fragment {
    /**
     * Assigned in onAttach, before onViewCreated reads it to observe user info, so it is always
     * set when the observer is registered.
     */
    private LiveDataSource host;

    // view
    MainActivity mainActivity;
    /**
     * Created in bindViews with a theme resolved from mainActivity, so mainActivity must be
     * assigned first; onPause dismisses it.
     */
    WaitDialog loadingDialog;

    // fragment views
    private View rootView;

    // toolbar
    private ImageView toolbarImage;
    /**
     * Toolbar text is set to the transfers title in setupToolbar, while the image and menu views
     * are hidden there.
     */
    private TextView toolbarText;
    private FrameLayout toolbarMenu;

    // container views
    private ConstraintLayout regularTransferLayout;
    private ImageView regularTransferImage;
    private ConstraintLayout ownTransferLayout;
    private ImageView ownTransferImage;
    private ConstraintLayout taxTransferLayout;
    private ImageView taxTransferImage;
    private ConstraintLayout qrTransferLayout;
    private ImageView qrTransferImage;
    private ConstraintLayout europeTransferLayout;
    private ImageView europeTransferImage;
    private ConstraintLayout smartTransferLayout;
    private ImageView smartTransferImage;
    private ConstraintLayout topUpLayout;
    private ImageView topUpImage;
    private ConstraintLayout splitTransferLayout;
    private ImageView splitTransferImage;
    private ConstraintLayout exchangeLayout;
    private ImageView exchangeImage;
    /**
     * Its text is chosen in refreshVisibility by comparing kantorCode with one fixed code: the
     * fixed code gets a literal label, every other value gets the string resource.
     */
    private TextView exchangeLabel;
    /**
     * Unlike the other tiles it has no icon field tinted here; its visibility comes only from the
     * P2P branch of refreshVisibility.
     */
    private ConstraintLayout p2pLayout;
    private CardView definedCard;
    private ImageView definedArrow;
    private CardView pendingCard;
    private ImageView pendingArrow;
    private CardView topUpCard;
    private ImageView topUpArrow;
    private CardView basketCard;
    private ImageView basketArrow;
    /**
     * Set in bindViews to the basket string for non-verified users and to the in-progress string
     * for verified ones.
     */
    private TextView basketLabel;
    private CardView counterpartyCard;
    private ImageView counterpartyArrow;

    // variables
    private Boolean goToBasket = false;

    // data
    private Customer userProfile;

    // visibility counters
    private int actionableCount = 0;
    /**
     * These counters are fields rather than locals, and refreshVisibility zeroes them on every
     * call, so repeated user-info emissions recount from scratch instead of adding to earlier
     * totals.
     */
    private int splitAccountCount = 0;
    private int accountCount = 0;
    private int plnEurReadyCount = 0;
    private int plnEurCount = 0;
    private int unauthorizedCount = 0;
    private int signableCount = 0;
    /**
     * Becomes true only when a bank entry matching the user's token is enabled and its blik flag
     * is yes or true; if no bank matches it keeps the false set by the reset.
     */
    private boolean p2pEnabled = false;
    private int definedCount = 0;
    private int pendingCount = 0;
    /**
     * Replaced in onViewCreated from the session's bank id; refreshVisibility compares its trimmed
     * value case-insensitively to pick the exchange tile label.
     */
    private String kantorCode = "0000";

    /**
     * Shared by every guarded click handler; a new dialog is built only when none exists or the
     * previous one is no longer showing, so fast repeated taps open at most one dialog.
     */
    private Dialog authDialog;

    /**
     * The layout is inflated without attaching to the container; all lookups and wiring wait for
     * onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_payments_1, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the context does not implement LiveDataSource, so
        // the fragment cannot attach to an unsupported host.
        host = (LiveDataSource) context;
    }

    /**
     * The order matters: rootView and mainActivity are set, views are bound, and only then is user
     * info observed, because the observer's callbacks use the bound fields and mainActivity.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        // Needed before bindViews, which passes mainActivity to the WaitDialog and to theme
        // resolution.
        mainActivity = (MainActivity) getActivity();

        // bind all views
        bindViews(rootView);

        // Any failure reading arguments is printed and swallowed, leaving goToBasket at its
        // default false; a missing key also yields false from getBoolean.
        try {
            if(getArguments() != null) {
                goToBasket = getArguments().getBoolean("goToBasket");
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        // get user data
        userProfile = App.component.app().findActiveItem();
        // Observing with the view lifecycle owner removes the observer when the view is destroyed.
        // LiveData delivers only once that owner is started, so the first callback comes after
        // onViewCreated has finished and kantorCode is already computed.
        host.getUserInfo().observe(getViewLifecycleOwner(), new Observer<Customer>() {
            @Override
            public void onChanged(Customer customer) {
                applyUserProfile(customer);
            }

            public void applyUserProfile(Customer customer) {
                // Null customers are ignored and the previous state is kept. The isAdded check
                // stops getString and getActivity-based work from running on a detached fragment.
                if ((customer != null) && (isAdded())) {
                    userProfile = customer;
                    // Runs on every emission; each setOnClickListener call replaces the listener
                    // already on that view, so repeated emissions do not stack handlers.
                    setupClickListeners();
                    refreshVisibility();
                }
            }
        });

        // Runs after the observer is registered but before its first delivery (see the observe
        // call), so refreshVisibility always compares against this value rather than the default.
        kantorCode = App.component.clock().diffDigits(App.component.session().getSession().getBankInfo().getId());
    }


    /////////////////////////////////////////////////////////////////////////////////////////////
    // class stuff
    /////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on pause keeps the wait dialog from outliving the visible screen when the
        // user navigates away.
        loadingDialog.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////
    // aktualizacja widoku
    ////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////

    private void refreshVisibility() {
        // liczniki od zera przy każdym odświeżeniu
        actionableCount = 0; splitAccountCount = 0; accountCount = 0;
        // Every count is rebuilt below from the active item's accounts. Each tile decision depends
        // only on these fresh values plus app settings.
        plnEurReadyCount = 0; plnEurCount = 0; unauthorizedCount = 0;
        signableCount = 0; definedCount = 0; pendingCount = 0;
        p2pEnabled = false;

        // sprawdzamy wszystkie rachunki klienta
        // przy okazji odczytujemy czy posiadamy co najmniej dwa

        for (MedicalRecord record : App.component.app().findActiveItem().getAccounts()) {
            // Only accounts of type RA (any case) that are not hidden count. Example: three RA
            // accounts, one hidden, one of the other two allowing transfers, gives accountCount 2
            // and actionableCount 1, which shows the own-transfer tile.
            if (record.getType().equalsIgnoreCase("RA") && !record.isHidden()) {
                accountCount++;
                // An account counts as actionable if it allows transfers or allows orders; one
                // such account is enough to show the regular, tax and QR tiles.
                if (record.isTransferAllowed() || record.isOrderEnabled()) {
                    actionableCount++;
                }

                // przy okazji sprawdzenia rachunków zliczamy rachunki do podpisania
                if (record.isSignable()) {
                    signableCount++;
                }

                // przy okazji sprawdzenia rachunków, zliczamy rachunki, na które
                // można doładować ale nie są autoryzowane
                if (!userProfile.isVerified() && !record.isAuthorized() && record.isTransferAllowed()) {
                    // Counted only for non-verified profiles, so for verified users this stays 0;
                    // the top-up branch also hides the tiles for verified users regardless.
                    unauthorizedCount++;
                }

                // Any single account offering defined transfers is enough to make definedCount
                // positive and show the defined card.
                if (record.isDefinedAvailable()) {
                    definedCount++;
                }

                // Same rule as definedCount, but for the pending card.
                if (record.isPendingEnabled()) {
                    pendingCount++;
                }
            }
        }

        // *********************************************
        // sprawdzamy posiadane rachunki na przelewy europejskie
        for (MedicalRecord record : App.component.app().findActiveItem().getAccounts()) {
            // Second pass with the same RA and not-hidden filter, counting only PLN or EUR
            // accounts, compared case-insensitively.
            if (record.getType().equalsIgnoreCase("RA") && !record.isHidden()) {
                if (record.getCurrency().equalsIgnoreCase("PLN") || record.getCurrency().equalsIgnoreCase("EUR")) {
                    plnEurCount++;

                    // przy okazji sprawdzamy czy jest chociaż jeden gotowy
                    if (record.isForeignReady()) {
                        // Only plnEurReadyCount is used for the decision below; an account in
                        // another currency never counts, even if it is foreign ready.
                        plnEurReadyCount++;
                    }
                }
            }
        }

        // *********************************************
        // zliczamy rachunki do przelewu podzielonego
        for (MedicalRecord record : App.component.app().findActiveItem().getAccounts()) {
            // sprawdzamy czy mamy przedstawiony rachunek do splity'a
            if (record.getType().equalsIgnoreCase("RA") && !record.getVatAccountNumber().trim().equalsIgnoreCase("")) {
                // This pass does not check isHidden, so a hidden RA account with a non-blank VAT
                // account number that allows transfers or orders still enables the split tile. A
                // blank or whitespace-only VAT number excludes the account.
                if (record.isTransferAllowed() || record.isOrderEnabled()) {
                    splitAccountCount++;
                }
            }
        }

        // *********************************************
        // sprawdzamy wyznaczony rachunek P2P
        if ((App.component.app().findActiveItem().getP2pFlag().equalsIgnoreCase("true") || App.component.app().findActiveItem().getP2pFlag().equalsIgnoreCase("yes")) &&
                App.component.app().findActiveItem().isP2pActive() &&
                !App.component.app().findActiveItem().getP2pAccount().trim().equalsIgnoreCase("") &&
                !App.component.app().findActiveItem().getP2pAccount().trim().equalsIgnoreCase("0")) {
            // 1. szukamy ustawień banku klienta
            for (Bank bank : App.component.app().getSettings().getBanks()) {
                // Banks are matched by id against the user profile's token, case-insensitively,
                // and the bank must be enabled as yes or true; the first match decides p2pEnabled
                // and the loop breaks.
                if ((bank.getId().equalsIgnoreCase(userProfile.getToken())) &&
                        ((bank.getEnabled().trim().equalsIgnoreCase("yes")) || bank.getEnabled().trim().equalsIgnoreCase("true"))) {
                    // 2. sprawdzamy flagę płatności
                    if ((bank.getBlikActive().trim().equalsIgnoreCase("yes")) || (bank.getBlikActive().trim().equalsIgnoreCase("true"))) {
                        // Example: a matching enabled bank with blik flag "TRUE " becomes true
                        // after trim and case-insensitive compare; "no" or blank leaves p2pEnabled
                        // false.
                        p2pEnabled = true;
                    } else {
                        p2pEnabled = false;
                    }
                    break;
                }
            }

            // 3. sprawdzamy czy rachunek P2P nadaje się do zaakceptowania
            boolean getMkIsReadyForVisibility = false;
            // The designated P2P account must also exist among the accounts, matched by trimmed
            // number case-insensitively, and be signable. Without such an account the tile is
            // hidden even if the bank allows P2P.
            for (MedicalRecord record : App.component.app().findActiveItem().getAccounts()) {
                if (record.getNumber().trim().equalsIgnoreCase(
                        App.component.app().findActiveItem().getP2pAccount().trim())
                        && record.isSignable()) {
                    getMkIsReadyForVisibility = true;
                    break;
                }
            }

            // Both the account check and the bank flag are required; either one failing hides the
            // tile.
            if (getMkIsReadyForVisibility && p2pEnabled) {
                p2pLayout.setVisibility(View.VISIBLE);
            } else {
                p2pLayout.setVisibility(View.GONE);
            }
        } else {
            // 4. ukrywamy p2p
            p2pLayout.setVisibility(View.GONE);
        }

        // *********************************************
        // minimum 1 gotowy PLN/EUR i
        // odpowiednie uprawnienie do przelewów
        if (((plnEurReadyCount >= 1)) &&
                (((App.component.app().isForeignTransferEnabledForPersonal()) && (!App.component.app().findActiveItem().isVerified()))
                        || ((App.component.app().isForeignTransferEnabledForBusiness()) && (App.component.app().findActiveItem().isVerified())))
        ) {
            // Personal permission applies to non-verified profiles and business permission to
            // verified ones. Example: one foreign-ready EUR account, a verified profile, business
            // enabled and personal disabled, shows the tile; the same data with a non-verified
            // profile hides it.
            europeTransferLayout.setVisibility(View.VISIBLE);
        } else {
            europeTransferLayout.setVisibility(View.GONE);
        }

        // *********************************************
        // minimum jeden rachunek do przelewu podzielonego
        if (splitAccountCount > 0) {
            // A positive count from the split pass is enough; no account-count or verification
            // condition applies here.
            splitTransferLayout.setVisibility(View.VISIBLE);
        } else {
            splitTransferLayout.setVisibility(View.GONE);
        }

        // *********************************************
        // minimum 2 rachunki
        // minimum 1 gotowy
        if ((accountCount >= 2) && (actionableCount >= 1)) {
            // Both conditions use the first pass's counts. Two visible RA accounts where only one
            // is actionable still show the tile; a single actionable account does not.
            ownTransferLayout.setVisibility(View.VISIBLE);
        } else {
            ownTransferLayout.setVisibility(View.GONE);
        }

        // *********************************************
        // minimum 1 gotowy
        if (actionableCount >= 1) {
            // The regular, tax and QR tiles share the same rule: visible exactly when at least one
            // visible RA account allows transfers or orders.
            regularTransferLayout.setVisibility(View.VISIBLE);
        } else {
            regularTransferLayout.setVisibility(View.GONE);
        }

        // *********************************************
        // minimum 1 gotowy
        if (actionableCount >= 1) {
            // Same gate as the regular-transfer tile, recomputed on each refresh.
            taxTransferLayout.setVisibility(View.VISIBLE);
        } else {
            taxTransferLayout.setVisibility(View.GONE);
        }

        // *********************************************
        // minimum 1 gotowy
        if (actionableCount >= 1) {
            // Same gate again; qrTransferLayout is looked up inside a try in bindViews.
            qrTransferLayout.setVisibility(View.VISIBLE);
        } else {
            qrTransferLayout.setVisibility(View.GONE);
        }

        // *********************************************
        // minimum 1 gotowy
        // web limit co najmniej 2
        if ((actionableCount >= 1) && (App.component.app().getApiVersion() >= 2) && (App.component.app().getSmartTransferLimit() > 0) && (!App.component.app().findActiveItem().isVerified())) {
            // All four conditions must hold: an actionable account, API version at least 2, a
            // positive limit and a non-verified profile. A limit of 0 or a verified user always
            // hides the tile.
            smartTransferLayout.setVisibility(View.VISIBLE);
        } else {
            smartTransferLayout.setVisibility(View.GONE);
        }

        // *********************************************
        // możliwa obsługa kantorów
        if (App.component.app().findActiveItem().isExchangeEnabled()) {
            // The label is the only part that depends on kantorCode; visibility depends solely on
            // the exchange flag of the active item.
            if(kantorCode.trim().equalsIgnoreCase("9291")) {
                exchangeLabel.setText("Kantor Example24");
            } else {
                exchangeLabel.setText(getString(R.string.kantor));
            }
            // When visible, a tap goes through loadSsoTab on MainActivity, not through an activity
            // start.
            exchangeLayout.setVisibility(View.VISIBLE);
        } else {
            exchangeLayout.setVisibility(View.GONE);
        }

        // *************************************
        // przelewy oczekujące
        if (!App.component.app().findActiveItem().isVerified()) {
            // Shown only for non-verified users with at least one pending-enabled account;
            // verified users always get GONE.
            if (pendingCount > 0) {
                pendingCard.setVisibility(View.VISIBLE);
            } else {
                // setVisibleOrGone is called with false, and GONE is then set directly, so the
                // card ends up GONE whatever that helper does.
                App.component.clock().setVisibleOrGone(false, pendingCard);
                pendingCard.setVisibility(View.GONE);
            }
        } else {
            pendingCard.setVisibility(View.GONE);
        }

        // *************************************
        // zdefiniowane przelewy
        if (!App.component.app().findActiveItem().isVerified()) {
            // Same structure as the pending card, driven by definedCount.
            if (definedCount > 0) {
                definedCard.setVisibility(View.VISIBLE);
            } else {
                App.component.clock().setVisibleOrGone(false, definedCard);
                definedCard.setVisibility(View.GONE);
            }
        } else {
            definedCard.setVisibility(View.GONE);
        }

        // *************************************
        // doładowanie
        // web limity
        // rachunki niezautoryzowane
        if (!App.component.app().findActiveItem().isVerified()) {
            // Requires API version at least 3, phone transfers enabled and at least one
            // unauthorized transfer-capable account. Tile and card are always shown or hidden
            // together.
            if ((App.component.app().getApiVersion() >= 3)
                    && (App.component.app().isPhoneTransferEnabled()) && (unauthorizedCount > 0)) {
                topUpLayout.setVisibility(View.VISIBLE);
                topUpCard.setVisibility(View.VISIBLE);
            } else {
                App.component.clock().setVisibleOrGone(false, topUpLayout);
                App.component.clock().setVisibleOrGone(false, topUpCard);

                topUpLayout.setVisibility(View.GONE);
                topUpCard.setVisibility(View.GONE);
            }
        } else {
            // Verified profiles never see either top-up entry.
            topUpLayout.setVisibility(View.GONE);
            topUpCard.setVisibility(View.GONE);
        }

        // *********************************************
        // kontrahenci
        if (App.component.app().getApiVersion() >= 16) {
            // This overrides the verification-based visibility set in bindViews, so after the
            // first user-info emission only the API version (at least 16) decides.
            counterpartyCard.setVisibility(View.VISIBLE);
        } else {
            counterpartyCard.setVisibility(View.GONE);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // init
    /////////////////////////////////////////////////////////////////////////////////////////////

    private void bindViews(View view) {
        // Uses mainActivity, assigned before bindViews runs, for both the dialog's context and its
        // theme.
        loadingDialog = new WaitDialog(mainActivity, App.component.clock().resolveThemeResId(mainActivity));

        // toolbar
        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarText = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
        // Called after the three toolbar fields are bound, since it dereferences them.
        setupToolbar();

        // widoki przelewów
        regularTransferLayout = view.findViewById(R.id.przelew_zwykly);
        regularTransferImage = view.findViewById(R.id.przelew_zwykly_image);
        // Each icon is tinted with the accent colour from ThemeColors so the tiles follow the
        // active theme.
        regularTransferImage.setColorFilter(ThemeColors.getInstance().getAccentColor());

        ownTransferLayout = view.findViewById(R.id.przelew_wlasny);
        ownTransferImage = view.findViewById(R.id.przelew_wlasny_image);
        ownTransferImage.setColorFilter(ThemeColors.getInstance().getAccentColor());

        taxTransferLayout = view.findViewById(R.id.przelew_podatkowy);
        taxTransferImage = view.findViewById(R.id.przelew_podatkowy_image);
        taxTransferImage.setColorFilter(ThemeColors.getInstance().getAccentColor());

        // Any exception from this lookup or tint is swallowed. If the image is absent, the
        // NullPointerException from setColorFilter is caught after qrTransferLayout has already
        // been assigned.
        try {
            qrTransferLayout = view.findViewById(R.id.przelew_qr);
            qrTransferImage = view.findViewById(R.id.przelew_qr_image);
            qrTransferImage.setColorFilter(ThemeColors.getInstance().getAccentColor());
        } catch (Exception ex) {}

        europeTransferLayout = view.findViewById(R.id.przelew_europejski);
        europeTransferImage = view.findViewById(R.id.przelew_europejski_image);
        europeTransferImage.setColorFilter(ThemeColors.getInstance().getAccentColor());

        smartTransferLayout = view.findViewById(R.id.przelew_smart);
        smartTransferImage = view.findViewById(R.id.przelew_smart_image);
        smartTransferImage.setColorFilter(ThemeColors.getInstance().getAccentColor());

        topUpLayout = view.findViewById(R.id.przelew_doladowanie);
        topUpImage = view.findViewById(R.id.przelew_doladowanie_image);
        topUpImage.setColorFilter(ThemeColors.getInstance().getAccentColor());

        splitTransferLayout = view.findViewById(R.id.przelew_split);
        splitTransferImage = view.findViewById(R.id.przelew_sp_image);
        splitTransferImage.setColorFilter(ThemeColors.getInstance().getAccentColor());

        exchangeLayout = view.findViewById(R.id.przelew_kantor);
        exchangeImage = view.findViewById(R.id.przelew_kantor_image);
        exchangeImage.setColorFilter(ThemeColors.getInstance().getAccentColor());
        // Looked up here and relabelled on every refresh.
        exchangeLabel = view.findViewById(R.id.przelew_kantor_label);

        // Bound without an icon tint; setupClickListeners later attaches its handler.
        p2pLayout = view.findViewById(R.id.przelew_p2p);

        definedCard = view.findViewById(R.id.zdefiniowane_card);
        definedArrow = view.findViewById(R.id.zdefiniowane_arrow);
        definedArrow.setColorFilter(ThemeColors.getInstance().getAccentColor());

        pendingCard = view.findViewById(R.id.oczekujace_card);
        pendingArrow = view.findViewById(R.id.oczekujace_arrow);
        pendingArrow.setColorFilter(ThemeColors.getInstance().getAccentColor());

        topUpCard = view.findViewById(R.id.doladuj_card);
        topUpArrow = view.findViewById(R.id.doladuj_arrow);
        topUpArrow.setColorFilter(ThemeColors.getInstance().getAccentColor());

        basketCard = view.findViewById(R.id.koszyk_card);
        basketArrow = view.findViewById(R.id.koszyk_arrow);
        basketArrow.setColorFilter(ThemeColors.getInstance().getAccentColor());
        basketLabel = view.findViewById(R.id.koszyk_label);

        // Chosen once at bind time from the active item; refreshVisibility does not change this
        // label.
        if(!App.component.app().findActiveItem().isVerified()) {
            basketLabel.setText(getString(R.string.koszyk));
        } else {
            basketLabel.setText(getString(R.string.w_realizacji));
        }

        counterpartyCard = view.findViewById(R.id.kontrahent_card);
        counterpartyArrow = view.findViewById(R.id.kontrahent_arrow);
        counterpartyArrow.setColorFilter(ThemeColors.getInstance().getAccentColor());

        // Initial visibility only; refreshVisibility replaces it based on the API version.
        if(!App.component.app().findActiveItem().isVerified()) {
            counterpartyCard.setVisibility(View.VISIBLE);
        } else {
            counterpartyCard.setVisibility(View.GONE);
        }
    }

    /**
     * Reuses the shared toolbar layout with a text title only.
     */
    private void setupToolbar() {
        toolbarImage.setVisibility(View.GONE);
        toolbarText.setText(getString(R.string.przelewy));
        toolbarMenu.setVisibility(View.GONE);
    }

    /**
     * Handlers read userProfile when tapped, not when attached, so they always see the latest
     * profile stored by the observer.
     */
    private void setupClickListeners() {
        // transfer typu standard
        regularTransferLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // sprawdzamy aktywację
                if (userProfile.isEnabled()) {
                    Intent intent = new Intent(getActivity(), PrzelewyActivity.class);
                    // Five tiles open PrzelewyActivity, differing only in the rodzajPrzelewu
                    // value: zwykly, zagraniczny, qr, wlasny, podzielony or podatkowy. Each also
                    // sends typPrzelewu "nowy".
                    intent.putExtra("rodzajPrzelewu", "zwykly");
                    intent.putExtra("typPrzelewu", "nowy");
                    startActivity(intent);
                } else {
                    // nie jest aktywowany
                    if ((authDialog == null) || ((authDialog != null) && (!authDialog.isShowing()))) {
                        // MainActivity builds the dialog parameters from the message plus close
                        // and activate labels; each handler passes its own message resource.
                        authDialog = AppUtils.createAlertDialog(mainActivity.createMobileAuthParams(
                                getString(R.string.mobile_auth_dialog_przelew),
                                getString(R.string.zamknij),
                                getString(R.string.aktywuj)
                        ));
                        // Styling is applied after creation by MainActivity, so every guarded
                        // handler's dialog looks the same.
                        mainActivity.styleDialog(authDialog);
                    }
                }
            }
        });

        // transfer typu zagraniczny
        europeTransferLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // sprawdzamy aktywację
                if (userProfile.isEnabled()) {
                    Intent intent = new Intent(getActivity(), PrzelewyActivity.class);
                    intent.putExtra("rodzajPrzelewu", "zagraniczny");
                    intent.putExtra("typPrzelewu", "nowy");
                    startActivity(intent);
                } else {
                    // nie jest aktywowany
                    if ((authDialog == null) || ((authDialog != null) && (!authDialog.isShowing()))) {
                        authDialog = AppUtils.createAlertDialog(mainActivity.createMobileAuthParams(
                                getString(R.string.mobile_auth_dialog_przelew),
                                getString(R.string.zamknij),
                                getString(R.string.aktywuj)
                        ));
                        mainActivity.styleDialog(authDialog);
                    }
                }
            }
        });

        // transfer typu QR
        qrTransferLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // sprawdzamy aktywację
                if (userProfile.isEnabled()) {
                    Intent intent = new Intent(getActivity(), PrzelewyActivity.class);
                    intent.putExtra("rodzajPrzelewu", "qr");
                    intent.putExtra("typPrzelewu", "nowy");
                    startActivity(intent);
                } else {
                    // nie jest aktywowany
                    if ((authDialog == null) || ((authDialog != null) && (!authDialog.isShowing()))) {
                        authDialog = AppUtils.createAlertDialog(mainActivity.createMobileAuthParams(
                                getString(R.string.mobile_auth_dialog_przelew),
                                getString(R.string.zamknij),
                                getString(R.string.aktywuj)
                        ));
                        mainActivity.styleDialog(authDialog);
                    }
                }
            }
        });

        // transfer typu pomiędzy własnymi
        ownTransferLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // sprawdzamy aktywację
                if (userProfile.isEnabled()) {
                    Intent intent = new Intent(getActivity(), PrzelewyActivity.class);
                    intent.putExtra("rodzajPrzelewu", "wlasny");
                    intent.putExtra("typPrzelewu", "nowy");
                    startActivity(intent);
                } else {
                    // nie jest aktywowany
                    if ((authDialog == null) || ((authDialog != null) && (!authDialog.isShowing()))) {
                        authDialog = AppUtils.createAlertDialog(mainActivity.createMobileAuthParams(
                                getString(R.string.mobile_auth_dialog_przelew),
                                getString(R.string.zamknij),
                                getString(R.string.aktywuj)
                        ));
                        mainActivity.styleDialog(authDialog);
                    }
                }
            }
        });

        // transfer typu P2P
        p2pLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // sprawdzamy aktywację
                if (userProfile.isEnabled()) {
                    // P2P opens BlikPaymentActivity with a title extra instead of
                    // PrzelewyActivity, and its dialog uses the P2P message.
                    Intent intent = new Intent(getActivity(), BlikPaymentActivity.class);
                    intent.putExtra("title", getString(R.string.przelew_na_telefon));
                    startActivity(intent);
                } else {
                    // nie jest aktywowany
                    if ((authDialog == null) || ((authDialog != null) && (!authDialog.isShowing()))) {
                        authDialog = AppUtils.createAlertDialog(mainActivity.createMobileAuthParams(
                                getString(R.string.mobile_auth_dialog_p2p),
                                getString(R.string.zamknij),
                                getString(R.string.aktywuj)
                        ));
                        mainActivity.styleDialog(authDialog);
                    }
                }
            }
        });

        // transfer typu kantor
        exchangeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // sprawdzamy aktywację
                if (userProfile.isEnabled()) {
                    // For enabled profiles the exchange tile switches MainActivity to its SSO tab
                    // instead of starting an activity.
                    mainActivity.loadSsoTab();
                } else {
                    // nie jest aktywowany
                    if ((authDialog == null) || ((authDialog != null) && (!authDialog.isShowing()))) {
                        authDialog = AppUtils.createAlertDialog(mainActivity.createMobileAuthParams(
                                getString(R.string.mobile_auth_dialog_kantor),
                                getString(R.string.zamknij),
                                getString(R.string.aktywuj)
                        ));
                        mainActivity.styleDialog(authDialog);
                    }
                }
            }
        });

        // transfer typu smart
        smartTransferLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // No isEnabled check here: the smart tile opens its activity for any profile.
                Intent intent = new Intent(mainActivity, SmartWyplataActivity.class);
                startActivity(intent);
            }
        });

        // transfer typu podzielony
        splitTransferLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // sprawdzamy aktywację
                if (userProfile.isEnabled()) {
                    Intent intent = new Intent(getActivity(), PrzelewyActivity.class);
                    intent.putExtra("rodzajPrzelewu", "podzielony");
                    intent.putExtra("typPrzelewu", "nowy");
                    startActivity(intent);
                } else {
                    // nie jest aktywowany
                    if ((authDialog == null) || ((authDialog != null) && (!authDialog.isShowing()))) {
                        authDialog = AppUtils.createAlertDialog(mainActivity.createMobileAuthParams(
                                getString(R.string.mobile_auth_dialog_przelew),
                                getString(R.string.zamknij),
                                getString(R.string.aktywuj)
                        ));
                        mainActivity.styleDialog(authDialog);
                    }
                }
            }
        });

        // transfer typu podatkowy
        taxTransferLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // sprawdzamy aktywację
                if (userProfile.isEnabled()) {
                    Intent intent = new Intent(getActivity(), PrzelewyActivity.class);
                    intent.putExtra("rodzajPrzelewu", "podatkowy");
                    intent.putExtra("typPrzelewu", "nowy");
                    startActivity(intent);
                } else {
                    // nie jest aktywowany
                    if ((authDialog == null) || ((authDialog != null) && (!authDialog.isShowing()))) {
                        authDialog = AppUtils.createAlertDialog(mainActivity.createMobileAuthParams(
                                getString(R.string.mobile_auth_dialog_przelew),
                                getString(R.string.zamknij),
                                getString(R.string.aktywuj)
                        ));
                        mainActivity.styleDialog(authDialog);
                    }
                }
            }
        });

        // zdefiniowane przelewy
        definedCard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(mainActivity, ZdefiniowaneActivity.class);
                // Defined and pending cards pass "lista" under "gdzie" and, like smart, basket and
                // counterparties, skip the activation check.
                intent.putExtra("gdzie", "lista");
                startActivity(intent);
            }
        });

        // przelewy oczekujące
        pendingCard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(mainActivity, OczekujaceActivity.class);
                intent.putExtra("gdzie", "lista");
                startActivity(intent);
            }
        });

        // koszyk
        basketCard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The basket opens KoszykActivity with no extras, whatever the basket label says.
                Intent intent = new Intent(mainActivity, KoszykActivity.class);
                startActivity(intent);
            }
        });

        // kontrahenci
        counterpartyCard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Opens KontrahentActivity directly with no extras and no activation check.
                Intent intent = new Intent(mainActivity, KontrahentActivity.class);
                startActivity(intent);
            }
        });

        // doładowania - kafelek
        topUpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sprawdzamy aktywację
                if (userProfile.isEnabled()) {
                    Intent intent = new Intent(mainActivity, DoladowanieActivity.class);
                    // The top-up tile and top-up card open the same activity and differ only in
                    // the "gdzie" extra: "main" here, "lista" on the card.
                    intent.putExtra("gdzie", "main");
                    startActivity(intent);
                } else {
                    // nie jest aktywowany
                    if ((authDialog == null) || ((authDialog != null) && (!authDialog.isShowing()))) {
                        authDialog = AppUtils.createAlertDialog(mainActivity.createMobileAuthParams(
                                getString(R.string.mobile_auth_dialog_doladowanie),
                                getString(R.string.zamknij),
                                getString(R.string.aktywuj)
                        ));
                        mainActivity.styleDialog(authDialog);
                    }
                }
            }
        });

        // doładowania - karta
        topUpCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sprawdzamy aktywację
                if (userProfile.isEnabled()) {
                    Intent intent = new Intent(mainActivity, DoladowanieActivity.class);
                    // Same activation guard and dialog message as the top-up tile; only the extra
                    // value differs.
                    intent.putExtra("gdzie", "lista");
                    startActivity(intent);
                } else {
                    // nie jest aktywowany
                    if ((authDialog == null) || ((authDialog != null) && (!authDialog.isShowing()))) {
                        authDialog = AppUtils.createAlertDialog(mainActivity.createMobileAuthParams(
                                getString(R.string.mobile_auth_dialog_doladowanie),
                                getString(R.string.zamknij),
                                getString(R.string.aktywuj)
                        ));
                        mainActivity.styleDialog(authDialog);
                    }
                }
            }
        });
    }
}
