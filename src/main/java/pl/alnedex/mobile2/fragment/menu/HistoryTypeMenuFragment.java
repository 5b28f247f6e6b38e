/*
 * Shows a modal picker of six history date ranges, pre-checks the option named by the "typ"
 * argument, and reports a tap to the target fragment through ScreenCallback before closing.
 * onViewCreated runs setup in a fixed order: it reads the argument, resolves the light or dark
 * theme and its text colour, binds and colours the views, checks the current option, then wires
 * the listeners. A touch outside the dialog does not close it. It closes through the close button,
 * a radio tap, the activity's back dispatcher, or when the fragment stops. On each resume its
 * window is sized to 90% of the screen width.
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
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.ScreenCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.theme.ThemeColors;

public class HistoryTypeMenuFragment extends DialogFragment {

    private View rootView;

    private ConstraintLayout menuRoot;
    private CardView menuCard;
    private ConstraintLayout headerLayout;
    private TextView headerText;
    private ImageView closeButton;
    private ConstraintLayout bodyLayout;
    RadioGroup typeRadioGroup;
    RadioButton last14DaysRadio, currentMonthRadio, previousMonthRadio,
            currentYearRadio, previousYearRadio, calendarRadio;
    /**
     * Default text colour, overwritten by applyTheme before bindViews parses it with
     * Color.parseColor.
     */
    String textColor = "#414141";
    /**
     * Holds the "typ" argument, which checkSelectedRadio matches against six constant names. A
     * blank value closes the dialog at once.
     */
    private String rangeType = "";
    OnBackPressedCallback backCallback;
    /**
     * Written by applyTheme and read by bindViews to pick the header colour, so applyTheme has to
     * run first.
     */
    int themeRes = R.style.LightTheme;

    /**
     * Returns true only for the release of the back key, which marks that event as handled by this
     * listener. The press (ACTION_DOWN) and every other key return false and take the dialog's
     * normal path.
     */
    private static boolean isBackKeyReleased(DialogInterface dialog, int keyCode,
                              KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle icicle) {
        super.onActivityCreated(icicle);
    }

    @Override
    public void onResume() {
        // Width comes from the display, not the layout. For example, a 1080 px wide screen gives
        // (int)(1080 * 0.9) = 972 px, while the height wraps the content. Because this runs on
        // every resume, the size is reapplied after rotation.
        Window window = getDialog().getWindow();
        Point size = new Point();

        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);

        int width = (int) (size.x * 0.9);

        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog builder = super.onCreateDialog(savedInstanceState);
        // A window feature has to be requested before the dialog gets its content, so this is done
        // while the dialog is being created.
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.setCanceledOnTouchOutside(false);
        // Making the fragment non-cancelable also makes its dialog non-cancelable, so back and
        // outside taps do not cancel it. It closes only through the dismiss paths in this class.
        setCancelable(false);

        // Colour 0 is fully transparent, and the inset adds a 20 px clear margin on every side
        // around the layout's own card.
        ColorDrawable backgroundColor = new ColorDrawable(0);
        InsetDrawable inset = new InsetDrawable(backgroundColor, 20);
        builder.getWindow().setBackgroundDrawable(inset);

        builder.setOnKeyListener((dialog, keyCode, event) -> isBackKeyReleased(dialog, keyCode, event));

        return builder;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                               ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached to the container, because the dialog fragment places the
        // returned view in the dialog window itself.
        rootView = inflater.inflate(R.layout.fragment_history_menu_typ, container, false);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Closing on stop means the menu never comes back after the app returns from the
        // background. The state-loss variant also works after state has been saved, and any
        // exception from it is discarded.
        try {
            dismissAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The callback is enabled from creation. Registering it with this fragment as lifecycle
        // owner removes it when the fragment is destroyed, and a back press dismisses the menu
        // rather than passing further.
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                HistoryTypeMenuFragment.this.dismiss();
            }
        };

        requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The arguments must exist and hold a non-null "typ"; otherwise getString or the trim in
        // checkSelectedRadio throws NullPointerException.
        Bundle bundle = getArguments();
        rangeType = bundle.getString("typ");

        // applyTheme must come first because bindViews parses textColor and reads themeRes.
        // checkSelectedRadio needs the radios that bindViews binds.
        applyTheme();
        bindViews(view);
        checkSelectedRadio();
        setupClickListeners();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    private void checkSelectedRadio(){
        // Only the blank check trims; the switch matches the raw value exactly and is
        // case-sensitive. So " CURRENT_MONTH" or "current_month" passes this check but checks no
        // radio.
        if(!rangeType.trim().equalsIgnoreCase("")) {
            // A value outside the six names leaves every radio unchecked and keeps the dialog
            // open.
            switch (rangeType) {
                case "LAST_14_DAYS":
                    last14DaysRadio.setChecked(true);
                    break;
                case "CURRENT_MONTH":
                    currentMonthRadio.setChecked(true);
                    break;
                case "PREVIOUS_MONTH":
                    previousMonthRadio.setChecked(true);
                    break;
                case "CURRENT_YEAR":
                    currentYearRadio.setChecked(true);
                    break;
                case "PREVIOUS_YEAR":
                    previousYearRadio.setChecked(true);
                    break;
                case "OTHER_RANGE":
                    calendarRadio.setChecked(true);
                    break;
            }
        }
        else{
            // Closes the menu during view creation, before the user can pick anything.
            dismiss();
        }
    }

    private void setupClickListeners(){
        // Dismiss the dialog when user click on the 'x' button.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // getTargetFragment() must implement ScreenCallback, or each click throws ClassCastException. The callback
        // runs before a() in every option.
        last14DaysRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ScreenCallback)getTargetFragment())
                        .selectLast14Days();
                dismiss();
            }
        });

        currentMonthRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ScreenCallback)getTargetFragment())
                        .selectCurrentMonth();
                dismiss();
            }
        });

        previousMonthRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ScreenCallback)getTargetFragment())
                        .selectPreviousMonth();
                dismiss();
            }
        });

        currentYearRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ScreenCallback)getTargetFragment())
                        .selectCurrentYear();
                dismiss();
            }
        });

        previousYearRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ScreenCallback)getTargetFragment())
                        .selectPreviousYear();
                dismiss();
            }
        });

        calendarRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ScreenCallback)getTargetFragment())
                        .selectOtherRange();
                dismiss();
            }
        });
    }

    private void applyTheme() {
        // Resets to light on every call, so the dark style is chosen only when the condition below
        // holds now.
        themeRes = R.style.LightTheme;

        // An empty setting follows the system dark mode, "true" forces dark, and any other value
        // gives the light style.
        String ciemnyMotyw = App.component.clock().getDarkModeSetting();

        if ((ciemnyMotyw.equals("") && App.component.clock().isSystemDarkMode(getActivity())) || (ciemnyMotyw.equals("true"))) {
            themeRes = R.style.DarkTheme;
        }

        // Reads text2pom from the chosen style resource. Its string must be "#RRGGBB" or
        // "#AARRGGBB" for the Color.parseColor calls in bindViews to succeed.
        TypedArray arr =  getActivity().getTheme().obtainStyledAttributes(themeRes, new int[] { R.attr.text2pom });

        textColor = arr.getString(0);
    }

    private void bindViews(View v){
        typeRadioGroup = v.findViewById(R.id.historia_typ_radio_group);

        // Each of the six radios gets the themed text colour right after it is looked up.
        last14DaysRadio = (RadioButton) v.findViewById(R.id.ostatnie_14_radio);
        last14DaysRadio.setTextColor(Color.parseColor(textColor));
        currentMonthRadio = (RadioButton) v.findViewById(R.id.biezacy_miesiac_radio);
        currentMonthRadio.setTextColor(Color.parseColor(textColor));
        previousMonthRadio = (RadioButton) v.findViewById(R.id.ostatni_miesiac_radio);
        previousMonthRadio.setTextColor(Color.parseColor(textColor));
        currentYearRadio = (RadioButton) v.findViewById(R.id.biezacy_rok_radio);
        currentYearRadio.setTextColor(Color.parseColor(textColor));
        previousYearRadio = (RadioButton) v.findViewById(R.id.poprzedni_rok_radio);
        previousYearRadio.setTextColor(Color.parseColor(textColor));
        calendarRadio = (RadioButton) v.findViewById(R.id.kalendarz_radio);
        calendarRadio.setTextColor(Color.parseColor(textColor));

        menuRoot = v.findViewById(R.id.fragment_history_typ_menu_root);
        // The "#80" prefix is the alpha byte of an #AARRGGBB colour (128 of 255, about half
        // opacity) over a fixed grey that does not depend on the theme.
        menuRoot.setBackgroundColor(Color.parseColor("#80"+"414141"));
        menuCard = v.findViewById(R.id.fragment_history_typ_menu_card);

        headerLayout = v.findViewById(R.id.fragment_history_typ_menu_header);
        headerText = v.findViewById(R.id.fragment_history_typ_menu_header_text);

        closeButton = v.findViewById(R.id.fragment_history_typ_menu_header_close);
        // The close icon is tinted with the app accent colour from the ThemeColors singleton
        // instead of the theme text colour.
        DrawableCompat.setTint(closeButton
                .getDrawable(), ThemeColors.getInstance().getAccentColor());

        bodyLayout = v.findViewById(R.id.fragment_history_typ_menu_body);

        // The header gets a light or dark background that follows the style picked in applyTheme.
        if(themeRes == R.style.LightTheme){
            headerLayout.setBackgroundColor(Color.parseColor("#F3F5F8"));
        }
        else{
            headerLayout.setBackgroundColor(Color.parseColor("#454545"));
        }
    }
}
