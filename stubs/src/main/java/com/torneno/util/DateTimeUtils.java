// Stand-in for the hosting platform's date utilities: the storage of dates and date-times.
package com.torneno.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

public final class DateTimeUtils {
    private DateTimeUtils() {}

    public static Instant toKTimestamp(long epochMillis) {
        return Instant.ofEpochMilli(epochMillis);
    }

    /** The date of that instant in the server's zone. */
    public static LocalDate toKDate(long epochMillis) {
        return LocalDate.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneId.systemDefault());
    }
}
