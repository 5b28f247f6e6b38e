/*
 * Shows a centred, title-less dialog offering actions on one Contractor and reports the tapped
 * action to the target fragment. onViewCreated reads the Contractor and the details flag from the
 * arguments, then binds the views, applies the header colour for the light or dark setting and
 * wires the clicks, in that order. Apart from the action clicks, the close icon, the back callback
 * from onAttach and onStop also end the dialog.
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
import pl.alnedex.mobile2.model.Contractor;
import pl.alnedex.mobile2.theme.ThemeColors;

/**
 * Dialog menu with details, edit and delete actions for one Contractor. Details shows only when
 * "czySzczegoly" is true; edit and delete always show. Each action passes the Contractor to a
 * ContractorMenuListener and then calls dismiss().
 */
public class ContractorMenuFragment extends DialogFragment {
    private View rootView;
    private ConstraintLayout menuRoot;
    private CardView menuCard;
    private ConstraintLayout headerLayout;
    private TextView headerTitle;
    private ImageView headerCloseIcon;
    private ConstraintLayout bodyLayout;
    private TextView detailsText;
    private TextView editText;
    private TextView deleteText;

    /**
     * Read from the "kontrahent" argument and handed to the listener on each click; it stays null
     * when that key is absent.
     */
    private Contractor contractor;

    /**
     * Only bindViews reads this, to build the overlay, and applyTheme overwrites it. Because
     * onViewCreated calls bindViews first, the overlay uses the value held before applyTheme runs,
     * which on a fresh instance is this default.
     */
    String accentColor = "#414141";
    /**
     * Set from the "czySzczegoly" argument; getBoolean returns false for a missing key, so details
     * then stays hidden.
     */
    boolean hasDetails = false;

    // Consumes the back key release so the dialog itself is not cancelled by it
    private static boolean isBackKeyUp(final DialogInterface dialogInterface, final int keyCode, final KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP;
    }

    /**
     * Needs the views from bindViews and hasDetails already read. getTargetFragment() is cast at
     * tap time, so by then the target must be set and must implement ContractorMenuListener.
     */
    private void setupActions() {
        headerCloseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Setting VISIBLE explicitly shows the row whatever the layout's default is, and GONE also
        // frees its space in the menu.
        if (hasDetails) {
            detailsText.setVisibility(View.VISIBLE);
            detailsText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ContractorMenuListener) getTargetFragment()).onDetailsRequested(contractor);
                    dismiss();
                }
            });
        } else {
            detailsText.setVisibility(View.GONE);
        }
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ContractorMenuListener) getTargetFragment()).onEditRequested(contractor);
                dismiss();
            }
        });
        deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ContractorMenuListener) getTargetFragment()).onDeleteRequested(contractor);
                dismiss();
            }
        });
    }

    /**
     * Chooses DarkTheme when the stored setting is "true", or when it is empty and the system
     * reports dark mode; any other value, e.g. "false", gives LightTheme. It colours headerLayout,
     * so it must run after bindViews.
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
        // Resolves text2pom from the chosen style rather than from the activity's current theme,
        // so the value follows the app's own setting.
        TypedArray ta = getActivity().getTheme().obtainStyledAttributes(theme, attrs);
        accentColor = ta.getString(0);

        if (theme == R.style.LightTheme) {
            headerLayout.setBackgroundColor(Color.parseColor("#F3F5F8"));
        } else {
            headerLayout.setBackgroundColor(Color.parseColor("#454545"));
        }

    }

    /**
     * Finds every view by id in fragment_kontrahenci_menu and colours the close icon and the
     * action labels with the ThemeColors accent. A missing id throws here, and the catch in
     * onViewCreated then skips theming and click wiring.
     */
    private void bindViews(final View view) {
        // The overlay below puts alpha 80 (hex) in front of accentColor stripped of its '#':
        // "#414141" becomes "#80414141", which Color.parseColor reads as AARRGGBB.
        menuRoot = (ConstraintLayout) view.findViewById(R.id.fragment_kontrahenci_menu_root);
        // Half-transparent overlay in the theme's text colour
        menuRoot.setBackgroundColor(Color.parseColor("#80" + accentColor.replace("#", "")));

        menuCard = (CardView) view.findViewById(R.id.fragment_kontrahenci_menu_card);

        headerLayout = (ConstraintLayout) view.findViewById(R.id.fragment_kontrahenci_menu_header);
        headerTitle = (TextView) view.findViewById(R.id.fragment_kontrahenci_menu_header_text);
        headerCloseIcon = (ImageView) view.findViewById(R.id.fragment_kontrahenci_menu_header_close);
        DrawableCompat.setTint(headerCloseIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());

        bodyLayout = (ConstraintLayout) view.findViewById(R.id.fragment_kontrahenci_menu_body);
        detailsText = (TextView) view.findViewById(R.id.fragment_kontrahenci_menu_body_szczegoly_text);
        detailsText.setTextColor(ThemeColors.getInstance().getAccentColor());
        editText = (TextView) view.findViewById(R.id.fragment_kontrahenci_menu_body_edytuj_text);
        editText.setTextColor(ThemeColors.getInstance().getAccentColor());
        deleteText = (TextView) view.findViewById(R.id.fragment_kontrahenci_menu_body_usun_text);
        deleteText.setTextColor(ThemeColors.getInstance().getAccentColor());

    }

    /**
     * Registered in onAttach with this fragment as lifecycle owner, so the dispatcher only calls
     * it while the fragment is started and removes it when the fragment is destroyed.
     */
    androidx.activity.OnBackPressedCallback backPressCallback;


    @Override
    public void onResume() {
        // Sizes the window to 90% of the display width with content height and centres it; e.g. a
        // display 1080 px wide gives (int) (1080 * 0.90) = 972 px. The width is recomputed on
        // every resume.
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
        // Window features must be requested before the dialog gets its content, which
        // DialogFragment sets later from the view returned by onCreateView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With touch-outside cancel and the fragment's cancelable flag both off, neither an
        // outside tap nor a dialog cancel closes the menu; the dismiss calls in this class do.
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);

        final Drawable d = new ColorDrawable(Color.TRANSPARENT);
        final InsetDrawable inset = new InsetDrawable(d, 20);
        dialog.getWindow().setBackgroundDrawable(inset);

        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> isBackKeyUp(dialogInterface, keyCode, event));

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_kontrahenci_menu, container, false);

        return this.rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        backPressCallback = new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The qualifier routes the call to the fragment's dismiss() even if the callback type
                // declares a member with that name.
                ContractorMenuFragment.this.dismiss();
            }
        };
        this.requireActivity().getOnBackPressedDispatcher().addCallback(this, backPressCallback);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // One try covers argument reading and all view setup. Any exception is printed and the
        // remaining steps are skipped; for example, null arguments throw at getParcelable and
        // leave no view bound and no click wired.
        try {
            Bundle args = getArguments();
            contractor = args.getParcelable("kontrahent");
            hasDetails = args.getBoolean("czySzczegoly");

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
        // Dismisses whenever the host stops, e.g. when the app goes to the background. The
        // state-loss variant is used because onStop can follow onSaveInstanceState, where a plain
        // dismiss would throw; any exception here is ignored.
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
     * Implemented by the target fragment; each method receives the Contractor from the arguments,
     * which is null if that argument was missing.
     */
    public interface ContractorMenuListener {

        void onDetailsRequested(Contractor contractor);

        void onEditRequested(Contractor contractor);

        void onDeleteRequested(Contractor contractor);

    }

}
