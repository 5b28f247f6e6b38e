/*
 * Runs the screen where the user re-enters a new PIN to confirm it during a PIN change. The PIN
 * values come in through the fragment arguments. The entry is checked for length, for sequence
 * simplicity and for a match with the expected PIN. After that it either goes through
 * PinKeyManager.changePin and sendPinChange to the repository, or is unlocked locally; both paths
 * end by navigating to the result fragment. onViewCreated stores rootView, and onActivityCreated
 * then reads settings, builds the views and wires the button or the auto-confirm listener. The
 * views, navController, currentDialog and attemptCount are shared by every handler.
 */
package pl.alnedex.mobile2.fragment.zp;

import android.app.Dialog;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Arrays;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.core.graphics.drawable.DrawableCompat;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.ZPActivity;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.crypto.PinCipher;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Setting;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.utils.pin.PinKeyManager;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewDialer;
import pl.alnedex.mobile2.view.MyNewFingerprintDialerButton;
import pl.alnedex.mobile2.view.WaitDialog;

public class PowtorzFragment extends Fragment
{
    /**
     * Host activity, assigned in onActivityCreated. It is used for dialogs, navigation lookup,
     * theme reading and the finishing checks.
     */
    ZPActivity activity;
    /**
     * Wait dialog created in initViews; the repository callback shows it in refresh and dismisses
     * it in setData.
     */
    WaitDialog progressDialog;
    private View rootView;

    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;

    private RelativeLayout stepThreeLayout;
    private TextView stepThreeLayoutText;
    private TextView stepThreeText;

    private TextView powtorzLabel;
    private MyNewDialer pinDialer;
    private MyNewButton confirmButton;
    private MyNewFingerprintDialerButton fingerprintButton;

    NavController navController;

    /**
     * Created at the end of initViews. Its changePin result feeds sendPinChange, and unlock is the
     * local path when the server path is not chosen.
     */
    private PinKeyManager pinValidator;
    /**
     * Default colour, replaced in initViews by the theme attribute text2pom.
     */
    private String textColor = "#414141";

    /**
     * Fallback theme, used when the activity's own theme resource cannot be read.
     */
    int themeResId = R.style.LightTheme;

    /**
     * Placeholder until onActivityCreated reads bank_knr. Comparing it with "9511" selects
     * auto-confirm, the label watcher and the setting update after a successful change.
     */
    private String bankCode = "0000";

    /**
     * Builds params with an empty title and empty second button text, the accent colour for both
     * buttons and all four callbacks empty. It also stores the result in alertDialog before
     * returning it.
     */
    private ConfirmDialogParams buildAlertDialog(String content) {
        String confirmButtonText = getString(R.string.ok);

        alertDialog = new ConfirmDialogParams(
                activity,
                "",
                content,
                confirmButtonText,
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
                });

        return alertDialog;
    }

    /**
     * Holds the params most recently built by buildAlertDialog.
     */
    private ConfirmDialogParams alertDialog = null;
    /**
     * The single error dialog kept by the confirm handler; each new error replaces it.
     */
    private Dialog currentDialog = null;

    /**
     * Filled from argument p1.
     */
    private String firstPin = "";
    /**
     * Filled from argument p2; the re-entered PIN must equal this value, ignoring case. If the
     * argument is missing it is null, and equalsIgnoreCase(null) is false, so no entry can match.
     */
    private String expectedPin = "";
    /**
     * Filled from argument old and passed as the first value to PinKeyManager.changePin.
     */
    private String oldPin = "";

    /**
     * Defaults to 1. A value of 3 or more, with API version 4 or higher, routes the confirmation
     * to the server change in sendPinChange.
     */
    private int attemptCount = 1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Only inflates here; the views are looked up later in initViews, using rootView.
        return inflater.inflate(R.layout.fragment_powtorz, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Kept because initViews runs afterwards, in onActivityCreated, and needs this view.
        rootView = view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be ZPActivity; any other host throws ClassCastException
        // here.
        activity = (ZPActivity)getActivity();

        bankCode = getResources().getString(R.string.bank_knr);

        try {
            // Reads the count stored under the user id followed by "15". A missing, null or
            // non-numeric value throws and is caught, leaving 1; a stored "4" gives 4.
            attemptCount = Integer.parseInt(SecurePreferences.getInstance().getString(App.component.session().getCurrentOrder().getUserId() + "15"));
        } catch (Exception ex) {
            attemptCount = 1;
        }

        // Without arguments no view is initialised and the screen is left through the activity's
        // back handling.
        if (getArguments() != null) {

            bankCode = getResources().getString(R.string.bank_knr);

            // Must run before setupConfirmButton, because it assigns confirmButton, pinDialer and
            // navController.
            initViews(rootView);

            firstPin = getArguments().getString("p1");
            expectedPin = getArguments().getString("p2");
            oldPin = getArguments().getString("old");

            setupConfirmButton();
        }
        else
        {
            activity.onBackPressed();
        }

        // Auto-confirm is set up only for bank 9511 and only when the "pin" setting exists and is
        // not blank.
        if (getArguments() != null && bankCode.equalsIgnoreCase("9511")) {
            if (App.component.app().hasSetting("pin") && !App.component.app().getSettingValue("pin").trim().equalsIgnoreCase("")) {
                setupAutoConfirm();
            }
        }
    }

    // Expects "part0#part1#part2"; sends the PIN change only when all parts and the stored password are present
    private void sendPinChange(final String pin)
    {
        // Starts as three nulls. Every path below replaces them, so the blank checks further down
        // never see null.
        String[] pinItems = new String[3];

        try
        {
            int pos = pin.indexOf("#");

            // The split happens only if '#' occurs after the first character and attemptCount is
            // at least 3. Otherwise all three parts become empty and nothing is sent. For example,
            // "#x#y" has pos 0, so all parts are emptied.
            if (pos > 0 && attemptCount >= 3)
            {
                // copyOf pads with null or truncates to exactly three. "a#b#c#d" gives [a,b,c],
                // and "a#b" gives [a,b,null], whose third part becomes "" and blocks sending.
                // split also drops trailing empty pieces, so "a#b#" gives [a,b].
                pinItems = Arrays.copyOf(pin.split("#"), 3);

                try
                {
                    if (pinItems[0] == null)
                    {
                        pinItems[0] = "";
                    }

                    if (pinItems[1] == null)
                    {
                        pinItems[1] = "";
                    }

                    if (pinItems[2] == null)
                    {
                        pinItems[2] = "";
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            else
            {
                pinItems[0] = "";
                pinItems[1] = "";
                pinItems[2] = "";
            }
        }
        catch (Exception ex)
        {
            // A null pin makes indexOf throw, and the method lands here with all parts empty.
            ex.printStackTrace();

            pinItems[0] = "";
            pinItems[1] = "";
            pinItems[2] = "";
        }

        // The stored password is read under the user id followed by "14". It is decrypted with a
        // PinCipher built from the user id and the current order.
        String encUserPass = SecurePreferences.getInstance().getString(App.component.session().getCurrentOrder().getUserId() + "14");
        PinCipher cipher = new PinCipher(App.component.session().getCurrentOrder().getUserId(), App.component.session().getCurrentOrder());
        String userPass = cipher.decrypt(encUserPass);

        // All three parts must be non-blank and the decrypted password non-empty. Otherwise the
        // method returns without a request and without any message to the user.
        if (!pinItems[0].trim().equalsIgnoreCase("") && !pinItems[1].trim().equalsIgnoreCase("") && !pinItems[2].trim().equalsIgnoreCase(""))
        {
            if (!userPass.trim().equalsIgnoreCase(""))
            {
                // A final copy is needed because pinItems is reassigned above, so the anonymous
                // callback cannot capture it directly.
                final String[] finalPinItems = pinItems;

                // Sends the password with parts 0 and 2; part 1 is only stored locally after
                // success.
                App.component.repository().changePin(userPass, pinItems[0], pinItems[2], new ScreenHost<String>() {
                    @Override
                    public Customer getUser() {
                        return App.component.app().findActiveItem();
                    }

                    @Override
                    public void setData(String message) {

                        // Dismissing is skipped while the activity is finishing.
                        if (progressDialog != null && !activity.isFinishing()) {
                            progressDialog.dismiss();
                        }

                        // Success needs both the callback message and the order's last response
                        // result to be "OK".
                        if (message.equalsIgnoreCase("OK") && App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                            // Saves part 1 under the user id followed by "13".
                            SecurePreferences.getInstance().putString(App.component.session().getCurrentOrder().getUserId() + "13", finalPinItems[1]);

                            // For bank 9511 this makes sure the "pin" setting holds "6": it is
                            // added if missing, filled if blank, and left unchanged if it already
                            // has a value. A non-blank value is what makes onActivityCreated
                            // enable auto-confirm on later visits.
                            if (bankCode.equalsIgnoreCase("9511")) {
                                if (!App.component.app().hasSetting("pin")) {
                                    App.component.app().getSettingItems().add(new Setting("pin", "6"));
                                    App.component.app().saveSettings();
                                } else if (App.component.app().hasSetting("pin") && App.component.app().getSettingValue("pin").trim().equalsIgnoreCase("")) {
                                    App.component.app().updateSettingItem("pin", "6");
                                    App.component.app().saveSettings();
                                }
                            }

                            // Navigates only while this fragment is still the current destination.
                            // Running this action from another destination would make navigate
                            // throw IllegalArgumentException, for example on a repeated callback.
                            if (navController.getCurrentDestination().getId() == R.id.powtorzFragment) {
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("wynik", true);
                                bundle.putString("text1", getString(R.string.pin_zostal_zmieniony));
                                bundle.putString("text2", "");
                                bundle.putString("text3", "");
                                navController.navigate(R.id.action_powtorzFragment_to_ZPWynikFragment, bundle);
                            }
                        } else if (!App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK") && !App.component.session().getCurrentOrder().getLastResponse().getMessage().equalsIgnoreCase("")) {
                            if (navController.getCurrentDestination().getId() == R.id.powtorzFragment) {
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("wynik", true);
                                bundle.putString("text1", App.component.session().getCurrentOrder().getLastResponse().getMessage());
                                bundle.putString("text2", "");
                                bundle.putString("text3", "");
                                navController.navigate(R.id.action_powtorzFragment_to_ZPWynikFragment, bundle);
                            }
                        } else {
                            if (navController.getCurrentDestination().getId() == R.id.powtorzFragment) {
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("wynik", true);
                                bundle.putString("text1", getString(R.string.blad_operacji));
                                bundle.putString("text2", "");
                                bundle.putString("text3", "");
                                navController.navigate(R.id.action_powtorzFragment_to_ZPWynikFragment, bundle);
                            }
                        }
                    }

                    @Override
                    public MutableLiveData<Customer> getUserLiveData() {
                        return null;
                    }

                    @Override
                    public MedicalRecord getCurrentPost() {
                        return null;
                    }

                    @Override
                    public void refresh() {
                        if (progressDialog != null && !activity.isFinishing()) {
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
                    public AppCompatActivity getHostActivity() {
                        return activity;
                    }
                });
            }
        }
    }

    private void initViews(View view)
    {
        // Found through the activity's nav host, so it does not depend on this fragment's own
        // view.
        navController = Navigation.findNavController(activity, R.id.zp_nav_host_fragment);

        themeResId = R.style.LightTheme;

        try
        {
            // Reads the activity's theme from its manifest entry; any exception keeps LightTheme.
            themeResId = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        }
        catch (Exception ex)
        {

        }

        // Reads text2pom from that theme as a string. recycle must follow, because the TypedArray
        // is a pooled resource.
        TypedArray typedArray = activity.getTheme().obtainStyledAttributes(themeResId, new int[] {R.attr.text2pom});

        textColor = typedArray.getString(0);

        typedArray.recycle();

        // The theme for the wait dialog is resolved through App.component.clock().
        progressDialog = new WaitDialog(activity, App.component.clock().resolveThemeResId(activity));

        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarText = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);

        // Needs the three toolbar views to be found first.
        setupToolbar();

        stepThreeLayout = view.findViewById(R.id.podaj_krok3_rl);
        stepThreeLayoutText = view.findViewById(R.id.podaj_krok3_rl_text);
        stepThreeText = view.findViewById(R.id.podaj_krok3_text);

        // Needs the step views found just above.
        setupStepHeader();

        powtorzLabel = view.findViewById(R.id.powtorz_label);
        pinDialer = view.findViewById(R.id.powtorz_dialer);
        
        fingerprintButton = pinDialer.getNewFingerprintDialerButton();
        
        // INVISIBLE hides the fingerprint key but keeps its space, so the dialer layout does not
        // shift.
        fingerprintButton.setVisibility(View.INVISIBLE);

        confirmButton = view.findViewById(R.id.powtorz_potwierdz_button);

        // Other banks get a label that hides while the entry is 5 to 20 characters long, the same
        // range the confirm button accepts. For example, 4 characters show the label, 5 hide it
        // and 21 show it again.
        if (!bankCode.equalsIgnoreCase("9511")) {
            pinDialer.getInputEditText().addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    if (s.length() >= 5 && s.length() <= 20) {
                        powtorzLabel.setVisibility(View.GONE);
                    } else {
                        powtorzLabel.setVisibility(View.VISIBLE);
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });
        }

        // Created last; it is used only by the click and text handlers, after setup.
        pinValidator = new PinKeyManager();
    }

    private void setupToolbar()
    {
        toolbarText.setText(getString(R.string.zmien_pin));
        // The toolbar image finishes the whole activity rather than popping this fragment.
        toolbarMenu.setVisibility(View.GONE);

        Drawable drawable = toolbarImage.getDrawable();
        DrawableCompat.setTint(drawable, ThemeColors.getInstance().getAccentColor());

        toolbarImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                activity.finish();
            }
        });
    }

    private void setupStepHeader()
    {
        Drawable bgDrawable = stepThreeLayout.getBackground();
        // The cast requires the layout background to be a GradientDrawable; any other drawable
        // throws ClassCastException.
        GradientDrawable gradientDrawable = (GradientDrawable)bgDrawable;
        gradientDrawable.setColor(ThemeColors.getInstance().getAccentColor());

        // White text over the accent-coloured header background.
        stepThreeLayoutText.setTextColor(Color.parseColor("#ffffff"));

        stepThreeText.setTypeface(null, Typeface.BOLD);
    }

    // For bank 9511 the PIN is confirmed automatically once 6 digits are entered
    private void setupAutoConfirm()
    {
        if (bankCode.equalsIgnoreCase("9511")) {
            powtorzLabel.setVisibility(View.GONE);

            final EditText input = pinDialer.getInputEditText();
            // Hides the button and clears its listener, so typing becomes the only way to confirm.
            confirmButton.setVisibility(View.GONE);
            confirmButton.setOnClickListener(null);
            input.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {

                    // Fires on every change that leaves exactly 6 characters matching p2 and
                    // passing the sequence check, for example after deleting a seventh.
                    if (editable.length() == 6 && editable.toString().trim().equalsIgnoreCase(expectedPin) && App.component.clock().isNotTooSequential(editable.toString())) {

                        // Same choice as the confirm button: API version 4 or higher with
                        // attemptCount of at least 3 goes to the server; otherwise it is a local
                        // unlock.
                        if (App.component.app().getApiVersion() >= 4 && attemptCount >= 3) {
                            String msg = pinValidator.changePin(oldPin, editable.toString());

                            if (msg != "")
                            {
                                // The watcher is removed before sending, so later edits cannot
                                // start a second request.
                                input.removeTextChangedListener(this);
                                sendPinChange(msg);
                            }
                        } else if (pinValidator.unlock(editable.toString())) {
                            // Removed before navigating, so later edits on this screen do nothing.
                            input.removeTextChangedListener(this);

                            if (navController.getCurrentDestination().getId() == R.id.powtorzFragment) {
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("wynik", true);
                                bundle.putString("text1", getString(R.string.pin_zostal_zmieniony));
                                bundle.putString("text2", "");
                                bundle.putString("text3", "");
                                navController.navigate(R.id.action_powtorzFragment_to_ZPWynikFragment, bundle);
                            }
                        }
                    }
                }
            });
        }
    }

    private void setupConfirmButton()
    {
        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try {
                    String enteredPin = pinDialer.getPin();

                    // Only entries of 5 to 20 characters, inclusive, are checked further. Any
                    // other length clears the input and shows the zpin2 message.
                    if (enteredPin.length() >= 5 && enteredPin.length() <= 20) {

                        boolean pinSimple = false;

                        // An entry that fails the sequence check is marked simple. The input is
                        // then cleared and the prosty_pin message is shown.
                        if (!App.component.clock().isNotTooSequential(enteredPin)) {
                            pinSimple = true;
                        }

                        if (!pinSimple) {

                            // The entry is trimmed and compared with expectedPin ignoring case. A
                            // mismatch keeps the typed text and shows the mismatch dialog.
                            if (enteredPin.trim().equalsIgnoreCase(expectedPin)) {

                                if (App.component.app().getApiVersion() >= 4 && attemptCount >= 3) {
                                    String msg = pinValidator.changePin(oldPin, enteredPin);

                                    if (msg != "")
                                    {
                                        sendPinChange(msg);
                                    }
                                } else if (pinValidator.unlock(enteredPin)) {
                                    if (navController.getCurrentDestination().getId() == R.id.powtorzFragment) {
                                        Bundle bundle = new Bundle();
                                        bundle.putBoolean("wynik", true);
                                        bundle.putString("text1", getString(R.string.pin_zostal_zmieniony));
                                        bundle.putString("text2", "");
                                        bundle.putString("text3", "");
                                        navController.navigate(R.id.action_powtorzFragment_to_ZPWynikFragment, bundle);
                                    }
                                }
                            } else {
                                // No dialog is created while the activity is finishing or
                                // destroyed, because a dialog cannot be attached to a dying
                                // window.
                                if (activity.isFinishing() || activity.isDestroyed())
                                {
                                    return;
                                }

                                // All three branches create a new dialog; only a dialog that is
                                // still showing is dismissed first, so at most one error dialog
                                // stays visible.
                                if (currentDialog == null) {
                                    currentDialog = AppUtils.createAlertDialog(buildAlertDialog(getString(R.string.wprowadzone_kody_pin_niezgodne)));
                                    activity.styleDialog(currentDialog);
                                } else if (!currentDialog.isShowing()) {
                                    currentDialog = AppUtils.createAlertDialog(buildAlertDialog(getString(R.string.wprowadzone_kody_pin_niezgodne)));
                                    activity.styleDialog(currentDialog);
                                } else {
                                    currentDialog.dismiss();
                                    currentDialog = AppUtils.createAlertDialog(buildAlertDialog(getString(R.string.wprowadzone_kody_pin_niezgodne)));
                                    activity.styleDialog(currentDialog);
                                }
                            }
                        } else {
                            // Cleared before the dialog, so the next attempt starts from an empty
                            // field.
                            pinDialer.getInputEditText().setText("");

                            if (activity.isFinishing() || activity.isDestroyed()) {
                                return;
                            }

                            if (currentDialog == null) {
                                currentDialog = AppUtils.createAlertDialog(buildAlertDialog(getString(R.string.prosty_pin)));
                                activity.styleDialog(currentDialog);
                            } else if (!currentDialog.isShowing()) {
                                currentDialog = AppUtils.createAlertDialog(buildAlertDialog(getString(R.string.prosty_pin)));
                                activity.styleDialog(currentDialog);
                            } else {
                                currentDialog.dismiss();
                                currentDialog = AppUtils.createAlertDialog(buildAlertDialog(getString(R.string.prosty_pin)));
                                activity.styleDialog(currentDialog);
                            }
                        }
                    }
                    else
                    {
                        // A wrong length also clears the field before the message.
                        pinDialer.getInputEditText().setText("");

                        if (activity.isFinishing() || activity.isDestroyed())
                        {
                            return;
                        }

                        if (currentDialog == null) {
                            currentDialog = AppUtils.createAlertDialog(buildAlertDialog(getString(R.string.zpin2)));
                            activity.styleDialog(currentDialog);
                        } else if (!currentDialog.isShowing()) {
                            currentDialog = AppUtils.createAlertDialog(buildAlertDialog(getString(R.string.zpin2)));
                            activity.styleDialog(currentDialog);
                        } else {
                            currentDialog.dismiss();
                            currentDialog = AppUtils.createAlertDialog(buildAlertDialog(getString(R.string.zpin2)));
                            activity.styleDialog(currentDialog);
                        }
                    }
                } catch (Exception ex) {
                    // Any exception in the handler is printed and swallowed, leaving the screen as
                    // it was.
                    ex.printStackTrace();
                }
            }
        });
    }
}
