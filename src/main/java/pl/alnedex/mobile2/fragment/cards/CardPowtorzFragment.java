/*
 * Runs the second step of the card PIN flow: the user re-enters the PIN received as p1 from the
 * first step. onActivityCreated reads cpc, p1 and nadaj after onViewCreated has stored the root
 * view, then binds the views and attaches the text watcher. A four-character entry that differs
 * from p1 shows an error dialog. A match is encrypted with RSA-OAEP using the key text from cpc,
 * Base64-encoded, and sent to the confirm screen under key c. The plain PIN is not placed in the
 * outgoing bundle.
 */
package pl.alnedex.mobile2.fragment.cards;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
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

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.CardActivity;
import pl.alnedex.mobile2.model.Order2;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyNewDialer;
import pl.alnedex.mobile2.view.MyNewFingerprintDialerButton;

@RequiresApi(api = Build.VERSION_CODES.M)
public class CardPowtorzFragment extends Fragment
{
    /**
     * Set in onActivityCreated; binding, the watcher and the dialogs all use it afterwards.
     */
    CardActivity activity;
    private View rootView;

    // NAGŁÓWEK STRONY
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;

    // PASEK STATUSU
    private RelativeLayout statusStep2Layout;
    private TextView statusStep2LayoutText;
    private TextView statusStep2Text;
    private RelativeLayout statusStep3Layout;

    // DIALER
    private MyNewDialer pinDialer;
    private MyNewFingerprintDialerButton fingerprintButton;

    /**
     * Overwritten in bindViews from the theme's text2pom attribute.
     */
    private String textColor = "#414141";
    int themeResource = R.style.LightTheme;

    private String defaultPin = "0000";

    /**
     * Built on the first mismatch and reused after that.
     */
    private ConfirmDialogParams dialog = null;

    private Order2 card = null;
    private String cardCode = "";
    /**
     * First-entry PIN from p1; the second entry is compared against it.
     */
    private String pin = "";        // pin
    /**
     * Holds the last mismatch dialog so that a new mismatch can dismiss it first.
     */
    private Dialog errorDialog = null;
    private boolean isIssuing = false;  //czy nadajemy czy zmieniamy pin

    /**
     * Suppresses lint's API-level checks inside this method.
     */
    @SuppressLint("NewApi")
    private String encryptToBase64(String raw, String serverCheckStatusCardCode)
    {
        try
        {
            // The card code from cpc is treated as key text. Stripping the certificate and
            // public-key markers leaves the Base64 body that rsaEncrypt decodes as an X.509 public
            // key. replaceAll takes regular expressions, but these markers contain only characters
            // that match literally.
            String certBase64 = serverCheckStatusCardCode.replaceAll("-----BEGIN CERTIFICATE-----", "");

            certBase64 = certBase64.replaceAll("-----END CERTIFICATE-----", "");
            certBase64 = certBase64.replaceAll("-----BEGIN PUBLIC KEY-----",    "");
            certBase64 = certBase64.replaceAll("-----END PUBLIC KEY-----",      "");

            // rsaEncrypt returns null on failure; encoding null then throws, and the catch turns
            // that into an empty string.
            byte[] encrypted = rsaEncrypt(certBase64, raw);
            // NO_WRAP gives a single Base64 string with no line breaks.
            String encryptedStr = Base64.encodeToString(encrypted, Base64.NO_WRAP);
            return encryptedStr;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // An empty string signals failure; the watcher checks for it and does not navigate.
            return "";
        }
    }

    /**
     * Returns a single OK-button dialog configuration. Because the instance is cached, dialogText
     * is used only on the first call.
     */
    private ConfirmDialogParams getErrorDialog(String dialogText)
    {
        if(dialog == null)
        {
            String positiveButtonName = getString(R.string.ok);
            dialog = new ConfirmDialogParams(
                    activity,
                    "",
                    dialogText,
                    positiveButtonName,
                    "",
                    ThemeColors.getInstance().getAccentColor(),
                    ThemeColors.getInstance().getAccentColor(),
                    true,
                    new DialogCallbacks()
                    {
                        // Every callback is empty, so closing the dialog changes nothing; the
                        // dialer keeps the four characters typed.
                        @Override
                        public void onPositiveClick()   {}

                        @Override
                        public void onNegativeClick()   {}

                        @Override
                        public void onNeutralClick()    {}

                        @Override
                        public void onDismiss()         {}
                    }
            );
        }

        return dialog;
    }

    private void setupToolbar()
    {
        // The issuing flag chooses the issue-PIN or the change-PIN title, matching the first step.
        toolbarText.setText(isIssuing ? getString(R.string.nadaj_pin_do_karty) : getString(R.string.zmien_pin_do_karty));
        toolbarMenu.setVisibility(View.GONE);

        Drawable drawable =  toolbarImage.getDrawable();
        DrawableCompat.setTint(drawable, ThemeColors.getInstance().getAccentColor());

        // The tinted back icon delegates to the activity's back handling.
        toolbarImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    private void bindViews(View view)
    {
        // Reset first, so a failed manifest lookup leaves the light theme.
        themeResource = R.style.LightTheme;
        try {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            themeResource = info.getThemeResource();
        } catch (Exception e) {}

        // Resolves text2pom against the chosen style and recycles the array after reading.
        TypedArray typedArray = activity.getTheme().obtainStyledAttributes(themeResource, new int[]{R.attr.text2pom});
        textColor = typedArray.getString(0);
        typedArray.recycle();

        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarText  = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu  = view.findViewById(R.id.new_toolbar_menu);
        setupToolbar();

        statusStep2Layout = view.findViewById(R.id.cp_status_krok2_rl);
        statusStep2LayoutText = view.findViewById(R.id.cp_status_krok2_rl_text);
        statusStep2Text = view.findViewById(R.id.cp_status_krok2_text);
        statusStep3Layout = view.findViewById(R.id.cp_status_krok3_rl);
        // Casts the step backgrounds to GradientDrawable; another background type throws, and
        // onActivityCreated then finishes the activity.
        styleStatusBars();

        pinDialer          = view.findViewById(R.id.cp_powtorz_dialer);
        fingerprintButton  = pinDialer.getNewFingerprintDialerButton();
        // INVISIBLE hides the fingerprint button while keeping its layout space.
        fingerprintButton.setVisibility(View.INVISIBLE);

        pinDialer.setInputHint(getString(R.string.powtorz_nowy_pin_karty));
    }

    /*SZYFROWANIE*/
    private static byte[] rsaEncrypt(String pubKey, String message)
    {
        // An empty key or message returns null before any cipher work.
        if (TextUtils.isEmpty(pubKey) || TextUtils.isEmpty(message))
        {
            return null;
        }
        else
        {
            try {
                // Bytes that are not valid Base64 throw, and the outer catch returns null.
                byte[] publicBytes = Base64.decode(pubKey.getBytes("UTF-8"), Base64.NO_WRAP);
                // ECB is the JCA mode name for single-block RSA; the OAEP details are fixed
                // explicitly in init below.
                Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicBytes);
                PublicKey publicKey = keyFactory.generatePublic(keySpec);
                try {
                    // Both the OAEP digest and the MGF1 digest are SHA-256, with the default empty
                    // label. The decrypting side needs the same parameters, since provider
                    // defaults for plain OAEPPadding can differ.
                    cipher.init(Cipher.ENCRYPT_MODE, publicKey, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
                } catch (InvalidAlgorithmParameterException e) {
                    // If init throws, the exception is only logged; doFinal on the uninitialised
                    // cipher then throws and the method returns null.
                    e.printStackTrace();
                }
                // Encrypts the UTF-8 bytes in one block. A four-digit PIN is 4 bytes, far below
                // the OAEP-SHA-256 limit of key bytes minus 66, which is 190 for a 2048-bit key.
                byte[] encrypted = cipher.doFinal(message.getBytes("UTF-8"));
                return encrypted;
            } catch (Exception e) {
                return null;
            }
        }
    }

    private void styleStatusBars()
    {
        // Step 2 gets the accent fill, a white label and a bold caption, and step 3 stays grey.
        // Step 1 is not touched, so it keeps its layout styling.
        GradientDrawable step2DrawableLayout = (GradientDrawable) statusStep2Layout.getBackground();
        step2DrawableLayout.setColor(ThemeColors.getInstance().getAccentColor());
        statusStep2LayoutText.setTextColor((themeResource == R.style.LightTheme) ? Color.parseColor("#ffffff") : Color.parseColor("#ffffff"));
        statusStep2Text.setTypeface(null, Typeface.BOLD);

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
                // Only exactly four characters are checked; other lengths are ignored.
                if (length == 4)
                {
                    String pin2 = s.toString();

                    // Compares the trimmed entry with p1, ignoring case. For example, 1234 against
                    // 1243 shows the error, while 1234 against 1234 goes on. The field is not
                    // cleared in either branch.
                    if(!(pin2.trim().equalsIgnoreCase(pin)))
                    {
                        // No dialog is attempted while the activity is finishing or destroyed.
                        if(!(activity.isFinishing() || activity.isDestroyed()))
                        {
                            // Dismissing the previous dialog first stops repeated mismatches from
                            // stacking dialogs.
                            if(errorDialog != null)
                            {
                                if(errorDialog.isShowing())
                                    errorDialog.dismiss();
                            }

                            // Built from the cached configuration, so the text comes from the
                            // first call.
                            errorDialog = AppUtils.createAlertDialog(getErrorDialog(getString(R.string.wprowadzone_kody_pin_karty_niezgodne)));
                            activity.styleDialog(errorDialog);
                        }
                    }
                    else
                    {
                        // An empty result means encryption failed. Nothing further happens, and
                        // the user stays here with no message.
                        String c = encryptToBase64(pin2, cardCode);

                        if(!c.trim().equalsIgnoreCase(""))
                        {
                            Bundle bundle = new Bundle();
                            // The confirm screen receives the action marker zmien_c, the cipher
                            // text under c, and the issuing flag; cpc and p1 are not forwarded.
                            bundle.putString("card_action", "zmien_c");
                            bundle.putString("c", c);
                            bundle.putBoolean("nadaj", isIssuing);
                            NavController navController = Navigation.findNavController(activity, R.id.my_nav_host_card_fragment);
                            // Navigates only while this fragment is the current destination, so a
                            // repeated event after navigating does not fire the action from
                            // elsewhere.
                            if( navController.getCurrentDestination().getId() == R.id.cardPowtorzFragment)
                                navController.navigate(R.id.action_cardPowtorzFragment_to_cardConfirmFragment, bundle);
                        }
                    }
                }
            }// afterTextChanged()
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container; views are bound later, in onActivityCreated.
        return inflater.inflate(R.layout.fragment_card_powtorz, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Stored because binding happens in onActivityCreated, which gets no view.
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

        // Assumes a CardActivity host; any other host throws here, outside the try.
        activity = (CardActivity)  getActivity();

        try
        {
            if(getArguments() != null)
            {
                card = activity.getSelectedCard();
                cardCode = getArguments().getString("cpc");
                // A missing cpc or p1 gives null, and the trim below throws; the catch finishes
                // the activity.
                pin = getArguments().getString("p1");
                isIssuing = getArguments().getBoolean("nadaj");

                // finish() does not return from this method, so the binding below still runs.
                if(card == null || cardCode.trim().equalsIgnoreCase("") || pin.trim().equalsIgnoreCase(""))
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
            // Must run before attachPinWatcher, which uses pinDialer.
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
