/*
 * A modal date-range picker in which two read-only text fields hold a start date and an end date,
 * and one shared CalendarView writes into whichever field has focus. When the view is created, the
 * views are bound and themed first. The current range is then loaded from App.filter into
 * startMillis, endMillis and the two fields, and only after that are the listeners attached.
 * Confirm passes both values as Date objects to the target fragment through ScreenCallback and
 * closes the dialog. The window is resized to 90% of the display width on each resume, and the
 * dialog is dismissed whenever the fragment stops.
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
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CalendarView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.ScreenCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.UiHelpers;
import pl.alnedex.mobile2.view.MyNewEditText;

public class HistoryDateRangeDialog extends DialogFragment {

    private View rootView;
    private ConstraintLayout menuRoot;
    private CardView menuCard;
    private ConstraintLayout menuHeader;
    private TextView headerText;
    private ImageView closeButton;
    private ConstraintLayout menuBody;
    private MyNewEditText startDateEdit;
    private MyNewEditText endDateEdit;
    private CalendarView calendarView;
    private ConstraintLayout confirmButton;
    private TextView confirmText;
    private ConstraintLayout cancelButton;
    private TextView cancelText;

    /**
     * Holds the default only until applyTheme replaces it with the theme's text2pom string;
     * bindViews then builds the overlay colour from it.
     */
    String textColorHex = "#414141";
    /**
     * Chosen in applyTheme; applyTheme and the button block in bindViews both switch on it to pick
     * the light or dark colours.
     */
    int themeResId = R.style.LightTheme;

    OnBackPressedCallback backCallback;
    /**
     * Epoch milliseconds of the two chosen dates. These values, not the field texts, are what
     * confirm sends. Both stay 0 until initDates runs.
     */
    private long startMillis = 0;
    private long endMillis = 0;

    /**
     * Moves the calendar to the stored date of the field that has just gained focus, so the
     * calendar always shows that field's value.
     */
    private void setCalendarDate(long date) {
        calendarView.setDate(date);
    }

    // Consumes the release of the back key so it does not close the dialog
    private static boolean isBackKey(DialogInterface unused, int keyCode, KeyEvent event) {
        return (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP);
    }

    /**
     * If either App.filter getter throws, the current time stays in place for that date and for
     * every date not yet read. For example, if only getPickerEndDate throws, the start date comes
     * from the filter and the end date is now. Both texts use the device default locale.
     */
    private void initDates() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        Date dateOd = new Date();
        Date dateDo = new Date();

        try {
            dateOd = App.filter.getPickerStartDate();
            dateDo = App.filter.getPickerEndDate();
        } catch (Exception e) {
        }

        startMillis = dateOd.getTime();
        endMillis = dateDo.getTime();

        startDateEdit.setText(sdf.format(dateOd));
        // With the start field focused, calendar picks go to the start date until the user taps
        // the end field.
        startDateEdit.requestFocus();

        endDateEdit.setText(sdf.format(dateDo));

        setCalendarDate(startMillis);
    }

    private void setListeners() {
        closeButton.setOnClickListener(v -> dismiss());

        // The focused field gets a 2px accent stroke and the calendar jumps to its date. The field
        // losing focus goes back to a 3px stroke in the strColor theme colour. The cast needs the
        // layout background to be a GradientDrawable, or it throws ClassCastException.
        startDateEdit.setOnFocusChangeListener((v, hasFocus) -> {
            GradientDrawable shape = (GradientDrawable) startDateEdit.getBackground();

            if (hasFocus) {
                shape.setStroke(2, ThemeColors.getInstance().getAccentColor());
                setCalendarDate(startMillis);
            } else {
                shape.setStroke(3, UiHelpers.COMPANION.resolveThemeColor(getActivity(), R.attr.strColor));
            }
        });

        endDateEdit.setOnFocusChangeListener((v, hasFocus) -> {
            GradientDrawable shape = (GradientDrawable) endDateEdit.getBackground();

            if (hasFocus) {
                shape.setStroke(2, ThemeColors.getInstance().getAccentColor());
                setCalendarDate(endMillis);
            } else {
                endDateEdit.setBackgroundDrawable(endDateEdit.getBackground());
                shape.setStroke(3, UiHelpers.COMPANION.resolveThemeColor(getActivity(), R.attr.strColor));
            }
        });

        // The picked day goes to whichever date field currently has focus
        calendarView.setOnDateChangeListener((view, year, month, dayOfMonth) -> {
            // CalendarView months are zero-based. For example, 2 becomes 3 and is padded to "03";
            // a day of 7 becomes "07", which gives year-03-07.
            month = month + 1;

            String monthString = String.valueOf(month);
            String dayString = String.valueOf(dayOfMonth);

            if (monthString.length() == 1)
                monthString = "0" + monthString;

            if (dayString.length() == 1)
                dayString = "0" + dayString;

            String date = year + "-" + monthString + "-" + dayString;

            // The Calendar starts from the current moment, so the hour, minute and second stay at
            // the time of the pick and only the year, month and day are replaced. month - 1 undoes
            // the earlier +1 to restore Calendar's zero-based month.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.MONTH, month - 1);
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            cal.set(Calendar.YEAR, year);

            // A pick made while neither field has focus changes neither millis value nor either
            // text.
            if (startDateEdit.hasFocus()) {
                startMillis = cal.getTimeInMillis();
                startDateEdit.setText(date);
            } else if (endDateEdit.hasFocus()) {
                endMillis = cal.getTimeInMillis();
                endDateEdit.setText(date);
            }
        });

        // The target fragment must be set and must implement ScreenCallback. A null target gives a
        // NullPointerException, and any other type gives a ClassCastException. Both dates go out
        // exactly as stored, with no check that the start comes before the end.
        confirmButton.setOnClickListener(v -> {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

            String startDateOld = sdf.format(App.filter.getStartDate());
            String endDateOld = sdf.format(App.filter.getEndDate());

            String startDateNew = sdf.format(new Date(startMillis));
            String endDateNew = sdf.format(new Date(endMillis));

            ((ScreenCallback) getTargetFragment()).setDateRange(new Date(startMillis), new Date(endMillis));
            dismiss();
        });

        cancelButton.setOnClickListener(v -> dismiss());
    }

    /**
     * An empty dark-mode setting follows the system mode, "true" forces the dark style, and any
     * other value keeps the light style.
     */
    private void applyTheme() {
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

        // Reads text2pom from the chosen style resource rather than from the activity's current
        // theme, so the colour matches the mode selected above.
        TypedArray typedArray = getActivity().getTheme().obtainStyledAttributes(themeResId, new int[]{
                R.attr.text2pom
        });

        textColorHex = typedArray.getString(0);

        // A style id matching neither case leaves the header colour and the calendar text
        // appearances as the layout defines them.
        switch (themeResId) {
            case R.style.LightTheme:
                menuHeader.setBackgroundColor(Color.parseColor("#F3F5F8"));

                calendarView.setWeekDayTextAppearance(R.style.CalenderViewWeekCustomTextLight);
                calendarView.setDateTextAppearance(R.style.CalenderViewDateCustomTextLight);
                break;
            case R.style.DarkTheme:
                menuHeader.setBackgroundColor(Color.parseColor("#454545"));

                calendarView.setWeekDayTextAppearance(R.style.CalenderViewWeekCustomTextDark);
                calendarView.setDateTextAppearance(R.style.CalenderViewDateCustomTextDark);

                break;
            default:
                break;
        }
    }

    /**
     * Looks up and styles the views. It must run before initDates and setListeners, which both use
     * the fields it assigns.
     */
    private void bindViews(View viewFragment) {
        menuRoot = viewFragment.findViewById(R.id.fragment_history_data_menu_root);

        menuCard = viewFragment.findViewById(R.id.fragment_history_data_menu_card);

        menuHeader = viewFragment.findViewById(R.id.fragment_history_data_menu_header);

        headerText = viewFragment.findViewById(R.id.fragment_history_data_menu_header_text);

        closeButton = viewFragment.findViewById(R.id.fragment_history_data_menu_header_close);
        // Tints the close icon drawable with the accent colour.
        Drawable d = closeButton.getDrawable();
        DrawableCompat.setTint(d, ThemeColors.getInstance().getAccentColor());

        menuBody = viewFragment.findViewById(R.id.fragment_history_data_menu_body);

        startDateEdit = viewFragment.findViewById(R.id.fragment_history_data_menu_start_edit);
        startDateEdit.setFocusable(true);
        startDateEdit.setFocusableInTouchMode(true);
        // TYPE_NULL keeps the soft keyboard from opening while the field can still take focus, so
        // the text changes only through the calendar.
        startDateEdit.setInputType(InputType.TYPE_NULL);

        // The start field starts with the focused style, because initDates focuses it before its
        // focus listener exists.
        GradientDrawable shape = (GradientDrawable) startDateEdit.getBackground();
        shape.setStroke(2, ThemeColors.getInstance().getAccentColor());

        endDateEdit = viewFragment.findViewById(R.id.fragment_history_data_menu_end_edit);
        endDateEdit.setFocusable(true);
        endDateEdit.setFocusableInTouchMode(true);
        endDateEdit.setInputType(InputType.TYPE_NULL);

        calendarView = viewFragment.findViewById(R.id.fragment_history_data_menu_calendar);
        // applyTheme needs menuHeader and calendarView, and sets themeResId and textColorHex for
        // the overlay and the buttons below.
        applyTheme();

        // The theme gives text2pom with its alpha, e.g. "#ff414141". Its RGB part gets alpha 0x80
        // (128 of 255, about 50%), so that becomes 0x80414141.
        menuRoot.setBackgroundColor(0x80000000 | (0xFFFFFF & Color.parseColor(textColorHex)));

        confirmButton = viewFragment.findViewById(R.id.fragment_history_data_menu_potwierdz_button);
        confirmText = viewFragment.findViewById(R.id.fragment_history_data_menu_potwierdz_button_text);

        cancelButton = viewFragment.findViewById(R.id.fragment_history_data_menu_anuluj_button);
        cancelText = viewFragment.findViewById(R.id.fragment_history_data_menu_anuluj_button_text);

        // An exception here, such as a button background that is not a GradientDrawable, is
        // printed, and the rest of the button styling is skipped.
        try {
            // An id matching neither case leaves the buttons with their layout colours.
            switch (themeResId) {
                case R.style.LightTheme:
                    confirmText.setTextColor(Color.parseColor("#ffffff"));

                    shape = (GradientDrawable) confirmButton.getBackground();
                    shape.setStroke(3, ThemeColors.getInstance().getAccentColor());
                    shape.setColor(ThemeColors.getInstance().getAccentColor());

                    cancelText.setTextColor(ThemeColors.getInstance().getAccentColor());

                    shape = (GradientDrawable) cancelButton.getBackground();
                    shape.setStroke(3, ThemeColors.getInstance().getAccentColor());
                    // The two theme cases differ only in the cancel fill: white for light and
                    // #313131 for dark.
                    shape.setColor(Color.parseColor("#ffffff"));
                    break;
                case R.style.DarkTheme:
                    confirmText.setTextColor(Color.parseColor("#ffffff"));

                    shape = (GradientDrawable) confirmButton.getBackground();
                    shape.setStroke(3, ThemeColors.getInstance().getAccentColor());
                    shape.setColor(ThemeColors.getInstance().getAccentColor());

                    cancelText.setTextColor(ThemeColors.getInstance().getAccentColor());

                    shape = (GradientDrawable) cancelButton.getBackground();
                    shape.setStroke(3, ThemeColors.getInstance().getAccentColor());
                    shape.setColor(Color.parseColor("#313131"));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        // For example, a 1080px-wide display gives a 972px dialog width; the height wraps the
        // content and the window is centred. This runs on every resume, before super.onResume.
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
        // handling. The transparent background, inset by 20px on each side, lets the layout draw
        // its own look.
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
        // The view is inflated without attaching it to the container; DialogFragment places it in
        // the dialog window itself.
        rootView = inflater.inflate(R.layout.fragment_history_menu_data, container, false);

        return rootView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The callback is tied to this fragment's lifecycle, so a back press routed through the
        // activity's dispatcher dismisses the dialog while the fragment is started.
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                HistoryDateRangeDialog.this.dismiss();
            }
        };

        requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    @Override
    public void onViewCreated(@NonNull View viewFragment, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(viewFragment, savedInstanceState);

        // bindViews calls applyTheme once menuHeader and calendarView are bound.
        // initDates runs before setListeners, so its setText and requestFocus do not reach the
        // focus listeners.
        bindViews(viewFragment);
        initDates();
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
        // The dialog does not outlive a stop. The state-loss variant avoids the exception that a
        // plain dismiss can raise after state is saved, and any exception is ignored.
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
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
