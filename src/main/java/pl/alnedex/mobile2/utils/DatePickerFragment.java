package pl.alnedex.mobile2.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import pl.alnedex.mobile2.R;

public class DatePickerFragment extends DialogFragment {

    private Calendar calendar;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The calendar field is set nowhere else in this class, so the dialog opens on today's
        // date. getActivity() must return a non-null OnDateSetListener, or creating the dialog throws.
        if (null == calendar) {
            calendar = Calendar.getInstance(Locale.getDefault());
            calendar.setTimeZone(TimeZone.getDefault());
        }
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog picker = new DatePickerDialog(Objects.requireNonNull(getActivity()), R.style.AppTheme_DialogTheme,
                (DatePickerDialog.OnDateSetListener) getActivity(), year, month, dayOfMonth);
        // This local calendar shadows the field. The latest selectable moment is exactly ten years
        // after now.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, 10);
        picker.getDatePicker().setMaxDate(calendar.getTime().getTime());
        return picker;
    }
}
