package ValvoTo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A point in time (milliseconds since the epoch) with the time zone it is written in (UTC unless
 * given): deadlines (plusSeconds, compareWith) and formatting with SimpleDateFormat patterns.
 */
class DateFormatter {
    private long millis;
    private final TimeZone zone;

    /** Now. */
    DateFormatter() {
        this(System.currentTimeMillis());
    }

    DateFormatter(long millis) {
        this.millis = millis;
        this.zone = TimeZone.getTimeZone("UTC");
    }

    /** Now, written in the time zone named (UTC when empty). */
    DateFormatter(String zoneId) {
        this.millis = System.currentTimeMillis();
        this.zone = TimeZone.getTimeZone(zoneId == null || zoneId.isEmpty() ? "UTC" : zoneId);
    }

    static DateFormatter now() {
        return new DateFormatter();
    }

    DateFormatter plusSeconds(long seconds) {
        millis += seconds * 1000L;
        return this;
    }

    DateFormatter addSeconds(long seconds) {
        return plusSeconds(seconds);
    }

    DateFormatter setEpochSeconds(long seconds) {
        millis = seconds * 1000L;
        return this;
    }

    /** Negative, zero or positive as this time is before, at or after the other. */
    int compareWith(DateFormatter other) {
        return Long.compare(millis, other.millis);
    }

    int compare(DateFormatter other) {
        return compareWith(other);
    }

    String format(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(zone);
        return f.format(new Date(millis));
    }

    /** The date written with the pattern in the local time zone. */
    static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /** ISO 8601 form, e.g. 2024-01-31T12:00:00.000Z. */
    @Override
    public String toString() {
        return format("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    }
}
