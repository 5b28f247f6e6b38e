/*
 * Shows a single switch for turning fingerprint login on or off, and sends the change through the
 * app repository. onActivityCreated finds the views and sets the switch's starting state from the
 * device's fingerprint support and the session's stored fingerprint data. Only then does it attach
 * the change listener. Turning the switch on while fingerprint login is available navigates to
 * bioFingerFragment; any other change calls sendBioRequest with "disable". That request's callback
 * sets the switch again and navigates to bioWynikFragment with a text for the outcome.
 * biometricHelper is created only on API 23 and up and stays null below it.
 */
package pl.alnedex.mobile2.fragment.bio;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.Navigation;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.BioActivity;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.FingerprintHelper;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MySwitchCompat;
import pl.alnedex.mobile2.view.WaitDialog;

public class BioSwitchFragment extends Fragment {

    private View rootView;
    BioActivity activity;

    private FrameLayout toolbarMenu;
    private ImageView toolbarImage;
    private TextView toolbarText;

    private CardView bioCard;
    private TextView bioLabel;
    private TextView bioSwitchText;
    private MySwitchCompat bioSwitch;

    /**
     * Null until setupBiometricSwitch runs on API 23 or higher; the listener checks it for null
     * and isBiometricEnabled treats null as unavailable.
     */
    private FingerprintHelper biometricHelper;
    /**
     * Shown by the repository callback's refresh and dismissed in its setData; created in
     * initViews with the theme id from App.component.clock().
     */
    WaitDialog progressDialog;

    private String actionText = "";

    private String textColor = "#414141";
    int theme = R.style.LightTheme;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bio_switch, container, false);
        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: activity must be set before initViews, initViews binds bioSwitch for the
        // next two steps, and the listener is attached last so the setChecked calls during setup
        // start no request or navigation. Any exception silently skips the remaining steps.
        try {
            activity = (BioActivity) getActivity();
            initViews(rootView);
            setupBiometricSwitch();
            setupSwitchListener();
        } catch (Exception ignored) {
        }
    }

    private void setupBiometricSwitch() {
        // Below API 23 neither branch runs, so the switch stays enabled and unchecked and every
        // toggle goes to the disable request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            biometricHelper = new FingerprintHelper();
            if (biometricHelper.canUseFingerprintLogin()) {
                // Starts checked only when the device supports fingerprint login and the session's
                // credentials hold non-blank fingerprint data; otherwise it keeps the unchecked
                // state set in initViews.
                boolean isEnabled = isBiometricEnabled() && !App.component.session().getSession().getCredentials().getFingerprintData().trim().equalsIgnoreCase("");
                bioSwitch.setChecked(isEnabled);
            } else {
                // Swallow drag gestures so the disabled switch cannot be toggled
                bioSwitch.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return event.getActionMasked() == MotionEvent.ACTION_MOVE;
                    }
                });
                // Disabling alone stops taps; together with the touch listener above, the switch
                // cannot be moved at all.
                bioSwitch.setEnabled(false);
            }
        }
    }

    private void initViews(View rootView) {
        progressDialog = new WaitDialog(activity, App.component.clock().resolveThemeResId(activity));
        theme = R.style.LightTheme;
        // Falls back to LightTheme if the activity's own theme can't be read from the package
        // manager; the chosen theme supplies the text2pom attribute read next.
        try {
            final ActivityInfo info = activity.getPackageManager().getActivityInfo(
                    activity.getComponentName(), 0);
            theme = info.getThemeResource();
        } catch (Exception ignored) {
        }
        TypedArray a = activity.getTheme().obtainStyledAttributes(theme, new int[]{R.attr.text2pom});
        textColor = a.getString(0);
        // The TypedArray has to be recycled once its value has been read.
        a.recycle();
        toolbarImage = rootView.findViewById(R.id.new_toolbar_image);
        toolbarText = rootView.findViewById(R.id.new_toolbar_text);
        toolbarMenu = rootView.findViewById(R.id.new_toolbar_menu);
        setupToolbar();
        bioCard = rootView.findViewById(R.id.bio_card);
        bioLabel = rootView.findViewById(R.id.bio_label);
        bioSwitchText = rootView.findViewById(R.id.bio_switch_text);
        bioSwitch = rootView.findViewById(R.id.bio_switch);
        // Reset before any listener exists, so this call triggers no callback.
        bioSwitch.setChecked(false);
    }

    private void setupSwitchListener() {
        bioSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // True only for a switch turned on while fingerprint login is usable; on API below
                // 23, biometricHelper is null, so even turning it on sends the disable request.
                boolean isEnabled = isBiometricEnabled() && isChecked;
                if (isEnabled) {
                    Bundle arg = new Bundle();
                    arg.putString("akcja", "");
                    arg.putBoolean("wynik", true);
                    arg.putString("text1", getString(R.string.biometria_wylaczona));
                    arg.putString("text2", "");
                    arg.putString("text3", "");
                    // Looks up the activity's nav host rather than this fragment's view, so it
                    // depends on activity having been set in onActivityCreated.
                    Navigation.findNavController(activity, R.id.bio_nav_host_fragment).navigate(R.id.action_bioSwitchFragment_to_bioFingerFragment, arg);
                } else {
                    // Fingerprint, device id and data are all passed empty, so sendBioRequest
                    // takes its single-part branch.
                    sendBioRequest("disable", "", "", "");
                }
                // Reports the resulting state to the helper after either branch has started its
                // work.
                if (biometricHelper != null)
                    biometricHelper.onAuthStateChanged(isEnabled);
            }
        });
    }

    private void sendBioRequest(String action, String fingerprint, String deviceId, String data) {
        // A fingerprint equal to "error" in any letter case sends nothing and leaves the switch
        // where the user put it.
        if (!fingerprint.equalsIgnoreCase("error")) {
            String[] finger = new String[2];

            int configLevel = 1;
            try {
                // Level is read from secure preferences under the user id followed by "15"; a
                // missing or non-numeric value keeps the default 1.
                configLevel = Integer.parseInt(SecurePreferences.companion.getInstance().getString(App.component.session().getSession().getUserId() + "15"));

            } catch (Exception ignored) {
            }

            // From config level 2 on, the value holds two parts separated by '#'
            try {
                // Example: "ab#cd" at level 2 gives "ab" and "cd"; the same string at level 1, or
                // one with '#' at index 0, goes as a whole as the first part with "" as the
                // second.
                if (fingerprint.indexOf("#") > 0 && configLevel >= 2) {
                    finger = fingerprint.split("#");
                    try {
                        if (finger[0] == null)
                            finger[0] = "";
                        if (finger[1] == null)
                            finger[1] = "";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    finger[0] = fingerprint;
                    finger[1] = "";
                }
            } catch (Exception e) {
                e.printStackTrace();
                finger[0] = "";
                finger[1] = "";
            }
            // The anonymous ScreenHost is the callback for this request: refresh shows the wait
            // dialog and setData reports the result. The remaining members return null or false.
            App.component.repository().setBiometrics(action, finger[0], deviceId, data, finger[1], new ScreenHost<Boolean>() {
                @Override
                public AppCompatActivity getHostActivity() {
                    return activity;
                }

                @Override
                public Customer getUser() {
                    return null;
                }

                @Override
                public ViewGroup getContainer() {
                    return null;
                }

                @Override
                public MutableLiveData<Customer> getUserLiveData() {
                    return null;
                }

                @Override
                public void refresh() {
                    if (progressDialog != null)
                        progressDialog.show();
                }

                @Override
                public MedicalRecord getCurrentPost() {
                    return null;
                }

                @Override
                public boolean isActive() {
                    return false;
                }

                @Override
                public void setData(Boolean success) {
                    if (progressDialog != null)
                        progressDialog.dismiss();

                    // setChecked fires the listener from setupSwitchListener whenever the checked
                    // state actually changes, which runs its matching branch again.
                    bioSwitch.setChecked(success);

                    Bundle arg = new Bundle();
                    // Both branches set the same keys and differ only in text1, which
                    // bioWynikFragment shows in its first text view.
                    if (!success) {
                        arg.putString("akcja", "");
                        arg.putBoolean("wynik", true);
                        arg.putString("text1", getString(R.string.biometria_wylaczona));
                        arg.putString("text2", "");
                        arg.putString("text3", "");
                    } else {
                        arg.putString("akcja", "");
                        arg.putBoolean("wynik", true);
                        arg.putString("text1", getString(R.string.biometria_wlaczona));
                        arg.putString("text2", "");
                        arg.putString("text3", "");
                    }
                    Navigation.findNavController(activity, R.id.bio_nav_host_fragment).navigate(R.id.action_bioSwitchFragment_to_bioWynikFragment, arg);
                }
            });
        }
    }

    private void setupToolbar() {
        toolbarText.setText(getString(R.string.fingerprint_login));
        toolbarMenu.setVisibility(View.GONE);
        Drawable arrow = toolbarImage.getDrawable();
        // The back arrow is tinted with the theme accent color; tapping it finishes the whole
        // activity rather than popping the navigation stack.
        DrawableCompat.setTint(arrow, ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });
    }


    /**
     * True only when the helper exists and reports fingerprint login usable; the check is made
     * again on each call.
     */
    private boolean isBiometricEnabled() {
        return biometricHelper != null && biometricHelper.canUseFingerprintLogin();
    }

    /**
     * These lifecycle overrides only call through to Fragment; all setup happens in
     * onActivityCreated.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
