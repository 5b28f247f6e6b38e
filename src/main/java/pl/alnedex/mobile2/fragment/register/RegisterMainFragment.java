/*
 * Runs the first registration screen, and every action on it first needs the terms checkbox to be
 * ticked. If the box is not ticked, a warning dialog is shown instead. The next button moves on to
 * phase 1. The bank button either opens the bank-list screen or fetches bank info for a fixed
 * code, decodes that Base64 JSON and opens the bank's device page in a browser. When the screen
 * starts, it may first ask for permission to draw over other apps. The shared RegisterData, which
 * carries a random state, is held by the host activity and reused or created once that permission
 * is known.
 */
package pl.alnedex.mobile2.fragment.register;

import support.UnimplementedException;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.Navigation;

import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.UUID;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.NewClientActivity;
import pl.alnedex.mobile2.activities.RegisterDeviceActivity;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.BankInfo;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.RegisterData;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyButton;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyTextView;

public class RegisterMainFragment extends Fragment {

    ConstraintLayout bankButton;
    private MyButton hiddenButton;
    private Dialog progressDialog;
    TextView titleView;
    /**
     * Shared by every alert this fragment shows. Each caller checks for null or not-showing first,
     * so at most one of these alerts is visible at a time, and a second request is dropped while
     * one is open.
     */
    private Dialog dialog = null;
    private ConfirmDialogParams confirmDialog = null;
    CheckBox termsCheckBox;
    MyNewButton nextButton;
    private TextView buttonText;
    private MyTextView hiddenText;
    /**
     * Stays null until onActivityCreated or onActivityResult assigns it. Its state value is sent
     * in the browser URL, and its bank code is filled in before the browser opens.
     */
    private RegisterData account = null;
    private final int initialState = 0;
    private final int secondaryState = 1;
    int themeRes = R.style.LightTheme;
    /**
     * Set in onActivityCreated. Each click handler and callback relies on it, so nothing here may
     * run before that callback.
     */
    RegisterDeviceActivity activity;
    private ConfirmDialogParams overlayDialog = null;
    private View rootView;

    private void showMessage(String message) {

        // No dialog is built once the host activity is finishing or destroyed, because its window
        // is going away.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            if (dialog == null || !dialog.isShowing()) {
                dialog = AppUtils.createAlertDialog(
                    buildConfirmDialog(message)
                );
                activity.styleDialog(dialog);
            }
        }
    }

    private void openRegistrationInBrowser(BankInfo bank) {

        String url = "";

        // The bank code is recorded only when the activity already holds a registration. It is
        // stored as the decimal string of the code and handed back so later screens read the same
        // object.
        if (activity.getRegistration() != null) {
            this.account.setBankCode(String.valueOf(bank.getCode()));
            activity.setRegistration(this.account);
        }

        String appScheme = "";
        try {
            // If the scheme string can't be read, the error is swallowed and appScheme stays
            // empty, so the return address becomes "://open.app".
            appScheme = appScheme + getResources().getString(R.string.scheme);
        } catch (Exception e) { }

        String openApp = appScheme+"://open.app";

        // Starts as an empty array, so a failed encoding sends an empty Base64 value rather than
        // throwing.
        byte[] b = new byte[0];
        try {
            b = openApp.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String openyourapp = Base64.encodeToString(b, Base64.DEFAULT);

        try {
            // This avoids a double slash: a base ending in "/" gets "devices/…" and any other base
            // gets "/devices/…". The state is the random UUID set up in d() or in the permission
            // result handler. A null or empty URL throws inside this try, and no page is opened.
            url = bank.getUrl().substring(bank.getUrl().length() - 1).equalsIgnoreCase("/") ?
                bank.getUrl() + "devices/?code=" + openyourapp + "&state=" + this.account.getState() :
                bank.getUrl() + "/devices/?code=" + openyourapp + "&state=" + this.account.getState();
        } catch (Exception e) {
            // A URL that can't be built ends the method silently, with no page and no message.
            return;
        }


        // FLAG_ACTIVITY_NEW_TASK opens the page in its own task, outside the registration
        // activity's back stack.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setPackage("com.android.chrome");

        // The first attempt targets the named browser package. If that app is absent,
        // ActivityNotFoundException is caught and the intent is sent again with no package, so any
        // app that handles the URL can open it.
        try {
            startActivity(i);
        } catch (android.content.ActivityNotFoundException anfe) {
            i.setPackage(null);
            startActivity(i);
        }
    }

    private void bindViews(View root) {

        // Created once per view binding. Both repository callbacks show this dialog in refresh and
        // dismiss it in setData.
        progressDialog = AppUtils.createWaitDialog(this.activity, false);

        titleView = root.findViewById(R.id.text1);
        titleView.setText(getResources().getString(R.string.witamy_w) + " " + getResources().getString(R.string.app_name) + "!");

        termsCheckBox = root.findViewById(R.id.register_checkbox_checkbox);
        nextButton = root.findViewById(R.id.button1);
        bankButton = root.findViewById(R.id.button2);
        buttonText = root.findViewById(R.id.button2_text);

        // The layout background must be a GradientDrawable, or this cast throws. It gets a 3-pixel
        // accent stroke and a white fill.
        GradientDrawable bgButton = (GradientDrawable)bankButton.getBackground();
        bgButton.setStroke(3, ThemeColors.getInstance().getAccentColor());
        bgButton.setColor(Color.WHITE);
        bankButton.setBackground(bgButton);

        buttonText.setTextColor(ThemeColors.getInstance().getAccentColor());

        hiddenText = root.findViewById(R.id.text3);
        hiddenButton = root.findViewById(R.id.button3);

        // The product text and button start hidden. setupListeners still wires the product click
        // to that hidden button.
        hiddenText.setVisibility(View.GONE);
        hiddenButton.setVisibility(View.GONE);
    }

    private void loadDeviceData(String code) {

        // The repository reports through this host: refresh shows the wait dialog, and setData
        // receives the response. getUser, getUserLiveData and getCurrentPost throw
        // UnimplementedException, so this host only works with a call path that never asks for
        // them.
        App.component.repository().fetchBankInfo(code, new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                throw new UnimplementedException();
            }

            @Override
            public void setData(String res) {

                try {

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    // The response is Base64 of UTF-8 JSON. Bad Base64, a bad charset or bad JSON
                    // throws into the catch below, where it is only printed and the user sees
                    // nothing.
                    byte[] data = Base64.decode(res, Base64.DEFAULT);
                    String text = new String(data, "UTF-8");
                    // A lenient Gson parser is used, so slightly malformed JSON is still read into
                    // BankInfo.
                    BankInfo bankInfo = new GsonBuilder().setLenient().create().fromJson(text, BankInfo.class);

                    openRegistrationInBrowser(bankInfo);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                throw new UnimplementedException();
            }

            @Override
            public MedicalRecord getCurrentPost() {
                throw new UnimplementedException();
            }

            @Override
            public void refresh() {
                if (progressDialog != null) {
                    progressDialog.show();
                }
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public boolean isActive() {
                // Reports active no matter the fragment's lifecycle state.
                return true;
            }

            @Override
            public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                return activity;
            }
        });
    }

    private void onProductClick(View view) {
        if (isTermsChecked()) {
            // The fixed product number is passed as the first argument of the repository request.
            String productNo = "9043";
            fetchProductForm(productNo);
        }
    }

    private void onBankClick(View view) {

        if (isTermsChecked()) {

            String bankId = activity.getString(R.string.bank_knr);
            // A resource value of "0000" sends the user to the bank-list screen. Any other value
            // is used directly as the bank code to fetch.
            if( bankId.equalsIgnoreCase("0000") ) {

                Navigation.findNavController(getActivity(), R.id.register_nav_host_fragment)
                    .navigate(R.id.action_registerMainFragment_to_registerBankListFragment);

            } else {
                loadDeviceData(bankId);
            }

        }
    }

    /**
     * This is the gate for all three click handlers. When the box is unticked it returns false and
     * also shows the warning, unless another alert is already up.
     */
    private boolean isTermsChecked() {
        boolean result = false;
        if (!termsCheckBox.isChecked()) {
            if (this.dialog == null || !this.dialog.isShowing()) {
                this.dialog = AppUtils.createAlertDialog(
                    buildConfirmDialog(getString(R.string.nie_zaznaczono_jedyny_uzytkownik))
                );
                activity.styleDialog(this.dialog);
            }
        } else {
            result = true;
        }
        return result;
    }

    private ConfirmDialogParams buildConfirmDialog(String message) {
        // The dialog parameters are also kept in confirmDialog. The title is uppercased with the
        // Polish locale so its letters follow that locale's case rules. All callbacks are empty,
        // so OK only closes the dialog.
        return this.confirmDialog = new ConfirmDialogParams(
            this.activity,
            this.getString(R.string.uwaga).toUpperCase(new Locale("pl", "PL")),
            message,
            this.getString(android.R.string.ok),
            "",
            ThemeColors.getInstance().getAccentColor(),
            ThemeColors.getInstance().getAccentColor(),
            true,
            new DialogCallbacks() {
                @Override
                public void onPositiveClick() {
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
            }
        );
    }

    private void onNextClick(View view) {
        if (isTermsChecked()) {
            Navigation.findNavController(getActivity(), R.id.register_nav_host_fragment)
                .navigate(R.id.action_registerMainFragment_to_registerPhase1Fragment);
        }
    }

    private void setupListeners() {

        nextButton.setOnClickListener(view -> onNextClick(view));
        bankButton.setOnClickListener(view -> onBankClick(view));
        hiddenButton.setOnClickListener(view -> onProductClick(view));
    }

    private void fetchProductForm(String bankId) {

        // The first argument carries the given number and the second the "produkty" keyword, with
        // the remaining fields sent empty.
        App.component.repository().updateContact(
            bankId,
            "produkty",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            new ScreenHost<String>() {
                @Override
                public Customer getUser() {
                    throw new UnimplementedException();
                }

                @Override
                public void setData(String res) {


                    try {

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        // A response of "NOK" or a blank one, compared after trimming and ignoring
                        // case, shows the failure message. Any other text is passed unchanged as
                        // the "values" extra to NewClientActivity. A null response throws inside
                        // the try and is only printed.
                        if(res.trim().equalsIgnoreCase("NOK") || res.trim().equalsIgnoreCase("")) {
                            //zły request
                            showMessage(getString(R.string.nieudane_pobieranie));

                        } else {

                            Intent intent = new Intent(activity, NewClientActivity.class);
                            intent.putExtra("values", res);
                            startActivity(intent);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public MutableLiveData<Customer> getUserLiveData() {
                    throw new UnimplementedException();
                }

                @Override
                public MedicalRecord getCurrentPost() {
                    throw new UnimplementedException();
                }

                @Override
                public void refresh() {
                    // Unlike the bank-info host, this refresh skips the wait dialog while the
                    // activity is finishing or destroyed.
                    if (progressDialog != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        progressDialog.show();
                    }
                }

                @Override
                public ViewGroup getContainer() {
                    return null;
                }

                @Override
                public boolean isActive() {
                    return true;
                }

                @Override
                public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                    return activity;
                }
            }
        );
    }

    //okno informacyjne o uprawnieniach
    private void showProgressOnce(String message) {

        // This uses the same dialog field as the terms warning, so the permission prompt is
        // skipped while another alert is open.
        if (dialog == null || !dialog.isShowing()) {
            dialog = AppUtils.createAlertDialog(
                buildOverlayDialog(message)
            );
            activity.styleDialog(dialog);
        }
    }

    private boolean isDeviceCapable() {

        ActivityManager activityManager =
            (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        boolean isLowRamDevice = activityManager.isLowRamDevice();

        // Returns false only for a low-RAM device on API 29 or later. For example, a low-RAM
        // device on API 28 returns true and is asked for the permission, while the same device on
        // API 29 skips the prompt.
        return !isLowRamDevice || Build.VERSION.SDK_INT < 29;
    }

    private ConfirmDialogParams buildOverlayDialog(String message) {
        // The dialog has no title. OK calls requestOverlayPermission, and the other callbacks do
        // nothing.
        return overlayDialog = new ConfirmDialogParams(
                getActivity(),
                "",
                message,
                getString(R.string.ok),
                "",
                ThemeColors.getInstance().getAccentColor(),
                ThemeColors.getInstance().getAccentColor(),
                false,
                new DialogCallbacks() {
                    @Override
                    public void onPositiveClick() {
                        requestOverlayPermission();
                    }

                    @Override
                    public void onNegativeClick() {
                    }

                    @Override
                    public void onNeutralClick() {  }

                    @Override
                    public void onDismiss() {  }
                }
        );
    }

    public RegisterMainFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register_main, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView       = view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host must be RegisterDeviceActivity, or this cast throws. rootView was already set
        // in onViewCreated, which runs before this callback, so bindViews can use it.
        activity = (RegisterDeviceActivity) getActivity();
        bindViews(this.rootView);
        setupListeners();

        //uprawnienie do wyświetlania ponad innymi aplikacjami
        if (isDeviceCapable() && !Settings.canDrawOverlays(activity)) {
            String overlayMessage =
                getString(R.string.do_poprawnosci_dzialania_niezbedne_uprawinienia) + " " +
                    getResources().getString(R.string.app_name) + " " +
                    getString(R.string.do_wyswietlania_ponad_innymi);
            showProgressOnce(overlayMessage);

        } else {

            // An existing registration is reused. Otherwise a new one gets a random UUID state and
            // is stored on the activity, so later phases share the same object.
            if (activity.getRegistration() != null) {
                this.account = activity.getRegistration();
            } else {
                this.account = new RegisterData();
                this.account.setState(UUID.randomUUID().toString());
                this.activity.setRegistration(this.account);
            }

        }
    }

    //uruchamia okno pobierania uprawnień
    public void requestOverlayPermission() {

        // The settings screen opens only if the permission is still missing. Request code 123 is
        // matched in onActivityResult, and the fragment's own startActivityForResult routes the
        // result back here.
        if (!Settings.canDrawOverlays(activity)) {
            Intent intent = new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())
            );
            startActivityForResult(intent, 123);
        }
    }

    //pobieranie uprawnień
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // resultCode is ignored, and the grant is read back from Settings.canDrawOverlays instead.
        // Below API 23 nothing happens.
        if (requestCode == 123) {
            if (Build.VERSION.SDK_INT >= 23) {

                // If the user returns without granting, the activity is finished, which ends the
                // whole registration flow.
                if (!Settings.canDrawOverlays(activity)) {
                    //anulowanie uprawnienia, wyjście z aplikacji
                    activity.finish();

                } else {
                    //dostanie uprawnienia
                    if (activity.getRegistration() != null) {
                        this.account = activity.getRegistration();
                    } else {
                        this.account = new RegisterData();
                        this.account.setState(UUID.randomUUID().toString());
                        this.activity.setRegistration(this.account);
                    }
                }
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // The same dismiss runs in onDetach, onDestroyView and onDestroy. Any exception, such
            // as one from a window already torn down, is swallowed so teardown goes on.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch(Exception e) { }
    }

    @Override
    public void onDestroyView() {
       super.onDestroyView();

        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch(Exception e) { }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch(Exception e) { }
    }
}
