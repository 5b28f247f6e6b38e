/*
 * Turns dates into yyyy-MM-dd text, optionally prefixed with a weekday name from string resources
 * reached through App.component.context(), and shifts dates by whole days.
 */
package pl.alnedex.mobile2.utils;

import android.content.res.Resources;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.di.App;

public class DateFormats {

    /**
     * Shared by weekdayOf, which resets its time zone and its time on every call before reading
     * the weekday.
     */
    private static final Calendar CALENDAR = Calendar.getInstance();

    /**
     * Maps a Calendar.DAY_OF_WEEK value, SUNDAY through SATURDAY, to its string resource; any
     * other number yields an empty string.
     */
    private static String weekdayName(int day) {

        Resources resources = App.component.context().getResources();

        switch (day) {
            case Calendar.MONDAY:
                return resources.getString(R.string.poniedzialek);
            case Calendar.TUESDAY:
                return resources.getString(R.string.wtorek);
            case Calendar.WEDNESDAY:
                return resources.getString(R.string.sroda);
            case Calendar.THURSDAY:
                return resources.getString(R.string.czwartek);
            case Calendar.FRIDAY:
                return resources.getString(R.string.piatek);
            case Calendar.SATURDAY:
                return resources.getString(R.string.sobota);
            case Calendar.SUNDAY:
                return resources.getString(R.string.niedziela);
            default:
                return "";
        }
    }

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd",
            Locale.getDefault());
    private static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public static SimpleDateFormat getDateFormat() {
        // The zone is reset to the current default on each call, so a device time-zone change
        // shows up in later formatting.
        DATE_FORMAT.setTimeZone(TimeZone.getDefault());
        return DATE_FORMAT;
    }

    /**
     * The Long is unboxed, so a null value throws NullPointerException.
     */
    public static Date toDate(Long value) {
        return new Date(value);
    }

    public static Date addDays(Date date, int days) {
        if (date != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // DAY_OF_YEAR arithmetic carries across month and year ends; a negative count moves
            // back, e.g. -14 gives the moment two weeks earlier at the same time of day.
            calendar.add(Calendar.DAY_OF_YEAR, days);
            return calendar.getTime();
        }
        return null;
    }

    public static String formatDate(Date date) {
        if (date != null) {
            return getDateFormat().format(date);
        }
        return "";
    }

    static String formatDateWithDay(Date date) {
        if (date != null) {
            // Gives the weekday name, a comma and a space, then the yyyy-MM-dd date, with both
            // parts read in the default zone.
            return weekdayOf(date) + ", " + formatDate(date);
        }
        return "";
    }

    private static String weekdayOf(Date date) {
        CALENDAR.setTimeZone(TimeZone.getDefault());
        CALENDAR.setTime(date);
        return weekdayName(CALENDAR.get(Calendar.DAY_OF_WEEK));
    }
}
