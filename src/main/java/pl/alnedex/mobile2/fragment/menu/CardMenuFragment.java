/*
 * Shows a centred dialog menu of actions for one card and passes the chosen action to the host
 * activity through QuestionCallback. The card comes from the fragment arguments under "karta".
 * When the view is created, the views are looked up and tinted with the accent colour, the header
 * is coloured for the dark or light theme, each action row is shown or hidden from the card's
 * status string and flags, and click handlers are attached. Every action handler first dismisses
 * the dialog and then calls one listener method with the card, so the host does the actual work.
 */
package pl.alnedex.mobile2.fragment.menu;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.QuestionCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Order2;
import pl.alnedex.mobile2.theme.ThemeColors;

public class CardMenuFragment extends androidx.fragment.app.DialogFragment {

    private ConstraintLayout rootLayout;
    private CardView cardLayout;
    private ConstraintLayout headerLayout;
    private TextView headerText;
    private ImageView headerClose;
    private ConstraintLayout bodyLayout;
    private ImageView blockIcon;
    private TextView blockText;
    private ImageView limitsIcon;
    private TextView limitsText;
    private ImageView activateIcon;
    private TextView activateText;
    private ImageView nfcIcon;
    private TextView nfcText;
    private ImageView pinIcon;
    private TextView pinText;
    private ImageView lockIcon;
    private TextView lockText;
    private ImageView revokeIcon;
    private TextView revokeText;
    private View rootView;
    /**
     * Card whose actions are offered; it is read from the arguments in onViewCreated and passed
     * unchanged to every listener call.
     */
    private Order2 card;
    /**
     * Colour held in the theme attribute text2pom; it starts as "#414141" and is replaced by
     * applyTheme. bindViews puts "80" in front of its six digits to get a half-transparent ARGB
     * colour, e.g. "#414141" becomes "#80414141", alpha 128 of 255.
     */
    String hexColor = "#414141";
    /**
     * Registered in onAttach with this fragment as lifecycle owner, so it only receives back
     * presses while the fragment is at least started.
     */
    androidx.activity.OnBackPressedCallback backCallback;
    /**
     * The host activity, cast in onAttach; it receives every chosen action together with the card.
     */
    QuestionCallback listener;

    // Consumes the release of the back key so the dialog does not react to it.
    private static boolean isBackKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP;
    }

    /**
     * Sets the header to the card's URL and picks the visible rows from getDescription(). Each
     * recognised status literal has its own set of visible rows. Any other value matches no case
     * and leaves the rows as inflated, except for the limits check at the end. Rows that a case
     * does not touch, such as block under "aktywna", also keep their layout visibility.
     */
    private void updateStatusViews() {
        if (card != null)
            headerText.setText(card.getUrl());
        else
            dismiss();

        headerClose.setOnClickListener(v -> dismiss());

        // A String switch compares with equals, so the status must match the literal exactly,
        // including case and the Polish characters.
        switch (card.getDescription()) {
            case "aktywna": {
                // For "aktywna" the lock row follows getActive(), the revoke row follows
                // getHidden(), the PIN row needs getArchived(), activate is hidden and NFC is left
                // to updateNfcView.
                if (!card.getActive()) {
                    lockIcon.setVisibility(View.GONE);
                    lockText.setVisibility(View.GONE);
                } else {
                    lockIcon.setVisibility(View.VISIBLE);
                    lockText.setVisibility(View.VISIBLE);
                }
                if (!card.getHidden()) {
                    revokeIcon.setVisibility(View.GONE);
                    revokeText.setVisibility(View.GONE);
                } else {
                    revokeIcon.setVisibility(View.VISIBLE);
                    revokeText.setVisibility(View.VISIBLE);
                }
                // Below API 23 the PIN row is always hidden, whatever getArchived() returns.
                if (Build.VERSION.SDK_INT < 23) {
                    pinIcon.setVisibility(View.GONE);
                    pinText.setVisibility(View.GONE);
                } else {
                    if (card.getArchived()) {
                        pinIcon.setVisibility(View.VISIBLE);
                        pinText.setVisibility(View.VISIBLE);
                    } else {
                        pinIcon.setVisibility(View.GONE);
                        pinText.setVisibility(View.GONE);
                    }
                }
                activateIcon.setVisibility(View.GONE);
                activateText.setVisibility(View.GONE);
                updateNfcView();
                break;
            }
            case "zastrzeżona": {
                // The block row stays only while getDetail() differs from "0,00", compared
                // ignoring case. For example, "0,00" hides it and "12,50" shows it. Every other
                // row, NFC included, is hidden for this status.
                if (!card.getDetail().equalsIgnoreCase("0,00")) {
                    blockIcon.setVisibility(View.VISIBLE);
                    blockText.setVisibility(View.VISIBLE);
                } else {
                    blockIcon.setVisibility(View.GONE);
                    blockText.setVisibility(View.GONE);
                }
                lockIcon.setVisibility(View.GONE);
                lockText.setVisibility(View.GONE);
                revokeIcon.setVisibility(View.GONE);
                revokeText.setVisibility(View.GONE);
                pinIcon.setVisibility(View.GONE);
                pinText.setVisibility(View.GONE);
                activateIcon.setVisibility(View.GONE);
                activateText.setVisibility(View.GONE);
                nfcIcon.setVisibility(View.GONE);
                nfcText.setVisibility(View.GONE);
                break;
            }
            case "tymczasowo zablokowana": {
                // Same rules as "aktywna", except that the lock row, when shown, is relabelled
                // with R.string.odblokuj_karte. Its click still calls applyFlag(card, true).
                if (card.getActive()) {
                    lockIcon.setVisibility(View.VISIBLE);
                    lockText.setVisibility(View.VISIBLE);
                    lockText.setText(getString(R.string.odblokuj_karte));
                } else {
                    lockIcon.setVisibility(View.GONE);
                    lockText.setVisibility(View.GONE);
                }
                if (!card.getHidden()) {
                    revokeIcon.setVisibility(View.GONE);
                    revokeText.setVisibility(View.GONE);
                } else {
                    revokeIcon.setVisibility(View.VISIBLE);
                    revokeText.setVisibility(View.VISIBLE);
                }
                if (Build.VERSION.SDK_INT < 23) {
                    pinIcon.setVisibility(View.GONE);
                    pinText.setVisibility(View.GONE);
                } else {
                    if (card.getArchived()) {
                        pinIcon.setVisibility(View.VISIBLE);
                        pinText.setVisibility(View.VISIBLE);
                    } else {
                        pinIcon.setVisibility(View.GONE);
                        pinText.setVisibility(View.GONE);
                    }
                }
                activateIcon.setVisibility(View.GONE);
                activateText.setVisibility(View.GONE);
                updateNfcView();
                break;
            }
            case "w przygotowaniu": {
                blockIcon.setVisibility(View.GONE);
                blockText.setVisibility(View.GONE);
                lockIcon.setVisibility(View.GONE);
                lockText.setVisibility(View.GONE);
                revokeIcon.setVisibility(View.GONE);
                revokeText.setVisibility(View.GONE);
                pinIcon.setVisibility(View.GONE);
                pinText.setVisibility(View.GONE);
                // In this status only the activate row can appear, when getFlagged() is true; both
                // branches still leave NFC to updateNfcView.
                if (!card.getFlagged()) {
                    activateIcon.setVisibility(View.GONE);
                    activateText.setVisibility(View.GONE);
                    updateNfcView();
                } else {
                    activateIcon.setVisibility(View.VISIBLE);
                    activateText.setVisibility(View.VISIBLE);
                    updateNfcView();
                }
                break;
            }
        }
        // The limits row is hidden when the items list is empty or when reading it throws, for
        // example a NullPointerException on a null list. Otherwise it keeps its layout visibility.
        try {
            if (card.getItems().size() <= 0) {
                limitsIcon.setVisibility(View.GONE);
                limitsText.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            limitsIcon.setVisibility(View.GONE);
            limitsText.setVisibility(View.GONE);
        }
    }

    /**
     * The NFC row shows only when getDeleted() is true and getStatusText() is exactly "0" or "1";
     * any other combination hides it. For example, getDeleted() true with "2" hides it, and
     * getDeleted() false with "1" hides it too.
     */
    private void updateNfcView() {
        if (!card.getDeleted() || (!card.getStatusText().equalsIgnoreCase("0") && !card.getStatusText().equalsIgnoreCase("1"))) {
            nfcIcon.setVisibility(View.GONE);
            nfcText.setVisibility(View.GONE);
        } else {
            nfcIcon.setVisibility(View.VISIBLE);
            nfcText.setVisibility(View.VISIBLE);
            // Status "1" offers disabling with confirmFlag(card, false), and status "0" offers
            // enabling with confirmFlag(card, true). These listeners are attached here rather than
            // in bindClickListeners, so NFC clicks exist only when the row is shown.
            if (card.getStatusText().equalsIgnoreCase("1")) {
                nfcText.setText(getString(R.string.wylacz_zblizeniowosc));
                nfcIcon.setOnClickListener(this::onNfcIconDisable);
                nfcText.setOnClickListener(this::onNfcTextDisable);
            } else {
                nfcText.setText(getString(R.string.wlacz_zblizeniowosc));
                nfcIcon.setOnClickListener(this::onNfcIconEnable);
                nfcText.setOnClickListener(this::onNfcTextEnable);
            }
        }
    }

    /**
     * Attaches the fixed row handlers after visibility has been set; rows set to GONE keep their
     * listeners but cannot be clicked. Both revoke handlers call cancel(card), so the icon and the
     * text give the same result.
     */
    private void bindClickListeners() {
        blockIcon.setOnClickListener(this::onBlockIconClick);
        blockText.setOnClickListener(this::onBlockTextClick);
        limitsIcon.setOnClickListener(this::onLimitsIconClick);
        limitsText.setOnClickListener(this::onLimitsTextClick);
        pinIcon.setOnClickListener(this::onPinIconClick);
        pinText.setOnClickListener(this::onPinTextClick);
        lockIcon.setOnClickListener(this::onLockIconClick);
        lockText.setOnClickListener(this::onLockTextClick);
        revokeIcon.setOnClickListener(this::onRevokeTextClick);
        revokeText.setOnClickListener(this::onRevokeIconClick);
        activateIcon.setOnClickListener(this::onActivateIconClick);
        activateText.setOnClickListener(this::onActivateTextClick);
    }

    /**
     * Picks the dark theme when the stored setting is "true", or when it is empty and the system
     * is in dark mode, because && binds tighter than ||. Any other value, e.g. "false", gives the
     * light theme even if the system is dark. The header is coloured here, so headerLayout must
     * already be bound.
     */
    private void applyTheme() {
        int theme;
        String status = App.component.clock().getDarkModeSetting();
        if (status.equals("") && App.component.clock().isSystemDarkMode(getActivity()) || status.equals("true")) {
            theme = R.style.DarkTheme;
        } else
            theme = R.style.LightTheme;
        // Only one attribute is requested, so index 0 of the TypedArray holds text2pom for the
        // chosen style.
        TypedArray attributes = getActivity().getTheme().obtainStyledAttributes(theme, new int[]{R.attr.text2pom});
        hexColor = attributes.getString(0);
        if (theme == R.style.LightTheme)
            headerLayout.setBackgroundColor(Color.parseColor("#F3F5F8"));
        else
            headerLayout.setBackgroundColor(Color.parseColor("#454545"));

    }

    /**
     * Looks up every view and tints the icons and texts with the accent colour from ThemeColors.
     * The root background uses hexColor as it stands when this runs. Since onViewCreated calls
     * this before applyTheme, on first creation that is the initial "#414141".
     */
    private void bindViews(View view) {
        rootLayout = view.findViewById(R.id.fragment_karta_menu_root);
        rootLayout.setBackgroundColor(Color.parseColor("#80"+hexColor.replace("#","")));
        cardLayout = view.findViewById(R.id.fragment_karta_menu_card);
        headerLayout = view.findViewById(R.id.fragment_karta_menu_header);
        headerText = view.findViewById(R.id.fragment_karta_menu_header_text);
        headerClose = view.findViewById(R.id.fragment_karta_menu_header_close);
        DrawableCompat.setTint(headerClose.getDrawable(), ThemeColors.getInstance().getAccentColor());
        bodyLayout = view.findViewById(R.id.fragment_karta_menu_body);
        blockIcon = view.findViewById(R.id.fragment_karta_menu_body_blokady);
        DrawableCompat.setTint(blockIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        blockText = view.findViewById(R.id.fragment_karta_menu_body_blokady_text);
        blockText.setTextColor(ThemeColors.getInstance().getAccentColor());
        limitsIcon = view.findViewById(R.id.fragment_karta_menu_body_limity);
        DrawableCompat.setTint(limitsIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        limitsText = view.findViewById(R.id.fragment_karta_menu_body_limity_text);
        limitsText.setTextColor(ThemeColors.getInstance().getAccentColor());
        activateIcon = view.findViewById(R.id.fragment_karta_menu_body_aktywuj);
        DrawableCompat.setTint(activateIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        activateText = view.findViewById(R.id.fragment_karta_menu_body_aktywuj_text);
        activateText.setTextColor(ThemeColors.getInstance().getAccentColor());
        nfcIcon = view.findViewById(R.id.fragment_karta_menu_body_nfc);
        DrawableCompat.setTint(nfcIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        nfcText = view.findViewById(R.id.fragment_karta_menu_body_nfc_text);
        nfcText.setTextColor(ThemeColors.getInstance().getAccentColor());
        pinIcon = view.findViewById(R.id.fragment_karta_menu_body_pin);
        DrawableCompat.setTint(pinIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        pinText = view.findViewById(R.id.fragment_karta_menu_body_pin_text);
        pinText.setTextColor(ThemeColors.getInstance().getAccentColor());
        lockIcon = view.findViewById(R.id.fragment_karta_menu_body_blokada);
        DrawableCompat.setTint(lockIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        lockText = view.findViewById(R.id.fragment_karta_menu_body_blokada_text);
        lockText.setTextColor(ThemeColors.getInstance().getAccentColor());
        revokeIcon = view.findViewById(R.id.fragment_karta_menu_body_zastrzez);
        DrawableCompat.setTint(revokeIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        revokeText = view.findViewById(R.id.fragment_karta_menu_body_zastrzez_text);
        revokeText.setTextColor(ThemeColors.getInstance().getAccentColor());
    }

    /**
     * Each action handler first closes the dialog with dismissAllowingStateLoss, which also works
     * after the activity state was saved. It then hands the card to the matching QuestionCallback
     * method.
     */
    private void onActivateTextClick(View view) {
        dismissAllowingStateLoss();
        listener.confirm(card);
    }

    private void onActivateIconClick(View view) {
        dismissAllowingStateLoss();
        listener.confirm(card);
    }

    private void onRevokeIconClick(View view) {
        dismissAllowingStateLoss();
        listener.cancel(card);
    }

    private void onRevokeTextClick(View view) {
        dismissAllowingStateLoss();
        listener.cancel(card);
    }

    /**
     * Both the lock label and the relabelled unlock label lead to applyFlag(card, true).
     */
    private void onLockTextClick(View view) {
        dismissAllowingStateLoss();
        listener.applyFlag(card, true);
    }

    private void onLockIconClick(View view) {
        dismissAllowingStateLoss();
        listener.applyFlag(card, true);
    }

    /**
     * The PIN action passes an empty string as the text argument.
     */
    private void onPinTextClick(View view) {
        dismissAllowingStateLoss();
        listener.applyText(card, "");
    }

    private void onPinIconClick(View view) {
        dismissAllowingStateLoss();
        listener.applyText(card, "");
    }

    private void onLimitsTextClick(View view) {
        dismissAllowingStateLoss();
        listener.edit(card);
    }

    private void onLimitsIconClick(View view) {
        dismissAllowingStateLoss();
        listener.edit(card);
    }

    private void onBlockTextClick(View view) {
        dismissAllowingStateLoss();
        listener.remove(card);
    }

    private void onBlockIconClick(View view) {
        dismissAllowingStateLoss();
        listener.remove(card);
    }

    private void onNfcTextEnable(View view) {
        dismissAllowingStateLoss();
        listener.confirmFlag(card, true);
    }

    private void onNfcIconEnable(View view) {
        dismissAllowingStateLoss();
        listener.confirmFlag(card, true);
    }

    private void onNfcTextDisable(View view) {
        dismissAllowingStateLoss();
        listener.confirmFlag(card, false);
    }

    private void onNfcIconDisable(View view) {
        dismissAllowingStateLoss();
        listener.confirmFlag(card, false);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Closing on stop keeps the menu from reappearing when the activity comes back; any exception
     * from the dismissal is ignored.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            dismissAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        rootView = inflater.inflate(R.layout.fragment_card_menu, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Requires arguments holding a parcelable under "karta". The order below matters:
        // bindViews must fill the view fields before applyTheme and updateStatusViews use them,
        // and listeners are bound last.
        card = getArguments().getParcelable("karta");
        bindViews(view);
        applyTheme();
        updateStatusViews();
        bindClickListeners();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement QuestionCallback, otherwise this cast throws
        // ClassCastException when the fragment is attached.
        listener = (QuestionCallback)context;
        // Back presses that go through the activity's dispatcher dismiss the menu.
        backCallback = new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                CardMenuFragment.this.dismiss();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Neither outside touches nor the back key cancel the dialog, so it closes only through
        // the dismiss calls in this class.
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);
        ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
        // Makes the window background transparent and insets it by 20 pixels on every side,
        // leaving the card layout to provide the visible shape.
        InsetDrawable inset = new InsetDrawable(back, 20);

        dialog.getWindow().setBackgroundDrawable(inset);

        dialog.setOnKeyListener((dialogInterface, i, keyEvent) -> isBackKey(dialogInterface, i, keyEvent));
        return dialog;
    }

    @Override
    public void onResume() {
        Window window = getDialog().getWindow();
        Point size = new Point();

        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);

        // Sizes the window to 90% of the display width with wrapped height, before the superclass
        // resumes. For example, a display 1080 px wide gives a width of 972 px.
        int width = (int) (size.x * 0.9);
        int height = WindowManager.LayoutParams.WRAP_CONTENT;

        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);

        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
    }
}
