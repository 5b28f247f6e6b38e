/*
 * Lets the user enter a new four-digit PIN for the selected card, encrypts it with an RSA public
 * key passed in the "cpc" argument, and navigates to the card confirmation screen with the result.
 * onViewCreated binds the dialer, checks the card and key, and then creates the PinConfirmation
 * validator. The dialer's text watcher submits each four-character entry to that validator,
 * encrypts on success, and navigates only when encryption gave a non-empty string.
 */
package pl.alnedex.mobile2.fragment.cards;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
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
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Order2;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.pin.PinConfirmation;
import pl.alnedex.mobile2.view.MyButton;
import pl.alnedex.mobile2.view.MyCDialer;

public class CardDetailsChangePinFragment extends Fragment {

    private CardActivity activity;

    private Order2 card = null;
    /**
     * PEM text of the public key, taken from the arguments; a blank value makes onViewCreated
     * finish the activity.
     */
    private String cpc = "";

    private View rootView;
    private MyCDialer pinDialer;
    private MyButton confirmButton;


    private ConfirmDialogParams pinCipher = null;
    private Dialog dialog = null;

    private PinConfirmation pinValidator;

    /**
     * Strips the certificate and public-key PEM markers, RSA-encrypts the PIN and Base64-encodes
     * the result on one line. Any exception returns an empty string, including the one thrown when
     * a null result from rsaEncrypt is encoded; the caller treats that as failure.
     */
    private String encryptPin(String pin, String _cpc){
        try {
            return  Base64.encodeToString(rsaEncrypt(
                    _cpc.replaceAll("-----BEGIN CERTIFICATE-----","").replaceAll("-----END CERTIFICATE-----","").replaceAll("-----BEGIN PUBLIC KEY-----","").replaceAll("-----END PUBLIC KEY-----",""), pin),
                    Base64.NO_WRAP);
        } catch (Exception e){
            e.printStackTrace();
            return "";
        }
    }



    private void bindViews(View view){

        pinDialer= view.findViewById(R.id.fragment_change_cpin_dialer);
        // 9999 is passed on unchanged; any other main layout height is reduced by 16 first, so 600
        // becomes 584.
        if (App.component.app().getMainLayoutHeight() == 9999){
            pinDialer.adjustRowHeights(9999);
        }else {
            pinDialer.adjustRowHeights(App.component.app().getMainLayoutHeight() - 16);
        }

        confirmButton = view.findViewById(R.id.fragment_change_cpin_button);
        // The text watcher submits as soon as four digits are in, so the button stays hidden and
        // has no listener.
        confirmButton.setVisibility(View.GONE);
        confirmButton.setOnClickListener(null);

        pinDialer.getInputEditText().addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires each time the text reaches exactly four characters, including after
                // deleting back down to four. The PIN must pass the validator before it is
                // encrypted.
                if (s.length() == 4) {
                    try {
                        if (pinValidator.submitPin(pinDialer.getPin(), null)) {
                            String encPin = encryptPin(pinDialer.getPin(), cpc);
                            // An empty string means encryption failed; the user then stays on this
                            // screen.
                            if (!encPin.trim().equalsIgnoreCase("")) {
                                Bundle data = new Bundle();
                                data.putString("card_action", "zmien_c");
                                data.putString("c", encPin);
                                Navigation
                                        .findNavController(activity, R.id.my_nav_host_card_fragment)
                                        .navigate(R.id.action_cardDetailsChangePinFragment_to_cardConfirmFragment, data);
                            }

                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
    }

        /**
         * Decodes the Base64 body into an X.509 public key and encrypts the UTF-8 message with RSA
         * OAEP, using SHA-256 and MGF1 with SHA-256. Returns null for an empty key or message and
         * on any failure. If the OAEP parameters are rejected, the cipher stays uninitialised,
         * doFinal throws, and the outer catch returns null.
         */
        static private byte[] rsaEncrypt(String publicKeyPEM, String message) {

            if (TextUtils.isEmpty(publicKeyPEM) || TextUtils.isEmpty(message))
                return null;

            try {
                byte[] encoded = Base64.decode(publicKeyPEM.getBytes("UTF-8"), Base64.NO_WRAP);
                Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");

                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(encoded));

                try {
                    cipher.init(Cipher.ENCRYPT_MODE, publicKey, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
                } catch (InvalidAlgorithmParameterException e) {
                    e.printStackTrace();
                }

                return cipher.doFinal(message.getBytes("UTF-8"));

            } catch (Exception e) {
                return null;
            }
        }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_card_details_change_pin, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.rootView = view;
        bindViews(view);
        // The field is set after bindViews; the watcher created there reads it only when the user
        // types.
        this.activity = (CardActivity) getActivity();
        try {
            activity.setToolbarTitle(getString(R.string.zmien_pin_do_karty));
            if (getArguments() != null) {
                card = activity.getSelectedCard();
                cpc = getArguments().getString("cpc");
                // A missing "cpc" argument gives null, so trim throws and the catch below finishes
                // the activity as well.
                if (card == null || cpc.trim().equalsIgnoreCase("")){
                    activity.finish();
                }
            }else {
                activity.finish();
            }
        }catch (Exception e){
            e.printStackTrace();
            activity.finish();
        }
        // Wraps the same dialer whose PIN the text watcher submits.
        pinValidator = new PinConfirmation(pinDialer);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


}
