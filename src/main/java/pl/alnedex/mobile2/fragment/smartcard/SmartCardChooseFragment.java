package pl.alnedex.mobile2.fragment.smartcard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.SmartCardActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.theme.ThemeColors;

/**
 * The SmartCardChooseFragment lets the user choose a smart card payment option.
 * It presents four options:
 * 1. Smart card payment
 * 2. Fast payment
 * 3. Payment to own account
 * 4. Payment to another account
 */
public class SmartCardChooseFragment extends Fragment {

    /** Reference to the parent SmartCardActivity */
    SmartCardActivity activity;

    /** CardView for the smart card payment option */
    private CardView smartCardButton;
    
    /** CardView for the fast payment option */
    private CardView fastButton;
    
    /** CardView for the own account payment option */
    private CardView ownCardButton;
    
    /** CardView for the other account payment option */
    private CardView otherCardButton;
    
    /** ImageView for the smart card button icon */
    private ImageView smartCardButtonImage;
    
    /** ImageView for the fast button icon */
    private ImageView fastButtonImage;
    
    /** ImageView for the own account button icon */
    private ImageView ownCardButtonImage;
    
    /** ImageView for the other account button icon */
    private ImageView otherCardButtonImage;
    
    /** Root view of the fragment */
    private View rootView;

    /**
     * Called when the fragment's view has been created.
     * 
     * @param view The root view of the fragment
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        initViews(view);

        // This cast throws ClassCastException unless the object is a SmartCardActivity. The click
        // handlers below use the field, so it must be set before any click can arrive.
        activity = (SmartCardActivity) getActivity();
        activity.updateToolbarText(getString(R.string.smart_karta));
    }

    /**
     * Creates and returns the view hierarchy associated with the fragment.
     * 
     * @param inflater The LayoutInflater object that can be used to inflate views in the fragment
     * @param container The parent view that the fragment's UI should be attached to
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state
     * @return The View associated with the fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_smart_card_choose2, container, false);
    }

    /**
     * Initializes all the views in the fragment and sets up their initial state.
     * 
     * @param view The root view of the fragment
     */
    private void initViews(View view) {
        smartCardButton = view.findViewById(R.id.smart_card_button);
        fastButton = view.findViewById(R.id.smart_card_szybka_button);
        ownCardButton = view.findViewById(R.id.smart_card_moj_button);
        otherCardButton = view.findViewById(R.id.smart_card_inny_button);

        smartCardButtonImage = view.findViewById(R.id.smart_card_button_image);
        // All four icons are tinted with the theme accent colour so they follow the active theme
        // rather than the drawable's own colour.
        smartCardButtonImage.setColorFilter(ThemeColors.getInstance().getAccentColor());

        fastButtonImage = view.findViewById(R.id.smart_card_szybka_button_image);
        fastButtonImage.setColorFilter(ThemeColors.getInstance().getAccentColor());

        ownCardButtonImage = view.findViewById(R.id.smart_card_moj_button_image);
        ownCardButtonImage.setColorFilter(ThemeColors.getInstance().getAccentColor());

        otherCardButtonImage = view.findViewById(R.id.smart_card_inny_button_image);
        otherCardButtonImage.setColorFilter(ThemeColors.getInstance().getAccentColor());

        // Below version 8 the own-account and other-account options are always hidden. The fast
        // button is not touched in that branch, so it keeps the visibility set in the layout.
        if (App.component.app().getApiVersion() >= 8) {
            fastButton.setVisibility(View.VISIBLE);

            if (App.component.app().isOwnAccountPaymentEnabled()) {
                ownCardButton.setVisibility(View.VISIBLE);
            } else {
                ownCardButton.setVisibility(View.GONE);
            }

            // The other-account option needs both flags. With own-account payment disabled it
            // stays hidden even if other-account payment is enabled.
            if (App.component.app().isOwnAccountPaymentEnabled() && App.component.app()
                    .isOtherAccountPaymentEnabled()) {
                otherCardButton.setVisibility(View.VISIBLE);
            } else {
                otherCardButton.setVisibility(View.GONE);
            }

        } else {
            ownCardButton.setVisibility(View.GONE);
            otherCardButton.setVisibility(View.GONE);
        }

        // Listeners are bound only after the views are found. The conditions here repeat the
        // visibility flags but not the version check. Below version 8 the buttons are GONE, so
        // they get no clicks anyway.
        bindClickListeners();
    }

    /**
     * Binds click listeners to all payment option buttons.
     */
    private void bindClickListeners() {
        smartCardButton.setOnClickListener(this::onSmartCardClicked);

        fastButton.setOnClickListener(this::onFastClicked);

        if (App.component.app().isOwnAccountPaymentEnabled()) {
            ownCardButton.setOnClickListener(this::onOwnAccountClicked);
        } else {
            // A null listener means a disabled option never navigates, even if its view ends up
            // visible.
            ownCardButton.setOnClickListener(null);
        }

        if (App.component.app().isOwnAccountPaymentEnabled()
                && App.component.app().isOtherAccountPaymentEnabled()) {
            otherCardButton.setOnClickListener(this::onPayAccountClicked);
        } else {
            otherCardButton.setOnClickListener(null);
        }
    }

    /**
     * Handles the click event for the smart card payment option.
     * Navigates to the smart card scan fragment to scan a smart card.
     * 
     * @param view The view that was clicked
     */
    private void onSmartCardClicked(View view){
        Bundle bundle = new Bundle();
        // The smart card and own-account options open the same scan screen. Only this pair of
        // flags tells them apart: here it is true/false, and for own account it is false/true.
        bundle.putBoolean("smartKarta", true);
        bundle.putBoolean("wplataNaWlasny", false);
        Navigation.findNavController(getActivity(), R.id.my_nav_host_smartcard_fragment).navigate(R.id.action_smartCardChooseFragment_to_smartCardScanFragment, bundle);
    }

    /**
     * Handles the click event for the fast payment option.
     * Navigates to the smart card fast fragment for quick payments.
     * 
     * @param view The view that was clicked
     */
    private void onFastClicked(View view){
        Navigation.findNavController(getActivity(), R.id.my_nav_host_smartcard_fragment).navigate(R.id.action_smartCardChooseFragment_to_smartCardFastFragment);
    }

    /**
     * Handles the click event for the own account payment option.
     * Navigates to the smart card scan fragment to make a payment to the user's own account.
     * 
     * @param view The view that was clicked
     */
    private void onOwnAccountClicked(View view){
        Bundle bundle = new Bundle();
        // This is the reverse pair of the smart card option, so the scan screen treats the payment
        // as going to the user's own account.
        bundle.putBoolean("smartKarta", false);
        bundle.putBoolean("wplataNaWlasny", true);
        Navigation.findNavController(getActivity(), R.id.my_nav_host_smartcard_fragment).navigate(R.id.action_smartCardChooseFragment_to_smartCardScanFragment, bundle);
        // The toolbar text is changed after the navigate call, so it replaces the title set on
        // this screen.
        activity.updateToolbarText(getString(R.string.wplata_na_moj_rachunek));
    }

    /**
     * Handles the click event for the other account payment option.
     * Sets up a payment to another account.
     * 
     * @param view The view that was clicked
     */
    private void onPayAccountClicked(View view){
        activity.updateToolbarText(getString(R.string.wplata_na_rachunek));
        // This option does not navigate. It hands the query to the activity with the fixed
        // arguments "0" and "true".
        activity.submitSmartCardQuery("0", "true");
    }
}
