package com.telranix.android;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The DI DateTimeUtility class computes local time zone offsets.
 */
class DateTimeUtility {
  
  private DateTimeUtility() {
  }
    
  /**
   * Calculates the local time offset for the given instant
   *
   * @return The local time offset for the given instant.
   *         Added to UTC milliseconds, it gives the
   *         corresponding local time instant.
   */
  public static int getLocalTimeOffset(Calendar instant) {
      // Both fields are in milliseconds. For example, UTC+1 during daylight saving gives 3600000 +
      // 3600000 = 7200000.
      return instant.get(Calendar.DST_OFFSET) + instant.get(Calendar.ZONE_OFFSET);
  }

  /**
   * Calculates the local time offset for the date with the closest month and day to the given month and day
   *
   * @param instant Instant used as reference to get the current year.
   * @return The local time offset. Added to UTC milliseconds, it gives the corresponding local time instant.
   * */
  public static int getNearbyLocalTimeOffset(Date instant, int month, int day) {
    long timeMillis = instant.getTime();

    Calendar current = GregorianCalendar.getInstance();
    current.setTime(instant);
    // month is 1-based here and converted to Calendar's 0-based months. The time is local
    // midnight.
    current.set(current.get(Calendar.YEAR), month-1, day, 0, 0, 0);
    current.set(Calendar.MILLISECOND, 0);

    Calendar other;
    // Brackets the instant between the occurrence of month/day at or before it and the occurrence
    // one year after that.
    if (current.getTimeInMillis() <= timeMillis) {
      other = (Calendar) current.clone();
      other.add(Calendar.YEAR, 1);
    } else {
      other = current;
      current = (Calendar) current.clone();
      current.add(Calendar.YEAR, -1);
    }

    // Picks the closer occurrence; a tie picks the later one. For example, on March 1 with month 1
    // and day 15, January 15 of that year is 46 days back against about 320 days ahead, so it is
    // chosen.
    if (timeMillis - current.getTimeInMillis() >= other.getTimeInMillis() - timeMillis) {
      current = other;
    }
    return DateTimeUtility.getLocalTimeOffset(current);
  }
  
}
