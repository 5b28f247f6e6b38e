/*
 * Shows the outcome of a smart-card transaction confirmation inside SmartCardActivity and decides
 * where the user goes next. onViewCreated reads the bank code, styles the views through b() and
 * gets the vibrator. It then passes the arguments' accepted flag, error text and Task to
 * showResult(Boolean), which colours the panel, fills the texts and wires the buttons, and a()
 * afterwards replaces the dashboard button's listener. Non-ATM results go back to the scan screen
 * after one second through a Handler, while a withdrawal vibrates and closes the activity after 30
 * seconds unless a button is pressed first. handler, vibrator and autoCloseTimer are shared state,
 * released by stopVibrationAndTimers() from the buttons, the timer's end and lifecycle teardown.
 */
package pl.alnedex.mobile2.fragment.smartcard;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import java.text.SimpleDateFormat;
import java.util.Date;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.activities.SmartCardActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Task;
import pl.alnedex.mobile2.theme.ThemeColors;

public class SmartCardResultFragment extends Fragment {

    /**
     * Set in onViewCreated from getActivity(); the listeners check it for null before finishing or
     * starting activities.
     */
    SmartCardActivity activity;

    private View rootView;

    /**
     * Parcelable from the "smartNotification" argument; its description must split into at least
     * two parts, or showResult throws and onViewCreated finishes the activity.
     */
    private Task notification;

    private RelativeLayout resultLayout;
    private ImageView resultImage;
    private TextView resultText1;
    private TextView resultText2;
    private TextView resultText3;

    private ConstraintLayout yesButton;
    private ConstraintLayout noButton;
    private TextView yesButtonText;
    private TextView noButtonText;

    /**
     * Copied from the "smartAccepted" argument, which is false when the key is absent.
     */
    private Boolean accepted = false;

    private SimpleDateFormat dateFormat;

    Vibrator vibrator;
    private CountDownTimer autoCloseTimer;
    private Handler handler;

    private boolean pending = false;

    private String unusedText1 = "";
    private String unusedText2 = "";
    private String unusedText3 = "";
    /**
     * When the arguments carry it, it replaces the generic rejection text.
     */
    private String errorDesc;

    /**
     * Overwritten from resources in onViewCreated; "0000" matches none of the branches in
     * showResult, so the default red and the accent colour apply.
     */
    private String bankCode = "0000";

    int themeStyle;
    /**
     * Both defaults are replaced in b() from theme attributes; the secondary one is later parsed
     * by Color.parseColor, so the attribute must yield a colour string.
     */
    private String textColorPrimary = "#414141";
    private String textColorSecondary = "#929090";

    public SmartCardResultFragment() {
        // Minute precision in the default locale; used for the task end time in the first result
        // line.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        this.themeStyle = R.style.LightTheme;
    }

    /**
     * Runs after showResult(Boolean) and replaces its dashboard listener. This one stops the
     * vibration, timer and pending return, then starts MainActivity without finishing this
     * activity.
     */
    private void a() {

        this.noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                stopVibrationAndTimers();
                if(activity != null) {
                    Intent i = new Intent(activity, MainActivity.class);
                    startActivity(i);
                }
            }
        });
    }

    private void showResult(Boolean accepted) {

        // Rejection colour, used only in the rejected branch; the bank checks below may replace it
        // together with the icon tint.
        int color = Color.parseColor("#E10A0A");

        int accentColor = ThemeColors.getInstance().getAccentColor();

        // Bank-specific colours for the rejected state and for the icon tint
        if(this.bankCode.equalsIgnoreCase("8762")) {
            color = ThemeColors.getInstance().getAccentColor();

            accentColor = Color.parseColor(this.textColorSecondary);
        }
        else if(this.bankCode.equalsIgnoreCase("9511")) {
            color = Color.parseColor("#780500");

            accentColor = Color.parseColor(this.textColorSecondary);
        }
        else if(this.bankCode.equalsIgnoreCase("9206")) {
            color = Color.parseColor("#E31F25");

            accentColor = Color.parseColor(this.textColorSecondary);
        }
        else if(this.bankCode.equalsIgnoreCase("8149")) {
            color = Color.parseColor("#F39200");

            accentColor = ThemeColors.getInstance().getAccentColor();
        }

        int backgroundColor = Color.parseColor("#F3F5F8");

        // Any theme other than LightTheme gets the dark panel base.
        if(themeStyle != R.style.LightTheme) {
            backgroundColor = Color.parseColor("#3c3c3c");
        }

        // The description parts are separated by the 0x19 control character
        String descParts[] = this.notification.getDescription().split(Character.toString((char) 25));

        // descParts[1] is the second segment of the description; a description without the
        // separator throws here.
        resultText1.setText(dateFormat.format(new Date(this.notification.getEndTime())) + "\n" + descParts[1]);

        if (accepted) {

            try {

                // A ratio of 0.95 keeps 5% of the tint. For example, the default red #E10A0A over
                // #F3F5F8 gives about #F2E9EC, since red is 0.05*225 + 0.95*243 ≈ 242.
                int resultColor = ColorUtils.blendARGB(accentColor, backgroundColor, 0.95f);
                DrawableCompat.setTint(this.resultImage.getDrawable(), accentColor);

                GradientDrawable resultLayoutBackground = (GradientDrawable) this.resultLayout.getBackground();
                resultLayoutBackground.setColor(resultColor);

                this.resultText2.setText(getString(R.string.transakcja_przyjeta));

                // Sets the active item's level to 1 on acceptance; if that lookup throws, the
                // catch below drops the rest of this branch silently.
                App.component.app().findActiveItem().setLevel(1);

                // Withdrawal only: the scan button is hidden and startVibrationAndAutoClose() starts the repeating
                // vibration and the 30 s close timer.
                if (descParts[0].trim().startsWith("atm_wyplata")) {

                    this.resultText3.setVisibility(View.VISIBLE);
                    this.resultText3.setTextColor(ThemeColors.getInstance().getAccentColor());
                    this.resultText3.setText(R.string.pamietaj_o_odebraniu_gotowki);

                    yesButton.setVisibility(View.GONE);
                    this.startVibrationAndAutoClose();

                } else {

                    this.resultText3.setVisibility(View.GONE);
                }

                noButton.setVisibility(View.VISIBLE);
                noButtonText.setText(getString(R.string.przejdz_do_pulpitu));
            }
            catch(Exception ex) {

            }
        }
        else {
            // Same 5% tint as the accepted panel, but from the bank's rejection colour.
            int resultColor = ColorUtils.blendARGB(color, backgroundColor, 0.95f);

            // Only rejection swaps the icon; acceptance keeps the layout's icon and only tints it.
            this.resultImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_nok, getActivity().getApplicationContext().getTheme()));
            DrawableCompat.setTint(this.resultImage.getDrawable(), color);

            GradientDrawable resultLayoutBackground = (GradientDrawable) this.resultLayout.getBackground();
            resultLayoutBackground.setColor(resultColor);

            this.resultText2.setText(getString(R.string.operacja_odrzucona));

            if (this.errorDesc != null) this.resultText2.setText(this.errorDesc);

            noButton.setVisibility(View.VISIBLE);
            noButtonText.setText(getString(R.string.przejdz_do_pulpitu));
        }

        // The dashboard button stays only for ATM results. For example, "atm_wplata_2" keeps it,
        // while "atm_wplata_1" hides it because this check needs an exact, case-insensitive match.
        // Other results leave through the delayed return.
        if (!(descParts[0].trim().startsWith("atm_wyplata") || descParts[0].trim().equalsIgnoreCase("atm_wplata_2"))) {

            this.noButton.setVisibility(View.GONE);
        }

        if(this.notification != null) {

            // Unless this is an ATM operation, go back to scanning for the next operation
            handler = new Handler();
            // Posted 1000 ms later; stopVibrationAndTimers() and the scan button remove it, so the
            // screen does not navigate twice.
            handler.postDelayed(new Runnable() {
                public void run() {

                    String descParts[] = notification.getDescription().split(Character.toString((char) 25));
                    if (!(descParts[0].trim().startsWith("atm_wyplata") || descParts[0].trim().startsWith("atm_wplata_2"))) {

                        // The activity's selected position counts the operations; when an
                        // increment reaches 5, for example 4 to 5, the activity is finished.
                        activity.setSelectedPosition(activity.getSelectedPosition() + 1);
                        if (activity.getSelectedPosition() >= 5) {
                            activity.finish();
                        }

                        // Every address of the active item is deactivated before the scan screen
                        // is shown again.
                        for (Task ttt : App.component.app().findActiveItem().getAddresses()) {

                            ttt.setActive(false);
                        }

                        Bundle bundle = new Bundle();
                        // "nextOperation" tells the scan screen it was reached from a finished
                        // result.
                        bundle.putBoolean("nextOperation", true);
                        Navigation.findNavController(getActivity(), R.id.my_nav_host_smartcard_fragment).navigate(R.id.action_smartCardResultFragment_to_smartCardScanFragment, bundle);
                    }
                }
            }, 1000);
        }

        // Temporary: a() replaces this listener once showResult(Boolean) returns.
        this.noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                stopVibrationAndTimers();
                if(activity != null) {
                    activity.finish();
                }
            }
        });

        this.yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancels the pending automatic return so this manual navigation is the only one.
                // The vibration needs no stop here, because the vibrating withdrawal path hides
                // this button.
                if(handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }

                for(Task ttt : App.component.app().findActiveItem().getAddresses()) {

                    ttt.setActive(false);
                }

                Bundle bundle = new Bundle();
                bundle.putBoolean("nextOperation", true);
                Navigation.findNavController(getActivity(), R.id.my_nav_host_smartcard_fragment).navigate(R.id.action_smartCardResultFragment_to_smartCardScanFragment, bundle);
            }
        });
    }

    /**
     * Resolves the theme, reads the two text colours and binds and styles the views. It must run
     * before showResult(Boolean), which uses these fields.
     */
    private void b(View view) {

        this.themeStyle = R.style.LightTheme;

        try {
            // On failure themeStyle stays LightTheme, and the light backgrounds apply.
            this.themeStyle = App.component.clock().resolveThemeResId(this.getActivity());
        }
        catch(Exception ex) {

        }

        // obtainStyledAttributes reads from the given style resource rather than the activity's
        // current theme; each TypedArray is recycled before the variable is reused.
        TypedArray a = this.activity.getTheme().obtainStyledAttributes(this.themeStyle, new int[]{R.attr.text2pom});
        this.textColorPrimary = a.getString(0);
        a.recycle();

        a = this.activity.getTheme().obtainStyledAttributes(this.themeStyle, new int[]{R.attr.text5pom});
        this.textColorSecondary = a.getString(0);
        a.recycle();


        activity.updateToolbarText(getString(R.string.potwierdzenie_transakcji));

        this.resultText1 = (TextView) view.findViewById(R.id.smartcard_wynik_text1);
        this.resultText2 = (TextView) view.findViewById(R.id.smartcard_wynik_text2);
        this.resultText3 = (TextView) view.findViewById(R.id.smartcard_wynik_text3);
        this.resultText3.setVisibility(View.GONE);
        this.resultLayout = (RelativeLayout) view.findViewById(R.id.smartcard_wynik_cl);
        this.resultImage = (ImageView) view.findViewById(R.id.smartcard_wynik_image);

        this.noButton = (ConstraintLayout) view.findViewById(R.id.nie_button);
        this.noButtonText = (TextView) view.findViewById(R.id.nie_button_text);

        this.yesButton = (ConstraintLayout) view.findViewById(R.id.tak_button);
        // The scan button is outlined with a 3 px stroke and filled with the accent colour.
        GradientDrawable d = (GradientDrawable) this.yesButton.getBackground();
        d.setStroke(3, ThemeColors.getInstance().getAccentColor());
        d.setColor(ThemeColors.getInstance().getAccentColor());
        this.yesButtonText = (TextView) view.findViewById(R.id.tak_button_text);

        try {

            // The dashboard button gets an accent outline and text over a white fill in the light
            // theme, or over a dark fill otherwise.
            if (this.themeStyle == R.style.LightTheme) {

                this.noButtonText.setTextColor(ThemeColors.getInstance().getAccentColor());
                GradientDrawable d2 = (GradientDrawable) this.noButton.getBackground();
                d2.setStroke(3, ThemeColors.getInstance().getAccentColor());
                d2.setColor(Color.parseColor("#ffffff"));
            } else {
                this.noButtonText.setTextColor(ThemeColors.getInstance().getAccentColor());
                GradientDrawable d2 = (GradientDrawable) this.noButton.getBackground();
                d2.setStroke(3, ThemeColors.getInstance().getAccentColor());
                d2.setColor(Color.parseColor("#313131"));
            }
        }
        catch(Exception ex) {

            ex.printStackTrace();
        }
    }

    private void startVibrationAndAutoClose() {

        long[] pattern = {0, 200, 5000};
        // Repeat index 0 loops the whole pattern: no delay, a 200 ms buzz, then a 5000 ms pause.
        // That is one buzz every 5.2 s, about six within the 30 s timer.
        vibrator.vibrate(pattern, 0);

        // Ticks are ignored; only onFinish acts, stopping everything and finishing the activity.
        this.autoCloseTimer = new CountDownTimer(30*1000, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {

                stopVibrationAndTimers();

                if(activity != null) {
                    activity.finish();
                }
            }
        };

        autoCloseTimer.start();
    }

    /**
     * Stops the vibration, the close timer and the delayed return to scanning. The null check
     * covers results where startVibrationAndAutoClose() never started a timer.
     */
    private void stopVibrationAndTimers() {

        if(this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }

        vibrator.cancel();

        if(this.autoCloseTimer != null) {
            this.autoCloseTimer.cancel();
        }
    }

    /**
     * Teardown may call stopVibrationAndTimers() several times; cancelling an already cancelled
     * timer, vibration or handler has no further effect.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        this.stopVibrationAndTimers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_smart_card_result, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.rootView = view;

        this.activity = (SmartCardActivity) getActivity();

        // Must be read before showResult(Boolean), which picks its colours from it.
        this.bankCode = getResources().getString(R.string.bank_knr);

        this.b(view);

        // Must be obtained before showResult(Boolean), because the withdrawal path vibrates at once.
        vibrator = (Vibrator)this.activity.getSystemService(Context.VIBRATOR_SERVICE);

        try {

            if (this.getArguments() != null) {

                this.accepted = getArguments().getBoolean("smartAccepted");
                this.errorDesc = getArguments().getString("errorDesc");
                this.notification = getArguments().getParcelable("smartNotification");

                this.showResult(this.accepted);

                // Runs after showResult(Boolean), so its dashboard listener replaces the one that only
                // finishes the activity.
                this.a();

            } else {

                // Without arguments there is nothing to show, so the activity closes.
                if(activity != null) {
                    activity.finish();
                }
            }
        }
        catch(Exception ex) {

            // Any failure while building the result, such as a short description or a missing
            // notification, closes the activity rather than leaving a half-filled screen.
            ex.printStackTrace();

            if(activity != null) {
                activity.finish();
            }
        }
    }

    /**
     * Also stops the vibration and timers, in case the fragment detaches without the view
     * callbacks.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        this.stopVibrationAndTimers();
    }

    /**
     * Leaving the view, for example by navigating to the scan screen, cancels the buzz, the 30 s
     * close and any pending return.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        this.stopVibrationAndTimers();
    }
}
