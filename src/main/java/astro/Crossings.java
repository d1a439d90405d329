/*
 * Scans the calendar's local date in 20-minute steps for sign changes of the elevation minus the
 * target value, then bisects the first rise and the first set each to about a second; the scan
 * ends as soon as both are found.
 */
package astro;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** Finds where a body's elevation crosses a given value during the calendar's local date. */
class Crossings {
    interface Elevation { double at(GregorianCalendar time); }

    private static final int STEP_MINUTES = 20;

    /** {rising crossing, setting crossing}, each the first of its kind that day or null. */
    static GregorianCalendar[] find(GregorianCalendar date, double value, Elevation elevation) {
        GregorianCalendar start = (GregorianCalendar) date.clone();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        GregorianCalendar end = (GregorianCalendar) start.clone();
        // Adding a calendar day rather than 24 hours makes the window 23 or 25 hours long on a
        // daylight-saving change day.
        end.add(Calendar.DAY_OF_MONTH, 1);

        GregorianCalendar[] result = new GregorianCalendar[2];
        long from = start.getTimeInMillis();
        double before = elevation.at(at(date, from)) - value;
        while (from < end.getTimeInMillis() && (result[0] == null || result[1] == null)) {
            long to = Math.min(from + STEP_MINUTES * 60000L, end.getTimeInMillis());
            double after = elevation.at(at(date, to)) - value;
            // Slot 0 is a rise (below the value, then at or above it), slot 1 a set (at or above,
            // then below); a step without a sign change gives -1 and is skipped.
            int slot = before < 0 && after >= 0 ? 0 : before >= 0 && after < 0 ? 1 : -1;
            if (slot >= 0 && result[slot] == null)
                result[slot] = at(date, bisect(date, from, to, before, value, elevation));
            from = to;
            before = after;
        }
        return result;
    }

    private static long bisect(GregorianCalendar zone, long from, long to, double fromValue, double value, Elevation elevation) {
        // Keeps the from end on fromValue's sign and the to end on the opposite one; a 1,200,000
        // ms step falls to about 586 ms after 11 halvings.
        while (to - from > 1000) {
            long middle = (from + to) / 2;
            double middleValue = elevation.at(at(zone, middle)) - value;
            if ((middleValue < 0) == (fromValue < 0)) {
                from = middle;
                fromValue = middleValue;
            } else {
                to = middle;
            }
        }
        return (from + to) / 2;
    }

    /**
     * A fresh calendar per sample leaves the caller's calendar untouched.
     */
    private static GregorianCalendar at(GregorianCalendar zone, long millis) {
        GregorianCalendar time = new GregorianCalendar(zone.getTimeZone());
        time.setTimeInMillis(millis);
        return time;
    }
}
