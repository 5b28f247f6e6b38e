/*
 * Describes a filter for account operations made of a date window, an amount range, an operation
 * type and search text. Callers fill a FilterBuilder and call build(), whose private constructor
 * first computes every calendar boundary in initDates, then copies the builder's values and picks
 * dateFrom and dateTo according to the chosen DateRange. The finished values are read back through
 * getters, and a one-line summary of them is cached for toString. The public no-argument
 * constructor skips all of this and leaves every field at its default.
 */
package pl.alnedex.mobile2.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class OperationFilter {

    /**
     * Created with the default zone at class load; initDates formats and parses through it to cut
     * today's time of day to midnight.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    public static String formatDate(Date date) {
        return DATE_FORMAT.format(date);
    }

    public static Date millisToDate(long value) {
        return new Date(value);
    }

    /**
     * Each constant except OTHER_RANGE maps to boundaries precomputed by initDates; OTHER_RANGE
     * uses the builder's custom dates.
     */
    public enum DateRange {
        CURRENT_DAY,
        PREVIOUS_DAY,
        LAST_14_DAYS,
        CURRENT_MONTH,
        PREVIOUS_MONTH,
        CURRENT_YEAR,
        PREVIOUS_YEAR,
        OTHER_RANGE
    }

    public enum OperationType {
        ALL,
        CHARGES,
        RECOGNITIONS,
    }

    /**
     * The setDate*, setAmount* and setDateRange methods only forward to the custom-date, amount
     * and range setters, and no setter fills the builder's own dateFrom or dateTo.
     */
    public static class FilterBuilder {
        private Date dateFrom;
        private Date dateTo;
        private Date customFrom;
        private Date customTo;
        private float minAmount;
        private float maxAmount;
        private OperationType operationType;
        private DateRange range;
        /**
         * Starts empty so the summary shows an empty text part unless setText is given null.
         */
        private String text = "";

        public FilterBuilder setMinAmount(float minAmount) {
            this.minAmount = minAmount;
            return this;
        }

        public FilterBuilder setText(String text) {
            this.text = text;
            return this;
        }

        public FilterBuilder setCustomFrom(Date customFrom) {
            this.customFrom = customFrom;
            return this;
        }

        public FilterBuilder setRange(DateRange range) {
            this.range = range;
            return this;
        }

        public FilterBuilder setOperationType(OperationType operationType) {
            this.operationType = operationType;
            return this;
        }

        public OperationFilter build() {
            return new OperationFilter(this);
        }

        public FilterBuilder setMaxAmount(float maxAmount) {
            this.maxAmount = maxAmount;
            return this;
        }

        public FilterBuilder setDateRange(DateRange range) {
            return setRange(range);
        }

        // The history screens hand the custom range (OTHER_RANGE) under these names.
        public FilterBuilder setDateFrom(Date dateFrom) {
            return setCustomFrom(dateFrom);
        }

        public FilterBuilder setDateTo(Date dateTo) {
            return setCustomTo(dateTo);
        }

        public FilterBuilder setAmountFrom(float amountFrom) {
            return setMinAmount(amountFrom);
        }

        public FilterBuilder setAmountTo(float amountTo) {
            return setMaxAmount(amountTo);
        }

        public FilterBuilder setCustomTo(Date customTo) {
            this.customTo = customTo;
            return this;
        }

    }

    private DateRange range;
    private String text;

    private Date today;
    private Date yesterday;
    private Date last14DaysStart;
    private Date now;
    private Date currentMonthStart;
    private Date currentMonthEnd;
    private Date previousMonthStart;
    private Date previousMonthEnd;

    private Date currentYearStart;
    private Date currentYearEnd;
    private Date previousYearStart;
    private Date previousYearEnd;


    private String description = "";
    private Date dateFrom;
    private Date dateTo;
    private Date customFrom;
    private Date customTo;

    private float minAmount;
    private float maxAmount;
    private OperationType operationType;

    public OperationFilter() {
    }

    private OperationFilter(FilterBuilder builder) {
        // initDates has to run first because the switch below reads the boundaries it computes.
        initDates();
        // These copied dates are replaced by the switch, since each DateRange case sets both ends
        // of the window.
        this.dateFrom = builder.dateFrom;
        this.dateTo = builder.dateTo;
        this.customFrom = builder.customFrom;
        this.customTo = builder.customTo;
        this.minAmount = builder.minAmount;
        this.maxAmount = builder.maxAmount;
        this.operationType = builder.operationType;
        this.range = builder.range;
        this.text = builder.text;
        // range must be set on the builder: switching on a null range throws NullPointerException.
        switch (range) {
            case CURRENT_DAY:
                setDateRange(today, today);
                break;
            case PREVIOUS_DAY:
                setDateRange(yesterday, yesterday);
                break;
            case CURRENT_MONTH:
                setDateRange(currentMonthStart, currentMonthEnd);
                break;
            case PREVIOUS_MONTH:
                setDateRange(previousMonthStart, previousMonthEnd);
                break;
            case CURRENT_YEAR:
                setDateRange(currentYearStart, currentYearEnd);
                break;
            case PREVIOUS_YEAR:
                setDateRange(previousYearStart, previousYearEnd);
                break;
            case LAST_14_DAYS:
                setDateRange(last14DaysStart, now);
                break;
            case OTHER_RANGE:
                // With either custom end missing, both ends become the current moment, so the
                // window covers one instant; customFrom and customTo are changed too, so their
                // getters report the same instant.
                if (customFrom == null || customTo == null) {
                    customFrom = Calendar.getInstance().getTime();
                    customTo = customFrom;
                }
                dateFrom = customFrom;
                dateTo = customTo;
                break;
        }

        // Cached for toString; amounts print as floats, so unset ones appear as 0.0, and the enums
        // print by their constant names.
        description = "date range: " + range
                + " | date from: " + formatDate(dateFrom)
                + " | date to: " + formatDate(dateTo)
                + " | money from: " + minAmount
                + " | money to: " + maxAmount
                + " | operation type: " + operationType
                + " | text: " + text;
    }

    private void setDateRange(Date dateFrom, Date dateTo) {
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
    }

    /**
     * Formats epoch milliseconds as yyyy-MM-dd in the zone DATE_FORMAT was created with.
     */
    public static String formatMillis(long value) {
        return formatDate(millisToDate(value));
    }

    /**
     * Computes all range boundaries from the current clock. today and yesterday are midnights,
     * while the month and year boundaries come from Calendar.set(year, month, day), which keeps
     * the current time of day; last14DaysStart and now also carry the current time.
     */
    private void initDates() {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getDefault());
            String todayDate = OperationFilter.formatDate(new Date(calendar.getTimeInMillis()));

            // Formatting to yyyy-MM-dd and parsing back drops the time of day, so calendar now
            // holds today at midnight.
            calendar.setTime(DATE_FORMAT.parse(todayDate));
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            // Read before the day is moved back, so it is the length of the current month, e.g. 28
            // or 29 for February.
            int lastDayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

            today = calendar.getTime();

            // Moves one day back; on the first of a month this rolls into the previous month's
            // last day.
            calendar.add(Calendar.DAY_OF_WEEK, -1);
            yesterday = calendar.getTime();

            last14DaysStart = DateFormats.addDays(Calendar.getInstance().getTime(), -14);

            now = new Date();

            Calendar firstDayOfCurrentMonth = Calendar.getInstance();
            firstDayOfCurrentMonth.set(year, month, 1);
            currentMonthStart = firstDayOfCurrentMonth.getTime();

            firstDayOfCurrentMonth.set(year, month, lastDayOfMonth);
            currentMonthEnd = firstDayOfCurrentMonth.getTime();

            Calendar previousMonthDate = Calendar.getInstance();
            // Subtracting a month from January lands in December of the prior year, which is why
            // the year is read again as year2.
            previousMonthDate.add(Calendar.MONTH, -1);

            int year2 = previousMonthDate.get(Calendar.YEAR);
            int lastDayOfPreviousMonth = previousMonthDate.getActualMaximum(Calendar.DAY_OF_MONTH);
            int previousMonth = previousMonthDate.get(Calendar.MONTH);

            Calendar firstDayOfPreviousMonth = Calendar.getInstance();
            firstDayOfPreviousMonth.set(year2, previousMonth, 1);
            previousMonthStart = firstDayOfPreviousMonth.getTime();

            Calendar lastDayOfPreviousMonth2 = Calendar.getInstance();
            lastDayOfPreviousMonth2.set(year2, previousMonth, lastDayOfPreviousMonth);
            previousMonthEnd = lastDayOfPreviousMonth2.getTime();

            Calendar currentYearStartCalendar = Calendar.getInstance();
            currentYearStartCalendar.set(year, 0, 1);
            currentYearStart = currentYearStartCalendar.getTime();

            currentYearStartCalendar.set(year, month, lastDayOfMonth);
            // currentYearEnd is the present moment rather than the last day of the year, so
            // CURRENT_YEAR ends at construction time.
            currentYearEnd = new Date();

            Calendar previousYearStartCalendar = Calendar.getInstance();
            previousYearStartCalendar.add(Calendar.YEAR, -1);
            // Steps back a year first, then pins the date to January 1 of that year at the current
            // time of day.
            previousYearStartCalendar.set(previousYearStartCalendar.get(Calendar.YEAR), 0, 1);
            previousYearStart = previousYearStartCalendar.getTime();

            Calendar previousYearEndCalendar = Calendar.getInstance();
            previousYearEndCalendar.add(Calendar.YEAR, -1);
            previousYearEndCalendar.set(previousYearEndCalendar.get(Calendar.YEAR), Calendar.DECEMBER, 31);
            previousYearEnd = previousYearEndCalendar.getTime();

            // Defaults for the window; in the builder constructor the switch replaces them.
            dateFrom = today;
            dateTo = today;

        } catch (ParseException e) {
            // the range dates stay unset when today's date cannot be parsed
        }
    }

    /** The range the history screens start from and show in the range picker. */
    public Date getStartDate() {
        return dateFrom;
    }

    public Date getEndDate() {
        return dateTo;
    }

    public Date getPickerStartDate() {
        return dateFrom;
    }

    public Date getPickerEndDate() {
        return dateTo;
    }

    /**
     * getStartDate, getPickerStartDate and getDateFrom all return dateFrom, and the three matching
     * end getters all return dateTo.
     */
    public Date getDateFrom() {
        return dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public Date getCustomFrom() {
        return customFrom;
    }

    public Date getCustomTo() {
        return customTo;
    }

    public float getMinAmount() {
        return minAmount;
    }

    public float getMaxAmount() {
        return maxAmount;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return description;
    }

}
