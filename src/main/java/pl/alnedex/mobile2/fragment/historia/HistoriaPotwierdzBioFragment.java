/*
 * Shows a fingerprint confirmation step inside a navigation graph hosted by either
 * HistoriaActivity or MainActivity, and sends the user onward depending on the result.
 * onViewCreated works out the host (fromMain), reads the arguments and a per-login preference,
 * then runs initViews, setupButton and setupBiometric in that order. When a fingerprint unlocks a
 * cipher, the stored credential is decrypted and passed with the forwarded arguments to the main
 * history screen. The onFailure, onSuccess and onCancel callbacks, a thrown authenticate call, and
 * a device without usable fingerprint support each lead to the other confirmation screen instead.
 * onResume starts scanning and onPause cancels it, so authentication runs only while the fragment
 * is in the foreground.
 */
package pl.alnedex.mobile2.fragment.historia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.HistoriaActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.adapter.CipherCallback;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.FingerprintHelper;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyTextView;

/**
 * Keeps the values copied from the incoming arguments so they can be forwarded unchanged to
 * whichever screen comes next.
 */
public class HistoriaPotwierdzBioFragment extends Fragment implements SimpleCallback {

    private View rootView;
    private MyTextView finishButton;
    private ConstraintLayout rootLayout;
    private MedicalRecord product;
    private Dialog dialog = null;
    private TextView fingerprintLabel;
    private ImageView fingerprintImage;
    /**
     * Default text color, replaced in initViews by the theme's text2pom attribute.
     */
    private String textColor = "#414141";
    /**
     * Read from preferences in onViewCreated, falling back to 1 when the lookup or the parse
     * throws.
     */
    private int pomLimit;
    /**
     * Created only when the API level is at least M and fingerprint login is usable, otherwise it
     * stays null, which onResume and onPause check before use.
     */
    private FingerprintHelper biometricHelper;

    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    private ImageView toolbarMenuImage;

    /**
     * Holds whichever host was found; of mainActivity and historiaActivity, only the field
     * matching the host type is set.
     */
    Activity activity;
    MainActivity mainActivity;
    HistoriaActivity historiaActivity;
    /**
     * Fallback theme used when the package manager lookup in initViews throws.
     */
    int themeResource = R.style.LightTheme;
    NavController navController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_historia_potwierdz_bio, container, false);

        return v;
    }

    /**
     * Returns to the main history screen with only the product under "rachunek"; the action id
     * depends on the graph, and the ids ending in 2 belong to the graph under
     * main_nav_host_fragment.
     */
    @Override
    public void onAction() {
        Bundle args = new Bundle();
        args.putParcelable("rachunek", product);

        if (fromMain) {
            navController.navigate(R.id.action_historiaPotwierdzBioFragment2_to_historiaMainFragment2, args);
        } else
            navController.navigate(R.id.action_historiaPotwierdzBioFragment_to_historiaMainFragment, args);

    }

    @Override
    public void onAttach(Context mainActivity) {
        super.onAttach(mainActivity);
    }

    @Override
    public void onActivityCreated(Bundle outState) {
        super.onActivityCreated(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;

        // The host type sets fromMain, which every later navigation uses to choose between the two
        // graphs' action ids; with any other host, activity stays null.
        if (getActivity() instanceof HistoriaActivity) {
            activity = (HistoriaActivity) getActivity();
            historiaActivity = (HistoriaActivity) getActivity();

            fromMain = false;
        } else if (getActivity() instanceof MainActivity) {
            activity = (MainActivity) getActivity();
            mainActivity = (MainActivity) getActivity();

            fromMain = true;
        }

        try {
            // The key is the current order's login with "15" appended; any exception from the
            // lookup or from parseInt sets pomLimit to 1.
            pomLimit = Integer.parseInt(SecurePreferences.Companion.getInstance().getString(App.component.session().getCurrentOrder().getLogin() + "15"));
        } catch (Exception e) {
            e.printStackTrace();
            pomLimit = 1;
        }

        // Incoming arguments use "produkt" and "pozycjaPom", while outgoing bundles use "rachunek"
        // or "produkt" and "licznikPom", so the keys differ per direction. Without arguments the
        // fragment goes back, yet the setup calls below still run.
        if (getArguments() != null) {
            product = getArguments().getParcelable("produkt");
            button = getArguments().getBoolean("button");
            fromPom = getArguments().getLong("fromPom");
            toPom = getArguments().getLong("toPom");
            licznikPom = getArguments().getInt("pozycjaPom");
        } else {
            activity.onBackPressed();
        }

        // initViews must come first because it assigns navController and the views that
        // setupButton and setupBiometric use.
        initViews(view);
        setupButton();
        setupBiometric();
    }

    /**
     * Defaults kept when no arguments arrive; fromMain is set in onViewCreated before any
     * navigation.
     */
    private Long fromPom = 0L;
    private Long toPom = 0L;
    private int licznikPom = 0;
    private boolean button = false;
    private boolean fromMain = false;

    /**
     * Builds the bundle for the main history screen after a successful decrypt: the password under
     * "data", the bio flag, fromPotwierdz true, button false, plus the forwarded range and
     * counter.
     */
    private void navigateToMain(String password, boolean fromFingerprint) {

        Bundle args = new Bundle();
        args.putParcelable("rachunek", product);
        args.putString("data", password);
        args.putBoolean("bio", fromFingerprint);
        args.putBoolean("fromPotwierdz", true);
        args.putBoolean("button", false);

        args.putLong("fromPom", fromPom);
        args.putLong("toPom", toPom);
        args.putInt("licznikPom", licznikPom);

        if (fromMain) {
            navController.navigate(R.id.action_historiaPotwierdzBioFragment2_to_historiaMainFragment2, args);
        } else
            navController.navigate(R.id.action_historiaPotwierdzBioFragment_to_historiaMainFragment, args);


    }

    private void initViews(View view) {

        // The nav host id has to match the host activity, otherwise findNavController would not
        // locate the graph that holds this fragment's actions.
        if (fromMain)
            navController = Navigation.findNavController(getActivity(), R.id.main_nav_host_fragment);
        else
            navController = Navigation.findNavController(getActivity(), R.id.historia_nav_host_fragment);

        themeResource = R.style.LightTheme;

        try {
            // Uses the theme declared for the host activity; if the lookup throws, LightTheme is
            // kept.
            themeResource = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (Exception e) {
        }

        // Reads text2pom as a string into textColor, and the TypedArray is recycled straight away
        // as the API requires.
        int[] attrs = {R.attr.text2pom};
        TypedArray ta = activity.getTheme().obtainStyledAttributes(themeResource, attrs);
        textColor = ta.getString(0);
        ta.recycle();

        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarText = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
        toolbarMenuImage = view.findViewById(R.id.new_toolbar_menu_image);
        setupToolbar();

        rootLayout = view.findViewById(R.id.historia_potwierdz_bio_root);
        fingerprintLabel = view.findViewById(R.id.dialer_fingerprint_label);
        finishButton = view.findViewById(R.id.finger_fragment_button);
        fingerprintImage = view.findViewById(R.id.dialer_fingerprint_image_view);
    }

    private void setupToolbar() {
        // The toolbar menu is hidden and the back image is tinted with the accent color; tapping
        // it does the same navigation as onAction.
        toolbarText.setText(getString(R.string.potwierdz));

        toolbarMenu.setVisibility(View.GONE);
        androidx.core.graphics.drawable.DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle args = new Bundle();
                args.putParcelable("rachunek", product);

                if (fromMain) {
                    navController.navigate(R.id.action_historiaPotwierdzBioFragment2_to_historiaMainFragment2, args);
                } else
                    navController.navigate(R.id.action_historiaPotwierdzBioFragment_to_historiaMainFragment, args);

            }
        });
    }
    /**
     * Lets the user skip the fingerprint and go to the other confirmation screen, passing the
     * product under "produkt", button set to true, and the range and counter.
     */
    private void setupButton() {
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle args = new Bundle();
                args.putParcelable("produkt", product);
                args.putBoolean("button", true);
                args.putLong("fromPom", fromPom);
                args.putLong("toPom", toPom);
                args.putInt("licznikPom", licznikPom);

                // After the first navigate the current destination is no longer this fragment, so
                // the guard stops a second tap from requesting an action the new destination does
                // not have, which NavController rejects with an exception.
                if (navController.getCurrentDestination().getId() == (fromMain ? R.id.historiaPotwierdzBioFragment2 : R.id.historiaPotwierdzBioFragment)) {

                    if (fromMain) {
                        navController.navigate(R.id.action_historiaPotwierdzBioFragment2_to_historiaPotwierdzFragment2, args);
                    } else
                        navController.navigate(R.id.action_historiaPotwierdzBioFragment_to_historiaPotwierdzFragment, args);

                }
            }
        });
    }


    //--------------------BIOMETRIC
    private void setupBiometric() {
        // A throwaway helper only checks canUseFingerprintLogin; if the check fails, the else
        // branch moves straight to the other confirmation screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (new FingerprintHelper()).canUseFingerprintLogin()) {
            biometricHelper = new FingerprintHelper(new CipherCallback() {
                @Override
                public void onStart() {
                    // A rejected attempt asks the user to retry and flashes the icon red for 300
                    // ms before restoring the accent tint.
                    fingerprintLabel.setText(getString(R.string.wykonaj_ponownie));

                    androidx.core.graphics.drawable.DrawableCompat.setTint(fingerprintImage.getDrawable(), Color.RED);

                    fingerprintImage.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            androidx.core.graphics.drawable.DrawableCompat.setTint(fingerprintImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
                        }
                    }, 300);
                }

                @Override
                public void onCipher(Cipher cipher) {

                    try {

                        androidx.core.graphics.drawable.DrawableCompat.setTint(fingerprintImage.getDrawable(), ThemeColors.getInstance().getAccentColor());

                        // The stored data holds two Base64 fields split by ";", the ciphertext
                        // first and the IV second; for "abc;def", password is "abc" and iv is
                        // "def". Without a ";", index 1 throws and the general catch below logs
                        // it.
                        String filecontent = App.component.session().getCurrentOrder().getCredentials().getFingerprintData();

                        String iv = filecontent.split(";")[1];
                        String password = filecontent.split(";")[0];
                        byte[] ivByte = Base64.decode(iv, Base64.DEFAULT);
                        byte[] passwordByte = Base64.decode(password, Base64.DEFAULT);

                        // Decrypts the ciphertext with the cipher handed to the callback; a key or
                        // padding mismatch throws here.
                        byte[] decryptedBytes = cipher.doFinal(passwordByte);

                        // The decrypted bytes are read as UTF-8 and passed to navigateToMain, the
                        // only path to the main screen with a password.
                        String decrypted = new String(decryptedBytes, "UTF-8");

                        navigateToMain(decrypted, false);
                    } catch (IllegalBlockSizeException | BadPaddingException | IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure() {

                    // Uses the same destination guard as the button; this navigation passes no
                    // arguments bundle.
                    if (navController.getCurrentDestination().getId() == (fromMain ? R.id.historiaPotwierdzBioFragment2 : R.id.historiaPotwierdzBioFragment)) {

                        if (fromMain) {
                            navController.navigate(R.id.action_historiaPotwierdzBioFragment2_to_historiaPotwierdzFragment2);
                        } else
                            navController.navigate(R.id.action_historiaPotwierdzBioFragment_to_historiaPotwierdzFragment);
                    }
                }

                @Override
                public void onSuccess() {

                    // Success of the helper's own step also goes to the other confirmation screen;
                    // the main screen is reached only through onCipher.
                    if (navController.getCurrentDestination().getId() == (fromMain ? R.id.historiaPotwierdzBioFragment2 : R.id.historiaPotwierdzBioFragment)) {
                        if (fromMain) {
                            navController.navigate(R.id.action_historiaPotwierdzBioFragment2_to_historiaPotwierdzFragment2);
                        } else
                            navController.navigate(R.id.action_historiaPotwierdzBioFragment_to_historiaPotwierdzFragment);
                    }

                }

                @Override
                public void onCancel() {

                    // Cancelling the scan behaves like a failure and leaves for the other
                    // confirmation screen.
                    if (navController.getCurrentDestination().getId() == (fromMain ? R.id.historiaPotwierdzBioFragment2 : R.id.historiaPotwierdzBioFragment)) {
                        if (fromMain) {
                            navController.navigate(R.id.action_historiaPotwierdzBioFragment2_to_historiaPotwierdzFragment2);
                        } else
                            navController.navigate(R.id.action_historiaPotwierdzBioFragment_to_historiaPotwierdzFragment);
                    }
                }

            });
        } else {

            // No usable fingerprint support, so the fragment leaves at once for the other
            // confirmation screen, behind the same guard.
            if (navController.getCurrentDestination().getId() == (fromMain ? R.id.historiaPotwierdzBioFragment2 : R.id.historiaPotwierdzBioFragment)) {
                if (fromMain) {
                    navController.navigate(R.id.action_historiaPotwierdzBioFragment2_to_historiaPotwierdzFragment2);
                } else
                    navController.navigate(R.id.action_historiaPotwierdzBioFragment_to_historiaPotwierdzFragment);
            }
        }
    }

    //--------------------BIOMETRIC

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Scanning starts only when the helper exists, the API level is at least M, fingerprint
        // login is usable and a saved IV exists; if any of these fail, nothing starts and the
        // button stays the way out.
        if (biometricHelper != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && biometricHelper.canUseFingerprintLogin() && biometricHelper.hasSavedIv()) {
            try {
                // If starting authentication throws, the user is sent to the other confirmation
                // screen instead.
                biometricHelper.authenticate();
            } catch (Exception e) {
                e.printStackTrace();

                if (navController.getCurrentDestination().getId() == (fromMain ? R.id.historiaPotwierdzBioFragment2 : R.id.historiaPotwierdzBioFragment)) {
                    if (fromMain) {
                        navController.navigate(R.id.action_historiaPotwierdzBioFragment2_to_historiaPotwierdzFragment2);
                    } else
                        navController.navigate(R.id.action_historiaPotwierdzBioFragment_to_historiaPotwierdzFragment);
                }
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Uses the same conditions as onResume, so cancel is called only when authenticate could
        // have been started; exceptions from cancelling are ignored.
        if (biometricHelper != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && biometricHelper.canUseFingerprintLogin() && biometricHelper.hasSavedIv()) {
            try {
                biometricHelper.cancelAuthentication();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

}
