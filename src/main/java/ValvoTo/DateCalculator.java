/*
 * Holds a mutable date-time value on one Calendar in the default zone, with a kind that decides
 * how it prints. Instances come from constructors or from parse, which reads ISO-style text, a
 * bare time, or a SimpleDateFormat pattern into which MySQL % specifiers are translated. The add
 * methods change the value in place and return it, so calls can be chained. diff counts unit
 * boundaries from a common origin in local time. Comparison, equality and hashing use only the
 * instant and ignore the kind.
 */
package ValvoTo;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A date and time value of the engine: an instant in milliseconds, read and changed in the
 * default time zone, and a kind (0 timestamp, 1 date, 2 time of day).
 */
public class DateCalculator implements Comparable<DateCalculator> {
    /**
     * A new instance has kind TIMESTAMP (0) unless a constructor or parse sets another.
     */
    public static final int TIMESTAMP = 0, DATE = 1, TIME = 2;
    /**
     * Groups 1 to 3 are year, month and day; 4 to 6 are an optional hour, minute and second; 7 is
     * a fraction of up to nine digits; 8 is a zone, Z or a signed hhmm with an optional colon.
     */
    private static final Pattern ISO = Pattern.compile(
            "(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[ T](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2})(?:\\.(\\d{1,9}))?)?)?\\s*(Z|[+-]\\d{2}:?\\d{2})?");
    /**
     * The hour takes up to three digits, so a span such as "100:30" matches; group 4 is the
     * fraction.
     */
    private static final Pattern TIME_ONLY = Pattern.compile("(\\d{1,3}):(\\d{1,2})(?::(\\d{1,2})(?:\\.(\\d{1,9}))?)?");
    /**
     * Pairs of a MySQL specifier and its SimpleDateFormat pattern; %f maps to empty text because
     * parse(text, format) reads the fraction digits by hand.
     */
    private static final String[][] MYSQL_FORMAT = {{"%Y", "yyyy"}, {"%y", "yy"}, {"%m", "MM"}, {"%c", "M"},
        {"%d", "dd"}, {"%e", "d"}, {"%H", "HH"}, {"%k", "H"}, {"%h", "hh"}, {"%I", "hh"}, {"%l", "h"}, {"%i", "mm"},
        {"%s", "ss"}, {"%S", "ss"}, {"%f", ""}, {"%p", "a"}, {"%M", "MMMM"}, {"%b", "MMM"}, {"%W", "EEEE"},
        {"%a", "EEE"}, {"%T", "HH:mm:ss"}, {"%r", "hh:mm:ss a"}, {"%%", "%"}};

    /**
     * Every getter and add method reads or changes this one calendar, which starts at the current
     * time in the default zone.
     */
    private final Calendar cal = Calendar.getInstance();
    private int kind;

    /** The current time. */
    public DateCalculator() {
    }

    public DateCalculator(long millis) {
        cal.setTimeInMillis(millis);
    }

    public DateCalculator(Date date) {
        this(date.getTime());
    }

    /** A date (kind 1) at midnight; month runs from 1. */
    public DateCalculator(int year, int month, int day) {
        // The seven-argument constructor leaves the kind at TIMESTAMP, so it is set to DATE
        // afterwards.
        this(year, month, day, 0, 0, 0, 0);
        kind = DATE;
    }

    public DateCalculator(int year, int month, int day, int hour, int minute, int second) {
        this(year, month, day, hour, minute, second, 0);
    }

    public DateCalculator(int year, int month, int day, int hour, int minute, int second, int millis) {
        // clear drops the current time the calendar started with, so no field carries over from
        // it.
        cal.clear();
        cal.set(year, month - 1, day, hour, minute, second);
        cal.set(Calendar.MILLISECOND, millis);
    }

    public static DateCalculator now() {
        return new DateCalculator();
    }

    public static TimeZone utcZone() {
        return TimeZone.getTimeZone("UTC");
    }

    // ---- parsing ----

    /** Reads "yyyy-MM-dd", "yyyy-MM-dd HH:mm[:ss[.fff]]" (or with T and a zone) and "HH:mm[:ss]". */
    public static DateCalculator parse(String text) throws ParseException {
        return parse(text, false);
    }

    public static DateCalculator of(String text) throws ParseException {
        return parse(text);
    }

    /** As parse(text); utc reads a value without its own zone as UTC instead of local time. */
    public static DateCalculator parse(String text, boolean utc) throws ParseException {
        // Null is read as empty text, which matches neither pattern and so ends in the
        // ParseException.
        String s = text == null ? "" : text.trim();
        Matcher m = ISO.matcher(s);
        if (m.matches()) {
            // A zone written in the text wins; otherwise UTC when utc is set, else the default
            // zone.
            Calendar c = Calendar.getInstance(m.group(8) != null ? zoneOf(m.group(8)) : utc ? utcZone() : TimeZone.getDefault());
            c.clear();
            // num turns absent groups into 0, so a date alone lands at midnight; the month is
            // 1-based in the text and 0-based in Calendar.
            c.set(num(m.group(1)), num(m.group(2)) - 1, num(m.group(3)), num(m.group(4)), num(m.group(5)), num(m.group(6)));
            c.set(Calendar.MILLISECOND, millisOf(m.group(7)));
            DateCalculator d = new DateCalculator(c.getTimeInMillis());
            // The kind follows whether an hour was present.
            d.kind = m.group(4) == null ? DATE : TIMESTAMP;
            return d;
        }
        m = TIME_ONLY.matcher(s);
        if (m.matches()) {
            // A bare time sits on the epoch day; as the calendar is lenient, an hour past 23 rolls
            // into later days, e.g. "100:30" is 4 days and 4:30 later.
            DateCalculator d = new DateCalculator(1970, 1, 1, num(m.group(1)), num(m.group(2)), num(m.group(3)), millisOf(m.group(4)));
            d.kind = TIME;
            return d;
        }
        throw new ParseException("The value is not a valid date: [" + text + "].", 0);
    }

    /** Reads text in format: a SimpleDateFormat pattern or MySQL's %Y-%m-%d form. */
    public static DateCalculator parse(String text, String format) throws ParseException {
        String f = format;
        int frac = -1;
        // Only a format containing % is translated; any other is used as a SimpleDateFormat
        // pattern as it stands.
        if (f.indexOf('%') >= 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < f.length(); i++) {
                // spec is the two-character token at a %, or null elsewhere and at the last
                // character; the scan keeps the last match, and since each specifier is listed
                // once there is at most one.
                String spec = i + 1 < f.length() && f.charAt(i) == '%' ? f.substring(i, i + 2) : null;
                String rep = null;
                for (String[] p : MYSQL_FORMAT) {
                    rep = p[0].equals(spec) ? p[1] : rep;
                }
                if (rep != null) {
                    // Because %f adds no text, frac records where the text that follows it starts
                    // in the translated pattern.
                    frac = "%f".equals(spec) ? sb.length() : frac;
                    sb.append(rep);
                    i++;
                } else {
                    char c = f.charAt(i);
                    // A letter outside a specifier is quoted so SimpleDateFormat reads it
                    // literally, and a lone quote is doubled; "%d/%m/%Y" becomes "dd/MM/yyyy".
                    sb.append(Character.isLetter(c) ? "'" + c + "'" : c == '\'' ? "''" : String.valueOf(c));
                }
            }
            f = sb.toString();
        }
        int millis = 0;
        // Parses with the part of the pattern before %f to find where the digits start, takes
        // every digit there, and cuts them from the text so the full pattern reads what is left;
        // e.g. "12:30:45.123456" with "%H:%i:%s.%f" gives 123 ms and the text "12:30:45.".
        if (frac >= 0) {
            ParsePosition pos = new ParsePosition(0);
            new SimpleDateFormat(f.substring(0, frac)).parse(text, pos);
            int start = pos.getIndex(), end = start;
            while (end < text.length() && Character.isDigit(text.charAt(end))) {
                end++;
            }
            millis = end > start ? millisOf(text.substring(start, end)) : 0;
            text = text.substring(0, start) + text.substring(end);
        }
        SimpleDateFormat sdf = new SimpleDateFormat(f);
        // Strict parsing makes a field out of range, such as month 13, fail instead of rolling
        // over.
        sdf.setLenient(false);
        // The result keeps kind TIMESTAMP for every format.
        return new DateCalculator(sdf.parse(text)).addMilliseconds(millis);
    }

    private static int num(String s) {
        return s == null ? 0 : Integer.parseInt(s);
    }

    private static int millisOf(String fraction) {
        // Pads and cuts the fraction to three digits: "5" gives 500, "12" gives 120, "123456"
        // gives 123.
        return fraction == null ? 0 : Integer.parseInt((fraction + "00").substring(0, 3));
    }

    private static TimeZone zoneOf(String z) {
        // "Z" gives UTC; "+0530" and "+05:30" both give GMT+05:30.
        return TimeZone.getTimeZone(z.equals("Z") ? "UTC" : "GMT" + (z.contains(":") ? z : z.substring(0, 3) + ":" + z.substring(3)));
    }

    // ---- fields ----

    public int getYear() {
        return cal.get(Calendar.YEAR);
    }

    /** 1 to 12. */
    public int getMonth() {
        return cal.get(Calendar.MONTH) + 1;
    }

    public int getDay() {
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    public int getHour() {
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    public int getMinute() {
        return cal.get(Calendar.MINUTE);
    }

    public int getSecond() {
        return cal.get(Calendar.SECOND);
    }

    /** 0 for Sunday to 6 for Saturday. */
    public int getDayOfWeek() {
        // Calendar counts Sunday as 1, hence the minus one.
        return cal.get(Calendar.DAY_OF_WEEK) - 1;
    }

    public int getKind() {
        return kind;
    }

    public int getType() {
        return getKind();
    }

    public long getTime() {
        return cal.getTimeInMillis();
    }

    public Date toDate() {
        return new Date(getTime());
    }

    public Timestamp toTimestamp() {
        return new Timestamp(getTime());
    }

    /** Makes this a value of kind: a date drops the time of day, a time keeps only it. Returns this. */
    public DateCalculator normalize(int kind) {
        if (kind == DATE) {
            // Rebuilds the same day at midnight in the calendar's zone and then clears the
            // milliseconds.
            cal.set(getYear(), getMonth() - 1, getDay(), 0, 0, 0);
            cal.set(Calendar.MILLISECOND, 0);
        } else if (kind == TIME) {
            // Only the year, month and day are reset, so the time of day, milliseconds included,
            // is kept on the epoch day.
            cal.set(1970, 0, 1);
        }
        this.kind = kind;
        return this;
    }

    /** Drops the milliseconds, so values compare to the second. Returns this. */
    public DateCalculator normalize() {
        cal.set(Calendar.MILLISECOND, 0);
        return this;
    }

    // ---- arithmetic ----

    private DateCalculator addField(int field, int amount) {
        // Calendar.add carries into higher fields, and for months and years it clamps the day to
        // the month's length, e.g. the 31st of January plus one month gives the last day of
        // February.
        cal.add(field, amount);
        return this;
    }

    public DateCalculator addYears(int n) {
        return addField(Calendar.YEAR, n);
    }

    public DateCalculator addMonths(int n) {
        return addField(Calendar.MONTH, n);
    }

    public DateCalculator addDays(int n) {
        return addField(Calendar.DAY_OF_MONTH, n);
    }

    /** Adds n days. */
    public DateCalculator add(int n) {
        return addDays(n);
    }

    public DateCalculator addHours(int n) {
        return addField(Calendar.HOUR_OF_DAY, n);
    }

    public DateCalculator addMinutes(int n) {
        return addField(Calendar.MINUTE, n);
    }

    public DateCalculator addSeconds(int n) {
        return addField(Calendar.SECOND, n);
    }

    public DateCalculator addMilliseconds(int n) {
        return addField(Calendar.MILLISECOND, n);
    }

    /**
     * This minus other in unit, counted as unit boundaries crossed: 0 days, 1 hours, 2 minutes,
     * 3 seconds, 4 milliseconds, 5 weeks (starting Sunday), 6 months, 7 quarters, 8 years.
     */
    public long diff(DateCalculator other, int unit) {
        // Both sides count from the same origin, so boundaries crossed are what count: 23:59 to
        // 00:01 the next day is 1 day although only two minutes apart.
        return units(unit) - other.units(unit);
    }

    public long difference(DateCalculator other, int unit) {
        return diff(other, unit);
    }

    /** The count of whole units from 1970 to this value, read in the local zone. */
    private long units(int unit) {
        // Adding the zone offset makes day and hour boundaries fall at local midnight; floorDiv
        // keeps values before 1970 in the right unit.
        long local = getTime() + cal.getTimeZone().getOffset(getTime());
        long days = Math.floorDiv(local, 86400000L);
        switch (unit) {
            case 0: return days;
            case 1: return Math.floorDiv(local, 3600000L);
            case 2: return Math.floorDiv(local, 60000L);
            case 3: return Math.floorDiv(local, 1000L);
            case 4: return local;
            // Epoch day 0 was a Thursday, so adding 4 starts each week on Sunday: day 0 gives week
            // 0 and day 3, a Sunday, gives week 1.
            case 5: return Math.floorDiv(days + 4, 7);
            case 6: return getYear() * 12L + getMonth() - 1;
            case 7: return getYear() * 4L + (getMonth() - 1) / 3;
            case 8: return getYear();
            default: throw new IllegalArgumentException("Unknown date part " + unit + ".");
        }
    }

    @Override
    public int compareTo(DateCalculator other) {
        // Only the instant counts, so a DATE and a TIMESTAMP at the same midnight compare equal,
        // and hashCode agrees with this.
        return Long.compare(getTime(), other.getTime());
    }

    public int compareWith(DateCalculator other) {
        return compareTo(other);
    }

    public boolean isSame(DateCalculator other) {
        return other != null && compareTo(other) == 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DateCalculator && isSame((DateCalculator) o);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(getTime());
    }

    // ---- formatting ----

    /**
     * Formats with a SimpleDateFormat pattern or a one-letter standard form: "s" sortable
     * (yyyy-MM-ddTHH:mm:ss), "u" universal (yyyy-MM-dd HH:mm:ssZ, in UTC), "d" and "t" date and time.
     */
    public String format(String pattern) {
        // Only "u" switches the output to UTC.
        return formatValue(pattern, "u".equals(pattern));
    }

    public String formatAs(String pattern) {
        return format(pattern);
    }

    /** Formats with pattern, in UTC when utc is set, else in the local zone. */
    public String formatValue(String pattern, boolean utc) {
        // A null or empty pattern falls back to one chosen by kind.
        String p = pattern == null || pattern.isEmpty() ? defaultPattern() : pattern;
        switch (p) {
            case "s": p = "yyyy-MM-dd'T'HH:mm:ss"; break;
            case "u": p = "yyyy-MM-dd HH:mm:ss'Z'"; break;
            case "d": p = "yyyy-MM-dd"; break;
            case "t": p = "HH:mm:ss"; break;
            default: break;
        }
        SimpleDateFormat f = new SimpleDateFormat(p);
        f.setTimeZone(utc ? utcZone() : cal.getTimeZone());
        return f.format(toDate());
    }

    private String defaultPattern() {
        // A timestamp shows milliseconds only when they are not zero.
        return kind == DATE ? "yyyy-MM-dd" : kind == TIME ? "HH:mm:ss"
                : cal.get(Calendar.MILLISECOND) != 0 ? "yyyy-MM-dd HH:mm:ss.SSS" : "yyyy-MM-dd HH:mm:ss";
    }

    /** yyyy-MM-dd for a date, HH:mm:ss for a time, yyyy-MM-dd HH:mm:ss[.SSS] for a timestamp. */
    @Override
    public String toString() {
        return formatValue(null, false);
    }
}
