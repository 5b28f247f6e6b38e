/*
 * Shows an incoming transaction authorization request, read from a parcelable PushMessage
 * argument, and gives the user a limited time to confirm or reject it. onViewCreated first has
 * initViews look up and theme the views. Then showNotification works out the remaining time from
 * the message's creation time and expiration delay, fills the labels and starts a
 * BlikCountDownTimer, whose ticks drive the progress bar and the m:ss text. Confirm cancels the
 * timer and navigates on with the same message. Reject and timer expiry both report back through
 * the hosting BlikActivity's sendBlik. The state field is shared between the timer and
 * showNotification.
 */
package pl.alnedex.mobile2.fragment.blik;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.BlikActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.view.MyAmountTextView;

public class NotificationBlikFragment extends Fragment {

    /**
     * Records whether a BlikCountDownTimer is running: STARTED is set in the timer's constructor
     * and on every tick, STOPPED only in onFinish.
     */
    private enum AuthState {
        STARTED, STOPPED
    }

    private AuthState state = AuthState.STOPPED;
    private MyAmountTextView amountText;
    private TextView typeText;
    private TextView recipientText;
    private TextView recipientLine1;
    private TextView recipientLine2;
    private TextView recipientLine3;
    private TextView urlText;
    private TextView titleText;
    private TextView feeText;
    private ProgressBar progressBar;
    private TextView progressText;
    private ConstraintLayout confirmButton;
    private ConstraintLayout rejectButton;
    /**
     * Message read from the arguments under the key "blikNotification"; the click listeners and
     * onFinish read it again to build their sendBlik calls.
     */
    private PushMessage notification;
    private TextView recipientLabel, urlLabel, titleLabel;
    private BlikActivity activity;

    private TextView rejectButtonText;
    /**
     * Whole seconds left, as computed in showNotification, never above the message's expiration
     * delay.
     */
    private int remainingSeconds;
    private Calendar calendar;
    /**
     * Null until showNotification starts a timer; cleared again in onDestroyView.
     */
    private BlikCountDownTimer countDownTimer = null;
    private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private String statusText = "";
    private String defaultTextColor = "#414141";
    private ConstraintLayout progressLayout;
    /**
     * Defaults to LightTheme; initViews replaces it with the resolved theme and compares against
     * LightTheme to pick light or dark colors.
     */
    int theme = R.style.LightTheme;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_notification_blik, container,
                false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        // The host must be a BlikActivity; this cast sits outside the try block, so any other host
        // throws here instead of finishing.
        activity = (BlikActivity) getActivity();
        activity.setToolbarTitle("");
        // Must run before showNotification, which writes into every view that initViews looks up.
        initViews(view);
        // A missing argument bundle, a missing message, or any exception while showing it finishes
        // the activity, so the screen is never left up without a message.
        try {
            if (getArguments() != null) {
                notification = getArguments().getParcelable("blikNotification");
                if (notification != null) {
                    showNotification(notification);
                    // Listeners are attached even when showNotification takes the expired branch,
                    // but there both buttons are hidden and cannot be tapped.
                    setClickListeners();
                } else
                    activity.finish();
            } else
                activity.finish();
        } catch (Exception e) {
            e.printStackTrace();
            activity.finish();
        }
    }

    /**
     * Both handlers cancel the running timer first, so onFinish cannot later send a TIMEOUT after
     * the user has already answered.
     */
    private void setClickListeners() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (notification != null) {
                    countDownTimer.cancel();
                    Bundle bundle = new Bundle();
                    // The confirm screen receives the same message under the same key that this
                    // fragment reads.
                    bundle.putParcelable("blikNotification", notification);
                    Navigation
                            .findNavController(getActivity(), R.id.my_nav_host_fragment)
                            .navigate(R.id.action_notificationBlikFragment_to_confirmGenerateBlikFragment,
                                    bundle);
                }
            }
        });
        rejectButton.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (notification != null) {
                            countDownTimer.cancel();
                            try {
                                // Rejecting sends the message's own acceptance value with an empty
                                // last argument; if building that call throws, it is repeated with
                                // "false" as the acceptance.
                                activity.sendBlik("", notification.getTransactionId(),
                                        notification.getRequestId(), notification.getAcceptance(), "");
                            } catch (Exception e) {
                                e.printStackTrace();
                                activity.sendBlik("", notification.getTransactionId(),
                                        notification.getRequestId(), "false","");
                            }
                        }
                    }
                });
    }

    /**
     * Computes the time left, starts the countdown and fills every field, or switches to an
     * expired or timeout layout when no time is left or no message is given.
     */
    private void showNotification(PushMessage msg) {
        if (msg != null) {
            if (App.component.app().getSession() != null) {
                // The session's status is set to 1 only when its transaction id matches the
                // message's, compared case-insensitively.
                if (App.component.app().getSession().getTransactionId().equalsIgnoreCase(msg.getTransactionId())) {
                    App.component.app().getSession().setStatus(1);
                }
            }
            calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getDefault());
            long timeToEnd;
            try {
                // createdAt is read as Europe/Warsaw time whatever the device zone is. The time
                // left is creation plus the delay in ms, minus the current time corrected by the
                // session's time offset. Example: created at 10:00:00 with a delay of 120, and a
                // corrected now of 10:00:30, gives 90000 ms.
                SimpleDateFormat sdf = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("Europe/Warsaw"));
                Date date = sdf.parse(msg.getCreatedAt());
                // creation time plus expiration delay, corrected by the stored time offset
                timeToEnd = date.getTime()
                        + (Integer.parseInt(msg.getExpirationDelay()) * 1000) - (System.currentTimeMillis() - App.component.session().getTimeOffset());

            } catch (Exception e) {
                // A failed date parse falls back to the full delay; if the delay itself is not
                // numeric this line throws too, and onViewCreated's catch finishes the activity.
                timeToEnd = (Integer.parseInt(msg.getExpirationDelay()) * 1000);
            }


            remainingSeconds = (int) timeToEnd / 1000;
            // Caps the countdown at the full delay. Example: with a delay of 120, a computed 150 s
            // is cut back to 120000 ms and 120 s.
            if (remainingSeconds > Integer.parseInt(msg.getExpirationDelay())) {
                timeToEnd = (Integer.parseInt(msg.getExpirationDelay()) * 1000);
                remainingSeconds = Integer.parseInt(msg.getExpirationDelay());
            }
            try {
                // The maximum is in seconds, so every progress value set later is in seconds as
                // well.
                progressBar.setMax(Integer.parseInt(msg.getExpirationDelay()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (timeToEnd > 0) {
                // Any earlier timer is replaced whatever its state; it is cancelled first only
                // when the state is STARTED.
                if (countDownTimer != null) {
                    if (state == AuthState.STARTED) {
                        countDownTimer.cancel();
                        // Starts the bar at elapsed seconds. Example: a maximum of 120 with 90 s
                        // left gives 30.
                        progressBar.setProgress(progressBar.getMax()
                                - (int) (timeToEnd / 1000));
                        countDownTimer = new BlikCountDownTimer(timeToEnd);
                        countDownTimer.start();
                    } else if ((state == AuthState.STOPPED)) {
                        progressBar.setProgress(progressBar.getMax()
                                - (int) (timeToEnd / 1000));
                        countDownTimer = new BlikCountDownTimer(timeToEnd);
                        countDownTimer.start();
                    }
                } else {
                    countDownTimer = new BlikCountDownTimer(timeToEnd);
                    countDownTimer.start();
                }
                typeText.setText(msg.getTypeText());

                // For POS_RETURN and WEB_RETURN, after trimming and ignoring case, the headline is
                // overridden and the label uses the nadawca string instead of odbiorca.
                if (msg.getTransactionType().trim().equalsIgnoreCase("POS_RETURN") || msg.getTransactionType().trim().equalsIgnoreCase("WEB_RETURN")) {
                    typeText.setText(getString(R.string.potwierdz_zwrot_blik));
                    recipientLabel.setText(getString(R.string.nadawca));
                } else recipientLabel.setText(getString(R.string.odbiorca));
                try {
                    // "PLN" is stripped from the amount and passed as a separate currency. Masking
                    // with 0xFFFFFF drops the alpha byte from the primary color, so 0xFF1A2B3C is
                    // formatted as "#1A2B3C".
                    App.component.clock().setAmountText(
                            msg.getAmount().replace("PLN", ""),
                            "PLN",
                            String.format("#%06X",
                                    (0xFFFFFF & ThemeColors.getInstance().getPrimaryColor())), false, activity.getWindow().getDecorView(), R
                                    .id.blik_auth_kwota);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                recipientText.setText(msg.getRecipient());
                // Each optional recipient line is shown only when it is non-blank after trimming.
                // A null getter result would throw here and end up in onViewCreated's catch.
                if (!msg.getRecipientLine1().trim().equalsIgnoreCase("")) {
                    recipientLine1.setVisibility(View.VISIBLE);
                    recipientLine1.setText(msg.getRecipientLine1());
                } else {
                    recipientLine1.setVisibility(View.GONE);
                }
                if (!msg.getRecipientLine2().trim().equalsIgnoreCase("")) {
                    recipientLine2.setVisibility(View.VISIBLE);
                    recipientLine2.setText(msg.getRecipientLine2());
                } else {
                    recipientLine2.setVisibility(View.GONE);
                }

                // The third recipient line is hidden in every case.
                recipientLine3.setVisibility(View.GONE);

                // The URL row is also hidden when the text is the literal word "null".
                if (!msg.getUrl().trim().equalsIgnoreCase("") && !msg.getUrl().trim().equalsIgnoreCase("null")) {
                    urlLabel.setVisibility(View.VISIBLE);
                    urlText.setVisibility(View.VISIBLE);
                    urlText.setText(msg.getUrl());
                } else {
                    urlLabel.setVisibility(View.GONE);
                    urlText.setVisibility(View.GONE);
                }

                if (msg.getTitle().trim().equalsIgnoreCase("")) {
                    titleLabel.setVisibility(View.GONE);
                    titleText.setVisibility(View.GONE);
                } else {
                    titleLabel.setVisibility(View.VISIBLE);
                    titleText.setVisibility(View.VISIBLE);
                    titleText.setText(msg.getTitle());
                }

                if (!msg.getFee().trim().equalsIgnoreCase("")) {
                    feeText.setVisibility(View.VISIBLE);
                    // The fee is shown as "+ ", the przewidywana_prowizja string, a space, then
                    // the fee value.
                    feeText.setText("+ " + getString(R.string.przewidywana_prowizja) + " " + msg.getFee());
                } else {
                    feeText.setVisibility(View.GONE);
                }

                App.component.app().stopTimer();
            } else {
                // authorization time has already run out
                typeText.setText(getString(R.string.uplynal_czas_na_autoryzacje));
                // No timer is started on this path, so no TIMEOUT is sent from here; the user only
                // sees the dialog with the zlecenie_wygaslo text.
                amountText.setVisibility(View.GONE);
                recipientText.setVisibility(View.GONE);
                recipientLine1.setVisibility(View.GONE);
                recipientLine2.setVisibility(View.GONE);
                recipientLine3.setVisibility(View.GONE);
                urlText.setVisibility(View.GONE);
                titleText.setVisibility(View.GONE);
                feeText.setVisibility(View.GONE);
                rejectButton.setVisibility(View.GONE);
                confirmButton.setVisibility(View.GONE);
                recipientLabel.setVisibility(View.GONE);
                urlLabel.setVisibility(View.GONE);
                titleLabel.setVisibility(View.GONE);
                activity.showLogoutDialog(getString(R.string.zlecenie_wygaslo));
            }
        } else {
            // Reached only when called with null; onViewCreated never does that, because it checks
            // the message first.
            typeText.setText(getString(R.string.uplynal_czas_na_autoryzacje));
            amountText.setVisibility(View.GONE);
            recipientText.setVisibility(View.GONE);
            recipientLine1.setVisibility(View.GONE);
            recipientLine2.setVisibility(View.GONE);
            recipientLine3.setVisibility(View.GONE);
            urlText.setVisibility(View.GONE);
            titleText.setVisibility(View.GONE);
            feeText.setVisibility(View.GONE);
            rejectButton.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
            recipientLabel.setVisibility(View.GONE);
            urlLabel.setVisibility(View.GONE);
            titleLabel.setVisibility(View.GONE);
            activity.showTimeoutDialog();
        }

    }

    /**
     * Inner class that writes the fragment's fields directly and ticks once per second. The
     * constructor marks the state STARTED before start() is called.
     */
    class BlikCountDownTimer extends CountDownTimer {
        BlikCountDownTimer(long millis) {
            super(millis, 1000);
            state = AuthState.STARTED;
        }

        @Override
        public void onFinish() {
            // Hides the request, shows the timeout dialog and reports the expiry with a "TIMEOUT"
            // reason. The outer catch swallows any exception here, so expiry never propagates out
            // of the callback.
            try {
                state = AuthState.STOPPED;
                amountText.setVisibility(View.GONE);
                recipientText.setVisibility(View.GONE);
                recipientLine1.setVisibility(View.GONE);
                recipientLine2.setVisibility(View.GONE);
                recipientLine3.setVisibility(View.GONE);
                urlText.setVisibility(View.GONE);
                titleText.setVisibility(View.GONE);
                feeText.setVisibility(View.GONE);
                rejectButton.setVisibility(View.GONE);
                confirmButton.setVisibility(View.GONE);
                activity.showTimeoutDialog();
                try {

                    activity.sendBlik("", notification.getTransactionId(),
                            notification.getRequestId(), notification.getAcceptance(), "TIMEOUT");
                } catch (Exception e) {
                    e.printStackTrace();
                    // Same fallback as reject: if reading the acceptance value throws, "false" is
                    // sent instead.
                    activity.sendBlik("", notification.getTransactionId(),
                            notification.getRequestId(), "false", "TIMEOUT");
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Splits the time left into minutes and seconds. Example: 125000 ms gives 125 s, which
            // is 2 minutes and 5 seconds, shown as "2:05".
            int seconds = (int) (millisUntilFinished / 1000);
            state = AuthState.STARTED;
            int remainder = seconds % 3600;
            int minutes = remainder / 60;
            int progress = remainder % 60;
            if (progressBar != null) {
                // max - (max - s) reduces to s, so each tick sets the bar to the remaining whole
                // seconds, e.g. 90.
                progressBar.setProgress(progressBar.getMax()
                        - (progressBar.getMax() - (int) (millisUntilFinished / 1000)));
            }
            // Zero-pads single-digit seconds so that 2 and 5 show as "2:05", not "2:5".
            if (progress <= 9)
                progressText.setText(minutes + ":0" + progress);
            else
                progressText.setText(minutes + ":" + progress);
        }
    }

    @Override
    public void onDestroyView() {
        // Drops this fragment's references to most views and to the timer once the view hierarchy
        // is torn down; a later showNotification then sees a null timer and creates a new one.
        super.onDestroyView();
        countDownTimer = null;
        recipientText = null;
        recipientLine1 = null;
        recipientLine2 = null;
        recipientLine3 = null;
        titleText = null;
        urlText = null;
        typeText = null;
        rejectButton = null;
        confirmButton = null;
        feeText = null;
        rootView = null;
    }

    /**
     * Resolves the theme, reads one theme attribute, looks up every view, and tints the progress
     * bar and both buttons from ThemeColors.
     */
    private void initViews(View view) {
        theme = R.style.LightTheme;
        try {
            // If theme resolution throws, the LightTheme default set just above stays in place.
            theme = App.component.clock().resolveThemeResId(activity);
        } catch (Exception e) {
        }
        // The TypedArray must be recycled after its single value is read.
        TypedArray a = activity.getTheme().obtainStyledAttributes(theme, new int[]{
                R.attr.text2pom,
        });
        defaultTextColor = a.getString(0);
        a.recycle();
        progressLayout = (ConstraintLayout) view.findViewById(R.id.blik_auth_progress_cl);
        progressBar = (ProgressBar) view.findViewById(R.id.blik_auth_progress);
        // Two-stop gradient, from the primary color to a brightened copy of it, used for the
        // progress fill.
        final int[] colors = new int[]{
                ThemeColors.getInstance().getPrimaryColor(),
                App.component.clock().brightenColorValue(ThemeColors.getInstance().getPrimaryColor())
        };
        // Requires the progress drawable to be a LayerDrawable whose layer 1 is a RotateDrawable
        // wrapping a GradientDrawable; layer 0 is treated as the track further down. Any other
        // layout throws ClassCastException out of this method.
        LayerDrawable progressDrawable = (LayerDrawable) progressBar.getProgressDrawable();
        GradientDrawable shape = (GradientDrawable) ((RotateDrawable) progressDrawable.getDrawable(1)).getDrawable();
        shape.setColors(colors);
        progressText = (TextView) view.findViewById(R.id.blik_auth_progress_text);
        typeText = (TextView) view.findViewById(R.id.blik_auth_typ);
        amountText = (MyAmountTextView) view.findViewById(R.id.blik_auth_kwota);

        recipientLabel = (TextView) view.findViewById(R.id.blik_auth_odbiorca_label);
        urlLabel = (TextView) view.findViewById(R.id.blik_auth_url_label);
        titleLabel = (TextView) view.findViewById(R.id.blik_auth_tytul_label);

        recipientText = (TextView) view.findViewById(R.id.blik_auth_odbiorca);
        recipientLine1 = (TextView) view.findViewById(R.id.blik_auth_odbiorca1);
        recipientLine2 = (TextView) view.findViewById(R.id.blik_auth_odbiorca2);
        recipientLine3 = (TextView) view.findViewById(R.id.blik_auth_odbiorca3);
        urlText = (TextView) view.findViewById(R.id.blik_auth_url);
        titleText = (TextView) view.findViewById(R.id.blik_auth_tytul);
        feeText = (TextView) view.findViewById(R.id.blik_auth_prowizja);
        rejectButton = (ConstraintLayout) view.findViewById(R.id.odrzuc_blik_auth_button);
        rejectButtonText = (TextView) view.findViewById(R.id.odrzuc_blik_button_text);
        confirmButton = (ConstraintLayout) view
                .findViewById(R.id.potwierdz_blik_auth_button);
        // The confirm button gets a 3 px primary-colored stroke and a primary fill, set on its
        // existing background drawable.
        GradientDrawable drawable = (GradientDrawable) confirmButton.getBackground();
        drawable.setStroke(3, ThemeColors.getInstance().getPrimaryColor());
        drawable.setColor(ThemeColors.getInstance().getPrimaryColor());
        try {
            // The light theme uses black timer text and a white fill for the reject button and the
            // track. Any other theme uses white text and #313131 for both.
            if (theme == R.style.LightTheme) {
                progressText.setTextColor(Color.parseColor("#000000"));
                rejectButtonText.setTextColor(ThemeColors.getInstance().getPrimaryColor());
                drawable = (GradientDrawable) rejectButton.getBackground();
                drawable.setStroke(3, ThemeColors.getInstance().getPrimaryColor());
                drawable.setColor(Color.parseColor("#ffffff"));
                Drawable progressBackground = progressDrawable.getDrawable(0);
                // The track may be a ShapeDrawable, GradientDrawable or ColorDrawable, each
                // colored through its own setter; any other type keeps its color.
                if (progressBackground instanceof ShapeDrawable) {
                    ((ShapeDrawable) progressBackground).getPaint().setColor(Color.parseColor("#ffffff"));
                } else if (progressBackground instanceof GradientDrawable) {
                    ((GradientDrawable) progressBackground).setColor(Color.parseColor("#ffffff"));
                } else if (progressBackground instanceof ColorDrawable) {
                    ((ColorDrawable) progressBackground).setColor(Color.parseColor("#ffffff"));
                }
            } else {
                progressText.setTextColor(Color.parseColor("#ffffff"));
                rejectButtonText.setTextColor(ThemeColors.getInstance().getPrimaryColor());
                drawable = (GradientDrawable) rejectButton.getBackground();
                drawable.setStroke(3, ThemeColors.getInstance().getPrimaryColor());
                drawable.setColor(Color.parseColor("#313131"));
                Drawable progressBackground = progressDrawable.getDrawable(0);
                if (progressBackground instanceof ShapeDrawable) {
                    ((ShapeDrawable) progressBackground).getPaint().setColor(Color.parseColor("#313131"));
                } else if (progressBackground instanceof GradientDrawable) {
                    ((GradientDrawable) progressBackground).setColor(Color.parseColor("#313131"));
                } else if (progressBackground instanceof ColorDrawable) {
                    ((ColorDrawable) progressBackground).setColor(Color.parseColor("#313131"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
