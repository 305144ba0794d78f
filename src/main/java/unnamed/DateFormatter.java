/*
 * Formats the hour and minute of the held calendar on each toString call.
 */
package unnamed;

import java.util.Calendar;

/**
 * The time of a calendar as "HH:mm".
 */
public final class DateFormatter {

    private final Calendar calendar;

    public DateFormatter(Calendar calendar) {
        this.calendar = calendar;
    }

    public final String toString() {
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // Single digits get a leading zero: 9 hours 5 minutes gives "09:05".
        return (hour < 10 ? "0" : "") + hour + ":" + (minute < 10 ? "0" : "") + minute;
    }
}
