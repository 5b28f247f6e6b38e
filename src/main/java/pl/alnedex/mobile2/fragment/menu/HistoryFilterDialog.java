/*
 * A modal single-choice picker with three radio buttons for the keys ALL, CHARGES and
 * RECOGNITIONS. The current key arrives in the "strona" argument. When the view is created, the
 * theme is resolved before the views are bound, because bindViews colours the radio text with
 * textColorHex. The radio that matches the key is then checked and the click listeners attached.
 * Tapping a radio sends its key through ScreenCallback.showMessage on the target fragment and
 * closes the dialog. Window sizing, back handling and dismissal on stop work the same way as in
 * the date-range dialog.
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
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.ScreenCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.theme.ThemeColors;

public class HistoryFilterDialog extends DialogFragment {

    private View rootView;
    private ConstraintLayout menuRoot;
    private CardView menuCard;
    private ConstraintLayout menuHeader;
    private TextView headerText;
    private ImageView closeButton;
    private ConstraintLayout menuBody;
    RadioButton allRadio;
    RadioButton chargesRadio;
    RadioButton recognitionsRadio;

    String textColorHex = "#414141";
    /**
     * The current filter key from the arguments. It stays empty only until onViewCreated reads
     * "strona".
     */
    private String filter = "";

    int themeResId = R.style.LightTheme;

    OnBackPressedCallback backCallback;

    // Consumes the release of the back key so it does not close the dialog
    private static boolean isBackKey(DialogInterface unused, int keyCode, KeyEvent event) {
        return (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP);
    }

    /**
     * A blank key, including one of whitespace only, closes the dialog at once. A non-blank key
     * that matches none of the cases, such as "all" in lower case, leaves every radio unchecked.
     * If the argument is missing, getString returns null and trim throws.
     */
    private void selectFilter() {
        if (!filter.trim().equalsIgnoreCase("")) {
            switch (filter) {
                case "ALL":
                    allRadio.setChecked(true);

                    break;
                case "CHARGES":
                    chargesRadio.setChecked(true);

                    break;
                case "RECOGNITIONS":
                    recognitionsRadio.setChecked(true);

                    break;
            }
        } else {
            dismiss();
        }
    }

    private void setListeners() {
        closeButton.setOnClickListener(v -> dismiss());

        // Each radio hands its key to the target fragment, which must be set and must implement
        // ScreenCallback. The dialog then closes, even when the user taps the choice that was
        // already checked.
        allRadio.setOnClickListener(v -> {
            ((ScreenCallback) getTargetFragment()).showMessage("ALL");
            dismiss();
        });

        chargesRadio.setOnClickListener(v -> {
            ((ScreenCallback) getTargetFragment()).showMessage("CHARGES");
            dismiss();
        });

        recognitionsRadio.setOnClickListener(v -> {
            ((ScreenCallback) getTargetFragment()).showMessage("RECOGNITIONS");
            dismiss();
        });
    }

    /**
     * Uses the same dark-mode rule as the date-range dialog. If an exception occurs, the stack
     * trace is printed and whatever was assigned before it is kept; if text2pom is never read,
     * textColorHex stays "#414141".
     */
    private void applyTheme() {
        try {
            themeResId = R.style.LightTheme;

            String darkPreference = App.component.clock().getDarkModeSetting();
            if (darkPreference.equals("")) {
                if (App.component.clock().isSystemDarkMode(getActivity())) {
                    themeResId = R.style.DarkTheme;
                }
            } else {
                if (darkPreference.equals("true")) {
                    themeResId = R.style.DarkTheme;
                }
            }

            TypedArray typedArray = getActivity().getTheme().obtainStyledAttributes(themeResId, new int[]{
                    R.attr.text2pom
            });

            textColorHex = typedArray.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires applyTheme to have run, because the radio text colour comes from textColorHex. All
     * the lookups share one try block, so an exception at any step leaves every later field
     * unassigned.
     */
    private void bindViews(View viewFragment) {
        try {
            allRadio = viewFragment.findViewById(R.id.wszystkie_strona_radio);
            allRadio.setTextColor(Color.parseColor(textColorHex));

            chargesRadio = viewFragment.findViewById(R.id.obciazenia_strona_radio);
            chargesRadio.setTextColor(Color.parseColor(textColorHex));

            recognitionsRadio = viewFragment.findViewById(R.id.uznania_strona_radio);
            recognitionsRadio.setTextColor(Color.parseColor(textColorHex));

            menuRoot = viewFragment.findViewById(R.id.fragment_history_strona_menu_root);
            // A fixed overlay with alpha 0x80 (128 of 255, about 50%) on RGB 414141. It does not
            // change with the theme.
            menuRoot.setBackgroundColor(Color.parseColor("#80414141"));

            menuCard = viewFragment.findViewById(R.id.fragment_history_strona_menu_card);

            menuHeader = viewFragment.findViewById(R.id.fragment_history_strona_menu_header);

            headerText = viewFragment.findViewById(R.id.fragment_history_strona_menu_header_text);

            closeButton = viewFragment.findViewById(R.id.fragment_history_strona_menu_header_close);
            Drawable d = closeButton.getDrawable();
            DrawableCompat.setTint(d, ThemeColors.getInstance().getAccentColor());

            menuBody = viewFragment.findViewById(R.id.fragment_history_strona_menu_body);

            // A style id matching neither case keeps the header colour from the layout.
            switch (themeResId) {
                case R.style.LightTheme:
                    menuHeader.setBackgroundColor(Color.parseColor("#F3F5F8"));
                    break;
                case R.style.DarkTheme:
                    menuHeader.setBackgroundColor(Color.parseColor("#454545"));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        // Sets the width to 90% of the display width, for example 972px on a 1080px display, with
        // the height wrapping the content and the window centred.
        Window window = getDialog().getWindow();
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
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the title bar and blocks cancelling by an outside touch or by the default back
        // handling. The transparent background is inset by 20px on each side.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);
        ColorDrawable colorDrawable = new ColorDrawable(0);

        InsetDrawable inset = new InsetDrawable(colorDrawable, 20);
        dialog.getWindow().setBackgroundDrawable(inset);

        dialog.setOnKeyListener(
                (dialog1, keyCode, event) -> isBackKey(dialog1, keyCode, event)
        );

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_history_menu_strona, container, false);

        return rootView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Tied to this fragment's lifecycle, so a back press routed through the activity's
        // dispatcher dismisses the dialog while the fragment is started.
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                HistoryFilterDialog.this.dismiss();
            }
        };

        requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    @Override
    public void onViewCreated(@NonNull View viewFragment, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(viewFragment, savedInstanceState);

        // The caller must supply an arguments Bundle; a null Bundle throws here.
        filter = getArguments().getString("strona");

        applyTheme();
        bindViews(viewFragment);
        // selectFilter needs the radios bound, and it may dismiss the dialog before any listener
        // is attached.
        selectFilter();
        setListeners();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle outState) {
        super.onActivityCreated(outState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // The dialog does not outlive a stop. The state-loss variant avoids the exception that
            // a plain dismiss can raise after state is saved, and any exception is ignored.
            dismissAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
