/*
 * Shows a centred, title-less dialog with up to three actions on one Child (history, supply and
 * limits) and reports the tapped action to the target fragment. onViewCreated reads the Child and
 * one flag per action from the arguments, then binds and tints the views, applies the header
 * colour for the light or dark setting and wires the clicks. A disabled action loses both its icon
 * and its label; an enabled one responds to a tap on either. Action clicks, the close icon, the
 * back callback and onStop all end the dialog.
 */
package pl.alnedex.mobile2.fragment.menu;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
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
import androidx.fragment.app.DialogFragment;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.junior.Child;
import pl.alnedex.mobile2.theme.ThemeColors;

public class JuniorDetailsMenuFragment extends DialogFragment {
    private View rootView;
    private ConstraintLayout menuRoot;
    private CardView menuCard;
    private ConstraintLayout headerLayout;
    private TextView headerTitle;
    private ImageView headerCloseIcon;
    private ConstraintLayout bodyLayout;
    private ImageView historyIcon;
    private TextView historyText;
    private ImageView supplyIcon;
    private TextView supplyText;
    private ImageView limitsIcon;
    private TextView limitsText;

    /**
     * Read from the "dziecko" argument and null when that key is absent; every listener method
     * gets this same object.
     */
    private Child junior;

    String accentColor = "#414141";
    /**
     * These flags come from "czyHistoria", "czyZasil" and "czyLimity". getBoolean returns false
     * for a missing key, so an action whose key was not passed is hidden.
     */
    boolean hasHistory = false;
    boolean hasSupply = false;
    boolean hasLimits = false;

    // Consumes the back key release so the dialog itself is not cancelled by it
    private static boolean isBackKeyUp(final DialogInterface dialogInterface, final int keyCode, final KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP;
    }

    /**
     * Runs after bindViews and after the flags are read. For each action, a true flag gives the
     * icon and the label the same callback followed by dismiss; a false flag sets both GONE with
     * no listener. Enabled actions keep the layout's own visibility, since none is set to VISIBLE
     * here.
     */
    private void setupActions() {
        headerCloseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // E.g. with czyHistoria true, czyZasil false and czyLimity absent, only history remains,
        // wired on both of its views, while supply and limits are hidden.
        if (hasHistory) {
            historyIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((JuniorDetailsListener) getTargetFragment()).onHistoryRequested(junior);
                    dismiss();
                }
            });
            historyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((JuniorDetailsListener) getTargetFragment()).onHistoryRequested(junior);
                    dismiss();
                }
            });
        } else {
            historyIcon.setVisibility(View.GONE);
            historyText.setVisibility(View.GONE);
        }

        // Supply follows the same rule, calling onSupplyRequested from both its icon and its
        // label.
        if (hasSupply) {
            supplyIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((JuniorDetailsListener) getTargetFragment()).onSupplyRequested(junior);
                    dismiss();
                }
            });
            supplyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((JuniorDetailsListener) getTargetFragment()).onSupplyRequested(junior);
                    dismiss();
                }
            });
        } else {
            supplyIcon.setVisibility(View.GONE);
            supplyText.setVisibility(View.GONE);
        }

        // Limits works the same way through onLimitsRequested; in every case the target is cast to
        // JuniorDetailsListener at tap time.
        if (hasLimits) {
            limitsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((JuniorDetailsListener) getTargetFragment()).onLimitsRequested(junior);
                    dismiss();
                }
            });
            limitsText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((JuniorDetailsListener) getTargetFragment()).onLimitsRequested(junior);
                    dismiss();
                }
            });
        } else {
            limitsIcon.setVisibility(View.GONE);
            limitsText.setVisibility(View.GONE);
        }

    }

    /**
     * Picks DarkTheme if the stored setting is "true", or if it is empty while the system is in
     * dark mode, and LightTheme for any other value. It needs headerLayout, so it must run after
     * bindViews.
     */
    private void applyTheme() {
        int theme = 0;
        String darkModeSetting = App.component.clock().getDarkModeSetting();
        if ((darkModeSetting.equals("") && App.component.clock().isSystemDarkMode(getActivity())) || darkModeSetting.equals("true")) {
            theme = R.style.DarkTheme;
        } else {
            theme = R.style.LightTheme;
        }

        int[] attrs = {R.attr.text2pom};
        // text2pom is resolved against the chosen style, so it matches the app's setting rather
        // than the activity's current theme.
        TypedArray ta = getActivity().getTheme().obtainStyledAttributes(theme, attrs);
        accentColor = ta.getString(0);

        if (theme == R.style.LightTheme) {
            headerLayout.setBackgroundColor(Color.parseColor("#F3F5F8"));
        } else {
            headerLayout.setBackgroundColor(Color.parseColor("#454545"));
        }


    }

    /**
     * Binds all views from fragment_junior_szczegoly_menu and tints every action icon and label
     * with the ThemeColors accent, including those that setupActions hides later. A missing id
     * throws into the catch in onViewCreated.
     */
    private void bindViews(final View view) {
        // For the overlay below, prefixing "#80" to accentColor without its '#' turns "#414141"
        // into "#80414141": alpha 0x80 over that colour.
        menuRoot = (ConstraintLayout) view.findViewById(R.id.fragment_junior_szczegoly_menu_root);
        // Half-transparent overlay in the theme's text colour
        menuRoot.setBackgroundColor(Color.parseColor("#80" + accentColor.replace("#", "")));

        menuCard = (CardView) view.findViewById(R.id.fragment_junior_szczegoly_menu_card);

        headerLayout = (ConstraintLayout) view.findViewById(R.id.fragment_junior_szczegoly_menu_header);
        headerTitle = (TextView) view.findViewById(R.id.fragment_junior_szczegoly_menu_header_text);
        headerCloseIcon = (ImageView) view.findViewById(R.id.fragment_junior_szczegoly_menu_header_close);
        DrawableCompat.setTint(headerCloseIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());

        bodyLayout = (ConstraintLayout) view.findViewById(R.id.fragment_junior_szczegoly_menu_body);
        historyIcon = (ImageView) view.findViewById(R.id.fragment_junior_szczegoly_menu_body_historia);
        DrawableCompat.setTint(historyIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        historyText = (TextView) view.findViewById(R.id.fragment_junior_szczegoly_menu_body_historia_text);
        historyText.setTextColor(ThemeColors.getInstance().getAccentColor());
        supplyIcon = (ImageView) view.findViewById(R.id.fragment_junior_szczegoly_menu_body_zasil);
        DrawableCompat.setTint(supplyIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        supplyText = (TextView) view.findViewById(R.id.fragment_junior_szczegoly_menu_body_zasil_text);
        supplyText.setTextColor(ThemeColors.getInstance().getAccentColor());
        limitsIcon = (ImageView) view.findViewById(R.id.fragment_junior_szczegoly_menu_body_limity);
        DrawableCompat.setTint(limitsIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        limitsText = (TextView) view.findViewById(R.id.fragment_junior_szczegoly_menu_body_limity_text);
        limitsText.setTextColor(ThemeColors.getInstance().getAccentColor());


    }

    /**
     * Registered in onAttach with this fragment as owner, so it acts only while the fragment is
     * started and is removed when the fragment is destroyed.
     */
    androidx.activity.OnBackPressedCallback backPressCallback;


    @Override
    public void onResume() {
        // Sizes the window to 90% of the display width, e.g. a 1440 px display gives (int) (1440 *
        // 0.90) = 1296 px, with content height and centred; this is recomputed on each resume.
        android.view.Window window = getDialog().getWindow();
        Point size = new Point();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);

        int width = size.x;

        window.setLayout((int) (width * 0.90), WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before the dialog has content, which DialogFragment
        // adds later from the view of onCreateView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);

        final Drawable d = new ColorDrawable(Color.TRANSPARENT);
        // Replaces the default window background with a transparent one inset 20 px on every side.
        final InsetDrawable inset = new InsetDrawable(d, 20);
        dialog.getWindow().setBackgroundDrawable(inset);

        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> isBackKeyUp(dialogInterface, keyCode, event));

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container; DialogFragment places the returned view inside
        // the dialog.
        this.rootView = inflater.inflate(R.layout.fragment_junior_szczegoly_menu, container, false);

        return this.rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Enabled from creation; requireActivity() is valid here because onAttach runs once the
        // fragment has a host.
        backPressCallback = new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                JuniorDetailsMenuFragment.this.dismiss();
            }
        };
        this.requireActivity().getOnBackPressedDispatcher().addCallback(this, backPressCallback);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // All argument reading and view setup share one try. An exception is printed and stops the
        // rest, so with null arguments nothing is bound and no action is wired or hidden.
        try {
            Bundle args = getArguments();
            junior = args.getParcelable("dziecko");
            hasHistory = args.getBoolean("czyHistoria");
            hasSupply = args.getBoolean("czyZasil");
            hasLimits = args.getBoolean("czyLimity");

            // bindViews goes first because applyTheme and setupActions both use the fields it
            // fills.
            bindViews(view);
            applyTheme();

            setupActions();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle outState) {
        super.onActivityCreated(outState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses whenever the host stops. dismissAllowingStateLoss avoids the exception a plain
        // dismiss throws after state is saved, and anything thrown here is ignored.
        try {
            dismissAllowingStateLoss();
        } catch (Exception e) {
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

    /**
     * Implemented by the target fragment; each method gets the Child from the arguments (null if
     * it was missing) and is called only for an enabled action.
     */
    public interface JuniorDetailsListener {

        void onHistoryRequested(Child junior);
        void onSupplyRequested(Child junior);
        void onLimitsRequested(Child junior);

    }
}
