package ValvoTo;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The date formats that parsed values lately, most recent first, as a linked list of entries; at
 * most MAX_SIZE are kept.
 */
public class DateFormatCache {
    static final int MAX_SIZE = 32;

    /** One cached format and the next (older) entry. */
    public static final class Entry {
        public final DateFormat format;
        public Entry next;

        Entry(DateFormat format, Entry next) {
            this.format = format;
            this.next = next;
        }
    }

    private Entry head;

    /** The first entry, or null. */
    public synchronized Entry getEntries() { return head; }

    /** A cached format whose pattern is key, else one that reads all of key as a date; null if none. */
    public synchronized DateFormat get(String key) {
        if (key == null) return null;
        for (Entry e = head; e != null; e = e.next) {
            if (e.format instanceof SimpleDateFormat && ((SimpleDateFormat) e.format).toPattern().equals(key)) return e.format;
        }
        for (Entry e = head; e != null; e = e.next) {
            ParsePosition pos = new ParsePosition(0);
            if (e.format.parse(key, pos) != null && pos.getIndex() == key.length()) return e.format;
        }
        return null;
    }

    /** Puts a format first, removing it from further back, and drops the oldest beyond MAX_SIZE. */
    public synchronized void add(DateFormat format) {
        Entry prev = null;
        for (Entry e = head; e != null; prev = e, e = e.next) {
            if (e.format == format) {
                if (prev == null) return;
                prev.next = e.next;
                break;
            }
        }
        head = new Entry(format, head);
        int n = 1;
        for (Entry e = head; e.next != null; e = e.next) {
            if (++n > MAX_SIZE) { e.next = null; break; }
        }
    }

    /** The patterns of the cached formats that have one. */
    public synchronized String[] getPatterns() {
        ArrayList<String> list = new ArrayList<String>();
        for (Entry e = head; e != null; e = e.next) {
            if (e.format instanceof SimpleDateFormat) list.add(((SimpleDateFormat) e.format).toPattern());
        }
        return list.toArray(new String[0]);
    }

    /** The locale's own date-time, date and time formats, from full to short, strict. */
    public ArrayList<DateFormat> getFormats(Locale locale) {
        ArrayList<DateFormat> list = new ArrayList<DateFormat>();
        int[] styles = {DateFormat.FULL, DateFormat.LONG, DateFormat.MEDIUM, DateFormat.SHORT};
        for (int d : styles) for (int t : styles) list.add(DateFormat.getDateTimeInstance(d, t, locale));
        for (int d : styles) list.add(DateFormat.getDateInstance(d, locale));
        for (int t : styles) list.add(DateFormat.getTimeInstance(t, locale));
        for (DateFormat f : list) f.setLenient(false);
        return list;
    }
}
