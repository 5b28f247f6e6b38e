/*
 * Shows a themed pop-up menu for one deposit, which arrives in the "lokata" argument. The menu
 * offers details, history and close-deposit actions, and each one opens another activity with the
 * deposit attached. onViewCreated reads the arguments, binds and tints the views, picks the theme
 * colours and then wires the listeners. That order matters because theming writes into views that
 * must already be bound, and wiring reads the argument flags. The dialog is sized to 90% of screen
 * width on resume, ignores outside touches and dismisses itself whenever the fragment stops.
 */
package pl.alnedex.mobile2.fragment.menu;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.HistoriaActivity;
import pl.alnedex.mobile2.activities.LokataActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.theme.ThemeColors;

/**
 * Needs arguments holding "lokata" (a parcelable MedicalRecord) and the booleans "szczegoly",
 * "historia" and "zamknij", which choose which menu rows appear.
 */
public class LokataMenuFragment extends DialogFragment {

    private View rootView;
    private ConstraintLayout menuRoot;
    private CardView menuCard;
    private ConstraintLayout headerLayout;
    private TextView headerText;
    private ImageView closeButton;
    private ConstraintLayout bodyLayout;
    private ImageView detailsIcon;
    private TextView detailsText;
    private ImageView historyIcon;
    private TextView historyText;
    private ImageView closeDepositIcon;
    private TextView closeDepositText;

    /**
     * Deposit shown in the header and sent as an extra with every action; it is set only from the
     * arguments in onViewCreated.
     */
    private MedicalRecord deposit;
    /**
     * Colour string for the semi-transparent backdrop; it starts as a six-digit hex value and
     * applyTheme replaces it with the style's text2pom value.
     */
    String koloriego = "#414141";
    /**
     * Row visibility flags; they read true until the arguments are read, where a missing key reads
     * as false and hides that row.
     */
    private boolean szczegoly = true;
    private boolean historia = true;
    private boolean zamknij = true;

    /**
     * True only for the release of the back key; used as the dialog's key listener, it consumes
     * that release so the dialog does not act on back itself.
     */
    private static boolean isBackKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_UP;
    }

    /* Setup listeners */
    private void setupClickListeners() {
        // A null deposit dismisses the menu, but the rest of the setup still runs, so every
        // listener below checks the deposit again before using it.
        if (deposit != null) {
            headerText.setText(deposit.getName());
        } else {
            dismiss();
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Each enabled row gets the same action on both its icon and its label; a disabled row is
        // set to GONE so the layout closes up the space.
        if (szczegoly) {
            detailsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The details action dismisses with state loss allowed and does so before the
                    // null check, so the menu closes even without a deposit; the history and close
                    // actions dismiss only when a deposit exists.
                    dismissAllowingStateLoss();
                    if (deposit != null) {
                        Intent mIntent = new Intent(getActivity(), LokataActivity.class);
                        // LokataActivity receives the deposit under "lokata" and the mode under
                        // "akcja"; "szczegoly" here and "zamknij" below send the same activity
                        // into different actions.
                        mIntent.putExtra("lokata", deposit);
                        mIntent.putExtra("akcja", "szczegoly");
                        startActivity(mIntent);
                    }
                }
            });

            detailsText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissAllowingStateLoss();
                    if (deposit != null) {
                        Intent mIntent = new Intent(getActivity(), LokataActivity.class);
                        mIntent.putExtra("lokata", deposit);
                        mIntent.putExtra("akcja", "szczegoly");
                        startActivity(mIntent);
                    }
                }
            });
        } else {
            detailsIcon.setVisibility(View.GONE);
            detailsText.setVisibility(View.GONE);
        }

        if (historia) {
            historyIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (deposit != null) {
                        dismiss();
                        Intent mIntent = new Intent(getActivity(), HistoriaActivity.class);
                        // The history screen takes the deposit under the key "rachunek", not
                        // "lokata".
                        mIntent.putExtra("rachunek", deposit);
                        startActivity(mIntent);
                    }
                }
            });

            historyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (deposit != null) {
                        dismiss();
                        Intent mIntent = new Intent(getActivity(), HistoriaActivity.class);
                        mIntent.putExtra("rachunek", deposit);
                        startActivity(mIntent);
                    }
                }
            });

        } else {
            historyIcon.setVisibility(View.GONE);
            historyText.setVisibility(View.GONE);
        }

        if (zamknij) {
            closeDepositIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (deposit != null) {
                        dismiss();
                        Intent mIntent = new Intent(getActivity(), LokataActivity.class);
                        mIntent.putExtra("lokata", deposit);
                        mIntent.putExtra("akcja", "zamknij");
                        startActivity(mIntent);
                    }
                }
            });

            closeDepositText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (deposit != null) {
                        dismiss();
                        Intent mIntent = new Intent(getActivity(), LokataActivity.class);
                        mIntent.putExtra("lokata", deposit);
                        mIntent.putExtra("akcja", "zamknij");
                        startActivity(mIntent);
                    }
                }
            });
        } else {
            closeDepositIcon.setVisibility(View.GONE);
            closeDepositText.setVisibility(View.GONE);
        }
    }

    /* Theme setup */
    private void applyTheme() {
        // An empty setting follows the system dark mode, "true" forces dark, and any other value
        // forces light.
        String darkMode = App.component.clock().getDarkModeSetting();
        int mStyle;

        if (darkMode.equals("")) {
            if(App.component.clock().isSystemDarkMode(getActivity())) {
                mStyle = R.style.DarkTheme;
            } else {
                mStyle = R.style.LightTheme;
            }
        } else if (darkMode.equals("true")) {
            mStyle = R.style.DarkTheme;
        } else {
            mStyle = R.style.LightTheme;
        }

        // Reads text2pom from the chosen style rather than from the activity's current theme, so
        // the colour matches the resolved light or dark mode.
        TypedArray mArray = getActivity().getTheme().obtainStyledAttributes(mStyle, new int[]{R.attr.text2pom});
        koloriego = mArray.getString(0);

        // The header colour follows the resolved style; headerLayout must already be bound, which
        // is why bindViews runs before this method.
        if(mStyle == R.style.LightTheme) {
            headerLayout.setBackgroundColor(Color.parseColor("#F3F5F8"));
        } else {
            headerLayout.setBackgroundColor(Color.parseColor("#454545"));
        }
    }

    /* Bind layout ui components */
    private void bindViews(View view) {
        menuRoot = view.findViewById(R.id.fragment_lokata_menu_root);
        // Puts alpha 80 hex (about half opacity) in front of the colour with its '#' removed, e.g.
        // "#414141" becomes "#80414141"; this parses only if the colour has six hex digits.
        // bindViews runs before applyTheme, so this reads koloriego's initial value.
        menuRoot.setBackgroundColor(Color.parseColor("#80" + koloriego.replace("#", "")));

        menuCard = view.findViewById(R.id.fragment_lokata_menu_card);

        headerLayout = view.findViewById(R.id.fragment_lokata_menu_header);
        headerText = view.findViewById(R.id.fragment_lokata_menu_header_text);
        closeButton = view.findViewById(R.id.fragment_lokata_menu_header_close);
        // Icons and labels all take the accent colour from the ThemeColors singleton; setTint
        // changes the drawable taken from each ImageView.
        DrawableCompat.setTint(closeButton.getDrawable(), ThemeColors.getInstance().getAccentColor());

        bodyLayout = view.findViewById(R.id.fragment_lokata_menu_body);
        detailsIcon = view.findViewById(R.id.fragment_lokata_menu_body_szczegoly);
        DrawableCompat.setTint(detailsIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        detailsText = view.findViewById(R.id.fragment_lokata_menu_body_szczegoly_text);
        detailsText.setTextColor(ThemeColors.getInstance().getAccentColor());

        historyIcon = view.findViewById(R.id.fragment_lokata_menu_body_historia);
        DrawableCompat.setTint(historyIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        historyText = view.findViewById(R.id.fragment_lokata_menu_body_historia_text);
        historyText.setTextColor(ThemeColors.getInstance().getAccentColor());

        closeDepositIcon = view.findViewById(R.id.fragment_lokata_menu_body_zamknij);
        DrawableCompat.setTint(closeDepositIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        closeDepositText = view.findViewById(R.id.fragment_lokata_menu_body_zamknij_text);
        closeDepositText.setTextColor(ThemeColors.getInstance().getAccentColor());
    }

    // INHERITED

    // resize the dialog
    @Override
    public void onResume() {
        super.onResume();
        try{
            // Width is 90% of the display width, e.g. 1080 px gives 972 px, and height wraps the
            // content; any failure here, such as a missing window, is swallowed so resuming never
            // crashes.
            Window window = getDialog().getWindow();
            Point size = new Point();
            Display display = window.getWindowManager().getDefaultDisplay();
            display.getSize(size);
            int width = size.x;
            window.setLayout((int) (width * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        } catch (Exception e) {
            // Ignore
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the title bar and disables cancelling, both by outside touch and in general, so
        // the menu closes only through its own buttons or the back handling below.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);
        // A transparent background inset by 20 px on each side lets the layout's own card and
        // backdrop show instead of the default dialog frame.
        ColorDrawable background = new ColorDrawable(Color.TRANSPARENT);
        InsetDrawable inset = new InsetDrawable(background, 20);
        dialog.getWindow().setBackgroundDrawable(inset);
        dialog.setOnKeyListener((dialog1, keyCode, event) -> isBackKey(dialog1, keyCode, event));

        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_lokata_menu, container, false);
        return rootView;
    }

    OnBackPressedCallback backCallback;
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Back presses that reach the activity dismiss this menu; because the callback is tied to
        // this fragment's lifecycle, it is removed when the fragment is destroyed.
        backCallback = new OnBackPressedCallback(true){
            @Override
            public void handleOnBackPressed() {
                dismiss();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle bundle = getArguments();
        // getArguments must not be null here; the values are read before bindViews and
        // setupClickListeners because the setup depends on them.
        deposit = bundle.getParcelable("lokata");
        szczegoly = bundle.getBoolean("szczegoly");
        historia = bundle.getBoolean("historia");
        zamknij = bundle.getBoolean("zamknij");

        bindViews(view);
        applyTheme();
        setupClickListeners();
    }

    /**
     * Lifecycle overrides that only call super add no behaviour; all setup happens in onAttach,
     * onCreateDialog, onCreateView and onViewCreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStop() {
        super.onStop();
        try{
            // Dismissing on stop keeps the menu from outliving the host's trip to the background;
            // the state-loss variant avoids the exception a plain dismiss throws once state is
            // saved, and any other failure is ignored.
            dismissAllowingStateLoss();
        } catch (Exception e) {
            // Ignore
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
