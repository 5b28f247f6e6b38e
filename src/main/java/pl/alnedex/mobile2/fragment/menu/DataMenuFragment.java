/*
 * Shows a centred, non-cancelable date picker dialog and reports the chosen day to its target
 * fragment. onViewCreated reads a starting time in milliseconds from the "data" argument. It then
 * runs bindViews, applyTheme, initSelectedDate and setupListeners in that order, because each
 * later step uses views that bindViews finds. The selectedDate field is shared: the argument or
 * the current time seeds it, each calendar change overwrites it, and pressing confirm hands it to
 * DateSelectListener. onCreateDialog and onResume shape the window, and onStop dismisses the
 * dialog whenever the fragment stops.
 */
package pl.alnedex.mobile2.fragment.menu;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CalendarView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.theme.ThemeColors;

public class DataMenuFragment extends androidx.fragment.app.DialogFragment {

    private View rootView;
    androidx.activity.OnBackPressedCallback backCallback;

    /**
     * Colour string that applyTheme reads from the text2pom theme attribute; bindViews reads it
     * before that call, so the root tint there uses this starting value.
     */
    String themeColor = "#414141";
    /**
     * Style resource picked in applyTheme; bindViews compares against it earlier, while it still
     * holds LightTheme.
     */
    int theme = R.style.LightTheme;
    /**
     * Chosen day as epoch milliseconds; 0 means no starting date was given, and initSelectedDate
     * replaces it with the current time.
     */
    private long selectedDate = 0;

    private ConstraintLayout root;
    private CardView card;
    private ConstraintLayout header;
    private TextView headerText;
    private ImageView closeButton;
    private ConstraintLayout body;
    private CalendarView calendar;
    private ConstraintLayout confirmButton;
    private TextView confirmText;

    /**
     * Must be implemented by the fragment returned from getTargetFragment(); onDateSelected
     * receives the milliseconds held in selectedDate.
     */
    public interface DateSelectListener{
        public void onDateSelected(long date);
    }

    //region Create/Destroy/Stop
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        //backcallback
        backCallback = new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                DataMenuFragment.this.dismiss();
            }
        };
        // Registered with this fragment as lifecycle owner, so a back press dismisses the dialog
        // only while the fragment is at least started, and the callback is removed when the
        // fragment is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            // Closes the dialog on every stop; the state-loss variant does not throw when state is
            // already saved, and any other exception is ignored.
            dismissAllowingStateLoss();
        } catch (Exception e) {
        }
    }
    //endregion

    //region view init
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_data_menu, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //get args
        try {
            // getLong returns 0 when the key is absent; null arguments throw, and the catch also
            // falls back to 0, which initSelectedDate turns into the current time.
            selectedDate = getArguments().getLong("data");
        }catch (Exception e){
            selectedDate = 0;
        }

        // Order matters: applyTheme, initSelectedDate and setupListeners all dereference fields
        // that bindViews fills.
        bindViews(view);
        applyTheme();
        initSelectedDate();
        setupListeners();
    }
    //endregion

    //region dialog init
    @Override
    public void onResume() {
        //dialog size
        Window window = getDialog().getWindow();
        Point size = new Point();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        int width = size.x;
        // Width is 90% of the display width, truncated to int: a display 1080 px wide gives 972
        // px; height follows the content.
        window.setLayout((int) (width * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(1);

        // Outside touches and cancel requests do not close the dialog; it closes through dismiss
        // calls such as those from the close button, confirm, the back callback and onStop.
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);

        ColorDrawable backgroundDrawable = new ColorDrawable(android.graphics.Color.TRANSPARENT);
        // Fully transparent background with a 20 px inset on every side, so only the layout's own
        // card and tinted root are visible.
        InsetDrawable insetDrawable = new InsetDrawable(backgroundDrawable, 20);
        dialog.getWindow().setBackgroundDrawable(insetDrawable);

        // Returns true only for the release of the back key, marking that event handled; every
        // other key event, including back key down, returns false and is processed normally.
        dialog.setOnKeyListener((dialogInterface, i, keyEvent) -> (i == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP));

        return dialog;
    }
    //endregion

    //region logic
    private void setCalendarDate(long date) {
        calendar.setDate(date);
    }

    private void initSelectedDate() {
        SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date datum = new Date();
        // 0 doubles as "not supplied", so an argument of exactly epoch zero is also replaced by
        // the current time.
        if (selectedDate == 0)
            selectedDate = datum.getTime();

        setCalendarDate(selectedDate);
    }
    //endregion

    //region Listeners
    private void setupListeners() {
        //region close
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DataMenuFragment.this.dismiss();
            }
        });
        //endregion

        //region calendar
        calendar.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {

                // CalendarView months are zero-based, so 1 is added; single digits get a leading
                // zero, e.g. month 2 and day 5 become "03" and "05".
                String sday = String.valueOf(month + 1);
                if (sday.length() == 1) sday = "0" + sday;

                String sdaym = String.valueOf(dayOfMonth);
                if (sdaym.length() == 1) sdaym = "0" + sdaym;

                String todaystr = year + "-" + sday + "-" + sdaym;
                // Starts from the current instant and changes only year, month and day, so the
                // time of day in selectedDate is the moment the user tapped.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.MONTH, month);
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                cal.set(Calendar.YEAR, year);

                selectedDate = cal.getTimeInMillis();
            }
        });
        //endregion

        //region confirm
        confirmButton.setOnClickListener(new View.OnClickListener() {
            // Passes selectedDate to the target fragment, then dismisses; if the calendar was
            // never touched, the value is still the one set in initSelectedDate. A target that
            // does not implement DateSelectListener makes the cast throw.
            @Override
            public void onClick(View view) {
                ((DateSelectListener)getTargetFragment()).onDateSelected(selectedDate);

                DataMenuFragment.this.dismiss();
            }
        });
        //endregion
    }
    //endregion

    //region Other
    @SuppressLint("ResourceType")
    private void applyTheme() {
        theme = R.style.LightTheme;
        String darkModeSetting = App.component.clock().getDarkModeSetting();
        // An empty setting follows the system dark mode and "true" forces dark; any other value
        // keeps LightTheme.
        if ((darkModeSetting.equals("") && App.component.clock().isSystemDarkMode(getActivity())) || darkModeSetting.equals("true")) theme = R.style.DarkTheme;

        // Reads the text2pom attribute from the chosen style, not from the activity's current
        // theme, as a string into themeColor.
        TypedArray ta = getActivity().getTheme().obtainStyledAttributes(theme, new int[]{R.attr.text2pom});
        themeColor = ta.getString(0);

        // Header colour and both calendar text appearances switch with the chosen theme.
        if (theme == R.style.LightTheme) {
            header.setBackgroundColor(Color.parseColor("#F3F5F8"));

            calendar.setWeekDayTextAppearance(R.style.CalenderViewWeekCustomTextLight);
            calendar.setDateTextAppearance(R.style.CalenderViewDateCustomTextLight);
        } else {
            header.setBackgroundColor(Color.parseColor("#454545"));

            calendar.setWeekDayTextAppearance(R.style.CalenderViewWeekCustomTextDark);
            calendar.setDateTextAppearance(R.style.CalenderViewDateCustomTextDark);
        }
    }
    //endregion

    //region binds
    private void bindViews(View view) {
        root = view.findViewById(R.id.fragment_data_menu_root);
        // Putting 80 before the hex digits gives an #AARRGGBB colour with alpha 0x80, about half
        // opacity: "#414141" becomes "#80414141".
        root.setBackgroundColor(Color.parseColor("#80" + themeColor.replace("#", "")));

        card = view.findViewById(R.id.fragment_data_menu_card);

        header = view.findViewById(R.id.fragment_data_menu_header);
        headerText = view.findViewById(R.id.fragment_data_menu_header_text);
        closeButton = view.findViewById(R.id.fragment_data_menu_header_close);
        // Tints the close icon with the accent colour from ThemeColors.
        androidx.core.graphics.drawable.DrawableCompat.setTint(closeButton.getDrawable(), ThemeColors.getInstance().getAccentColor());

        body = view.findViewById(R.id.fragment_data_menu_body);
        calendar = view.findViewById(R.id.fragment_data_menu_calendar);
        // The current time becomes the calendar's minimum date, so days before today cannot be
        // picked.
        Date date = new Date();

        //ustaw min date w calendar na aktualny dzien
        calendar.setMinDate(date.getTime());

        confirmButton = view.findViewById(R.id.fragment_data_menu_potwierdz_button);
        confirmText = view.findViewById(R.id.fragment_data_menu_potwierdz_button_text);
        try {
            // The background is cast to GradientDrawable for its stroke and fill; if it is another
            // drawable type, the ClassCastException is only logged and the button keeps its layout
            // background.
            if (theme == R.style.LightTheme) {
                confirmText.setTextColor(Color.parseColor("#ffffff"));

                ((GradientDrawable) confirmButton.getBackground()).setStroke(3, ThemeColors.getInstance().getAccentColor());
                ((GradientDrawable) confirmButton.getBackground()).setColor(ThemeColors.getInstance().getAccentColor());
            } else {
                confirmText.setTextColor(Color.parseColor("#ffffff"));

                ((GradientDrawable) confirmButton.getBackground()).setStroke(3, ThemeColors.getInstance().getAccentColor());
                ((GradientDrawable) confirmButton.getBackground()).setColor(ThemeColors.getInstance().getAccentColor());
            }
        }catch (Exception e){e.printStackTrace();}
    }
    //endregion
}
