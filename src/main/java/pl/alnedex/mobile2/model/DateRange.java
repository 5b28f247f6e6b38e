/*
 * Works out a set of preset date ranges from the device clock and keeps the range in use, along
 * with custom dates, two amount bounds, a filter and a search query. updateDates recomputes every
 * preset and resets the range to today. setPeriod calls it, then copies one preset, or the custom
 * pair, into rangeStart and rangeEnd, which getRangeStart and getDateFrom return. The preset
 * fields stay null until updateDates or setPeriod has run once. setRange and the custom setters
 * change only their own fields until the next setPeriod.
 */
package pl.alnedex.mobile2.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import pl.alnedex.mobile2.utils.DateFormats;

public class DateRange {

    /**
     * A date-only pattern in the default locale. updateDates formats the current moment through it
     * and parses it back, which drops the time of day.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    /**
     * Writes a year, month and day joined by dashes, with no time part.
     */
    public static String formatDate(Date date) {
        return dateFormat.format(date);
    }

    /**
     * Preset bounds filled by updateDates. rangeStart and rangeEnd hold no Date of their own: they
     * refer to whichever preset or custom Date was chosen last.
     */
    private Date today;
    private Date yesterday;
    private Date last14DaysStart;
    private Date monthStart;
    private Date monthEnd;
    private Date prevMonthStart;
    private Date prevMonthEnd;
    private Date yearStart;
    private Date yearToDate;
    private Date prevYearStart;
    private Date prevYearEnd;
    private Date now;
    private Date rangeStart;
    private Date rangeEnd;
    private Date customStart;
    private Date customEnd;
    private float scaleX;
    private float scaleY;
    private String query;
    private String text = "";

    /**
     * The presets that setPeriod switches on. OTHER_RANGE uses customStart and customEnd instead
     * of a computed preset.
     */
    public enum Period {CURRENT_DAY, PREVIOUS_DAY, LAST_14_DAYS, CURRENT_MONTH, PREVIOUS_MONTH, CURRENT_YEAR, PREVIOUS_YEAR, OTHER_RANGE}

    /**
     * Only stored by setFilter and returned by getFilter.
     */
    public enum Filter {ALL, CHARGES, RECOGNITIONS}

    private Period period;
    private Filter filter;

    public DateRange() {
    }

    /**
     * The steps depend on their order. today must be read before the same calendar is moved back a
     * day for yesterday, and the month length is taken before that move.
     */
    public void updateDates() {
        // A ParseException can only come from the reparse. It is thrown before any field is
        // assigned, so a failure leaves every field as it was.
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getDefault());

            // Formatting the current moment and parsing it back yields midnight at the start of
            // today in the default time zone, because the pattern has no time fields.
            Date dateNow = new Date(calendar.getTimeInMillis());
            String dateParsed = formatDate(dateNow);
            calendar.setTime(dateFormat.parse(dateParsed));

            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            // The length of the current month, for example 30 for April or 29 for a leap-year
            // February. It becomes monthEnd's day.
            int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

            today = calendar.getTime();
            // Adding -1 to DAY_OF_WEEK moves the date back one whole day, the same as
            // DAY_OF_MONTH, so yesterday is midnight of the day before.
            calendar.add(Calendar.DAY_OF_WEEK, -1);
            yesterday = calendar.getTime();

            // Counted back from the current moment rather than from midnight. With now as its end,
            // this gives the LAST_14_DAYS range.
            last14DaysStart = DateFormats.addDays(Calendar.getInstance().getTime(), -14);
            now = new Date();

            //current month
            Calendar firstDay = Calendar.getInstance();
            // Calendar.set with year, month and day changes only the date fields. monthStart and
            // monthEnd therefore keep the current time of day from getInstance, unlike today,
            // which is midnight.
            firstDay.set(year, month, 1);
            monthStart = firstDay.getTime();

            firstDay.set(year, month, days);
            monthEnd = firstDay.getTime();

            //previous month
            Calendar prevMonth = Calendar.getInstance();
            // Stepping back one month from now also rolls the year. In January the month goes from
            // 0 to 11 and the year drops by one, so prevYear and prevMonth1 name the right month.
            // prevDays is that month's length.
            prevMonth.add(Calendar.MONTH, -1);

            int prevYear = prevMonth.get(Calendar.YEAR);
            int prevDays = prevMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
            int prevMonth1 = prevMonth.get(Calendar.MONTH);

            Calendar prevFirstDay = Calendar.getInstance();
            prevFirstDay.set(prevYear, prevMonth1, 1);
            prevMonthStart = prevFirstDay.getTime();

            Calendar prevLastDay = Calendar.getInstance();
            prevLastDay.set(prevYear, prevMonth1, prevDays);
            prevMonthEnd = prevLastDay.getTime();

            //current year
            Calendar firstYear = Calendar.getInstance();
            // Calendar counts months from 0, so this is the first of January of the current year.
            firstYear.set(year, 0, 1);
            yearStart = firstYear.getTime();

            firstYear.set(year, month, days);
            // The CURRENT_YEAR range ends at the current moment rather than at the year's last
            // day.
            yearToDate = new Date();

            //previous year
            Calendar prevFirstYear = Calendar.getInstance();
            // Steps back one year, then sets January 1 of that year. prevLastYear repeats the step
            // to reach December 31.
            prevFirstYear.add(Calendar.YEAR, -1);

            int prevFirstYearCurrent = prevFirstYear.get(Calendar.YEAR);
            prevFirstYear.set(prevFirstYearCurrent, 0, 1);
            prevYearStart = prevFirstYear.getTime();

            Calendar prevLastYear = Calendar.getInstance();
            prevLastYear.add(Calendar.YEAR, -1);

            int prevLastYearCurrent = prevLastYear.get(Calendar.YEAR);
            prevLastYear.set(prevLastYearCurrent, Calendar.DECEMBER, 31);
            prevYearEnd = prevLastYear.getTime();

            // Each recompute resets the range in use to today. setPeriod then overwrites it with
            // the chosen preset.
            rangeEnd = rangeStart = today;
        } catch (ParseException ignored) {
        }
    }

    public Date getMonthStart() {
        return monthStart;
    }

    public Date getMonthEnd() {
        return monthEnd;
    }

    public Date getPrevMonthStart() {
        return prevMonthStart;
    }

    public Date getPrevMonthEnd() {
        return prevMonthEnd;
    }

    public Date getYearStart() {
        return yearStart;
    }

    public Date getYearToDate() {
        return yearToDate;
    }

    public Date getPrevYearStart() {
        return prevYearStart;
    }

    public Date getPrevYearEnd() {
        return prevYearEnd;
    }

    public Date getLast14DaysStart() {
        return last14DaysStart;
    }

    public Date getNow() {
        return now;
    }

    public Date getRangeStart() {
        return rangeStart;
    }

    public Date getRangeEnd() {
        return rangeEnd;
    }

    public Date getCustomStart() {
        return customStart;
    }

    public Date getCustomEnd() {
        return customEnd;
    }

    public Period getPeriod() {
        return period;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public Filter getFilter() {
        return filter;
    }

    public String getQuery() {
        return query;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * Sets both ends as given, with no check of order or null. setPeriod uses it for every preset
     * except OTHER_RANGE.
     */
    public void setRange(Date start, Date end) {
        rangeStart = start;
        rangeEnd = end;
    }

    /**
     * period must not be null, since a switch on a null enum throws NullPointerException. The
     * period is stored before the range is worked out.
     */
    public void setPeriod(Period period) {
        this.period = period;
        // Refreshes the presets first, so a range picked later in the day or month uses the
        // current clock, not the one from an earlier call.
        updateDates();
        Date dateStart;
        Date dateEnd;

        switch (period) {
            case CURRENT_DAY:
                setRange(today, today);
                break;
            case PREVIOUS_DAY:
                setRange(yesterday, yesterday);
                break;
            case LAST_14_DAYS:
                dateStart = last14DaysStart;
                dateEnd = now;
                setRange(dateStart, dateEnd);
                break;
            case CURRENT_MONTH:
                dateStart = monthStart;
                dateEnd = monthEnd;
                setRange(dateStart, dateEnd);
                break;
            case PREVIOUS_MONTH:
                dateStart = prevMonthStart;
                dateEnd = prevMonthEnd;
                setRange(dateStart, dateEnd);
                break;
            case CURRENT_YEAR:
                dateStart = yearStart;
                dateEnd = yearToDate;
                setRange(dateStart, dateEnd);
                break;
            case PREVIOUS_YEAR:
                dateStart = prevYearStart;
                dateEnd = prevYearEnd;
                setRange(dateStart, dateEnd);
                break;
            case OTHER_RANGE:
                // If only one custom end was set, for example after setDateFrom alone, both ends
                // are replaced by the current moment. The range becomes that single instant and
                // the date set earlier is lost.
                if (customStart == null || customEnd == null) {
                    customEnd = customStart = Calendar.getInstance().getTime();
                }
                rangeStart = customStart;
                rangeEnd = customEnd;
                break;
        }
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public void setCustomStart(Date customStart) {
        this.customStart = customStart;
    }

    public void setCustomEnd(Date customEnd) {
        this.customEnd = customEnd;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    // The history screens read and set the same values under these names: the range in use, the
    // amount bounds, the presets' dates, the custom range and the search text.

    public Date getDateFrom() {
        return rangeStart;
    }

    public Date getDateTo() {
        return rangeEnd;
    }

    public float getAmountFrom() {
        return scaleX;
    }

    public float getAmountTo() {
        return scaleY;
    }

    public Date getCurrentMonthFrom() {
        return getMonthStart();
    }

    public Date getCurrentMonthTo() {
        return getMonthEnd();
    }

    public Date getPreviousMonthFrom() {
        return getPrevMonthStart();
    }

    public Date getPreviousMonthTo() {
        return getPrevMonthEnd();
    }

    public Date getCurrentYearFrom() {
        return getYearStart();
    }

    public Date getCurrentYearTo() {
        return getYearToDate();
    }

    public Date getPreviousYearFrom() {
        return getPrevYearStart();
    }

    public Date getPreviousYearTo() {
        return getPrevYearEnd();
    }

    public Date getLast14DaysFrom() {
        return getLast14DaysStart();
    }

    public Date getLast14DaysTo() {
        return getNow();
    }

    public Date getCustomDateFrom() {
        return getCustomStart();
    }

    public Date getCustomDateTo() {
        return getCustomEnd();
    }

    public String getSearchText() {
        return query;
    }

    /**
     * Returns query, the same value as getQuery and getSearchText.
     */
    public String getText() {
        return query;
    }

    // The filter's calendar range: setPeriod(OTHER_RANGE) then makes it the range in use.
    public void setDateFrom(Date value) {
        // Writes only customStart. The range in use stays as it was until setPeriod(OTHER_RANGE)
        // runs.
        customStart = value;
    }

    public void setDateTo(Date value) {
        customEnd = value;
    }

    public void setAmountFrom(float value) {
        setScaleX(value);
    }

    public void setAmountTo(float value) {
        setScaleY(value);
    }

    public void setCustomDateFrom(Date value) {
        setCustomStart(value);
    }

    public void setCustomDateTo(Date value) {
        setCustomEnd(value);
    }

    public void setSearchText(String value) {
        setQuery(value);
    }
}
