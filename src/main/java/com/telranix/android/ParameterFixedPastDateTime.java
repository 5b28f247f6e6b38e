/*
 * Returns one constant date-time, formatted in the default locale's full date and time style, as
 * parameter 45. The output changes with locale and time zone but never with the current clock, and
 * it never reports an error.
 */
package com.telranix.android;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

class ParameterFixedPastDateTime implements NativeParameter {

    @Override
    public Integer error() {
        return null;
    }

    // CHECKSTYLE.OFF: MagicNumber
    @Override
    public String get() {
        // return a fixed datetime in the past
        final Calendar calendar = GregorianCalendar.getInstance();
        // Calendar months count from zero, so the month field here selects the sixth month.
        calendar.set(2005, 5, 7, 21, 33, 44);
        calendar.set(Calendar.MILLISECOND, 888);

        return DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL)
                .format(calendar.getTime());
    }
    // CHECKSTYLE.ON: MagicNumber

    @Override
    public int index() {
        return 45;
    }

}
