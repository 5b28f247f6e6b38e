/*
 * Shows the fingerprint enrolment screen. Once a fingerprint unlocks the cipher handed over by
 * FingerprintHelper, it creates a fresh RSA key pair and passes it on to the PIN confirmation
 * screen. onActivityCreated binds the views, colours the text and builds the helper; onResume then
 * starts authentication and onPause cancels it, so the helper field is state shared between these
 * callbacks. The public key travels as Base64 under "pu", and the cipher-encrypted private key
 * with its IV travels under "ret". An unusable device, a failed or cancelled scan, or an error
 * while starting authentication sends the user back.
 */
package pl.alnedex.mobile2.fragment.bio;

import android.content.Context;
import android.content.pm.ActivityInfo;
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

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;

import javax.crypto.Cipher;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.BioActivity;
import pl.alnedex.mobile2.adapter.CipherCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.FingerprintHelper;
import pl.alnedex.mobile2.view.WaitDialog;

public class BioFingerFragment extends Fragment {

    /**
     * Set in onViewCreated and read in onActivityCreated, which runs later and binds the views
     * from it.
     */
    private View rootView;
    BioActivity activity;

    /**
     * Stays null until startFingerprint builds it; onResume and onPause check for null, so nothing
     * is authenticated or cancelled when the screen went back instead.
     */
    private FingerprintHelper fingerprintAuth;

    WaitDialog loadingDialog;

    private String flowCode = "";
    private String textColor = "#414141";
    int theme = R.style.LightTheme;

    private ImageView toolbarImage, fingerImage;
    private TextView toolbarTitle, fingerText;
    private FrameLayout toolbarMenu;

    private void applyTheme() {
        if (!flowCode.equalsIgnoreCase("8762") && !flowCode.equalsIgnoreCase("8769")) {
            ThemeColors.getInstance().getAccentColor();
        }
        flowCode.equalsIgnoreCase("9511");
        if (flowCode.equalsIgnoreCase("9206")) {
            ThemeColors.getInstance().getPrimaryDarkColor();
        }
        if (flowCode.equalsIgnoreCase("8149")) {
            ThemeColors.getInstance().getAccentColor();
        }

        Color.parseColor("#F3F5F8");
        String darkMode = App.component.clock().getDarkModeSetting();
        final String backColor;
        if (darkMode.equals("") && App.component.clock().isSystemDarkMode(activity)
                || darkMode.equals("true")) {
            backColor = "#3c3c3c";
        } else {
            backColor = "#F3F5F8";
        }

        Color.parseColor(backColor);

        // fingerText is assigned in bindViews, so this method must run after bindViews.
        fingerText.setTextColor(ThemeColors.getInstance().getAccentColor());
    }

    private void bindViews(View v) {

        loadingDialog = new WaitDialog(activity, App.component.clock().resolveThemeResId(activity));

        theme = R.style.LightTheme;
        try {
            // The theme comes from the activity's manifest entry; if the lookup throws, the
            // LightTheme default set just above is kept.
            ActivityInfo actInfo = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            theme = actInfo.getThemeResource();
        } catch (Exception e) {
        }
        // Reads the text2pom attribute of that theme as a string; the array is recycled right
        // after this single read.
        TypedArray typedArray = activity.getTheme().obtainStyledAttributes(theme, new int[]{R.attr.text2pom});
        textColor = typedArray.getString(0);
        typedArray.recycle();

        toolbarImage = v.findViewById(R.id.new_toolbar_image);
        toolbarTitle = v.findViewById(R.id.new_toolbar_text);
        toolbarMenu = v.findViewById(R.id.new_toolbar_menu);

        // setupToolbar dereferences the three toolbar views, so they have to be found first.
        setupToolbar();

        fingerImage = v.findViewById(R.id.bio_finger_image);
        fingerText = v.findViewById(R.id.bio_finger_text1);
    }

    private void setupToolbar() {
        toolbarTitle.setText(getString(R.string.fingerprint_login));
        toolbarMenu.setVisibility(View.GONE);
        // The toolbar image is tinted with the accent colour and works as the back button.
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });
    }

    private void startFingerprint() {
        // The fingerprint path needs API 23 or later. Older devices, and devices where
        // canUseFingerprintLogin is false, leave at once through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (new FingerprintHelper().canUseFingerprintLogin()) {
                fingerprintAuth = new FingerprintHelper(new CipherCallback() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onCipher(final Cipher cipher) {
                        // A null cipher leaves the screen as it is, with no navigation.
                        if (cipher != null) {
                            try {

                                // A new key pair is generated on every successful scan, so
                                // repeating the flow replaces both keys.
                                KeyPair kp = App.component.clock().generateRsaKeyPair();
                                Key pubKey = kp.getPublic();
                                Key privKey = kp.getPrivate();

                                // NO_WRAP keeps the Base64 on one line; pr, the Base64 text of the
                                // private key rather than its raw bytes, is what gets encrypted
                                // below.
                                String pu = new String(Base64.encode(pubKey.getEncoded(), Base64.NO_WRAP));
                                String pr = new String(Base64.encode(privKey.getEncoded(), Base64.NO_WRAP));
                                byte[] iv = cipher.getIV();

                                // the private key is encrypted with the fingerprint-bound cipher, IV appended after ';'
                                String retValue = Base64.encodeToString(cipher.doFinal(pr.getBytes(StandardCharsets.UTF_8)), 0) + ";" + Base64.encodeToString(iv, 0);
                                Bundle args = new Bundle();
                                args.putString("pu", pu);
                                args.putString("ret", retValue);
                                // Reached only if every step above succeeded; any exception is
                                // swallowed, and the user stays on this screen.
                                Navigation.findNavController(activity, R.id.bio_nav_host_fragment).navigate(R.id.action_bioFingerFragment_to_bioPotwierdzFragment, args);

                            } catch (Exception e) {
                            }
                        }
                    }

                    @Override
                    public void onSuccess() {
                        // Success, failure and cancellation all leave the screen the same way,
                        // through the activity's back handling.
                        activity.onBackPressed();
                    }

                    @Override
                    public void onFailure() {
                        activity.onBackPressed();
                    }

                    @Override
                    public void onCancel() {
                        activity.onBackPressed();
                    }
                });
            } else {
                //no fingerprint
                activity.onBackPressed();
            }
        } else {
            //no fingerprint
            activity.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Authentication restarts on every resume, so returning to the screen prompts for the
        // finger again.
        if (fingerprintAuth != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && new FingerprintHelper().canUseFingerprintLogin()) {
            try {
                fingerprintAuth.authenticate();
            } catch (Exception e) {
                e.printStackTrace();
                activity.onBackPressed();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (fingerprintAuth != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && fingerprintAuth.canUseFingerprintLogin()) {
            try {
                // Pairs with onResume: the pending authentication is cancelled whenever the
                // fragment pauses, and errors here are only logged.
                fingerprintAuth.cancelAuthentication();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bio_finger, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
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
            // The order matters: bindViews needs the activity, applyTheme needs the bound
            // fingerText, and startFingerprint runs last. An exception in any step is logged, and
            // the remaining steps are skipped.
            activity = (BioActivity) getActivity();
            bindViews(rootView);
            applyTheme();
            startFingerprint();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

}
