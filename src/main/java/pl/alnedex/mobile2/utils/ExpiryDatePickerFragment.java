/*
 * Shows a date picker dialog that opens on today's date and caps the selectable range at a fixed
 * latest date. The chosen date reaches the hosting activity, which must implement
 * OnDateSetListener.
 */
package pl.alnedex.mobile2.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import pl.alnedex.mobile2.R;

public class ExpiryDatePickerFragment extends DialogFragment {

    private Calendar calendar;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The field is set nowhere else here, so the dialog opens on today. getActivity() must return a
        // non-null OnDateSetListener, or creation throws.
        if (null == calendar) {
            // Calendar.getInstance holds the current moment, so the year, month and day read below
            // are today's; MONTH is zero-based, which is what DatePickerDialog expects.
            calendar = Calendar.getInstance(Locale.getDefault());
            calendar.setTimeZone(TimeZone.getDefault());
        }
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog picker = new DatePickerDialog(Objects.requireNonNull(getActivity()), R.style.AppTheme_DialogTheme,
                (DatePickerDialog.OnDateSetListener) getActivity(), year, month, dayOfMonth);
        // A fresh Calendar shadows the field; only its year, month and day are set, so the cap
        // falls on that day at the current time of day.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, 2019);
        calendar.set(Calendar.MONTH, Calendar.DECEMBER);
        calendar.set(Calendar.DAY_OF_MONTH, 31);

        Date date = calendar.getTime();

        picker.getDatePicker().setMaxDate(date.getTime());
        return picker;
    }
}
