package ValvoTo;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses date strings by trying a fixed sequence of DateFormat sources, and exposes the result as
 * year, month and day in a Calendar.
 */
public class FlexibleDate {

	/**
	 * Shared by every parse call that does not pass its own cache, so formats that matched once
	 * are tried first on later calls.
	 */
	private static DateFormatCache cache = new DateFormatCache();

	/**
	 * The calendar.
	 */
	private Calendar calendar;

	//
	// Constructor.
	//

	/**
	 * Private constructor.
	 */
	private FlexibleDate(Date date, TimeZone tz, Locale locale) {
		// The calendar uses the default time zone and the resolved locale from the parse call, so
		// getYear, getMonth and getDay are read in that zone.
		this.calendar = Calendar.getInstance(tz, locale);
		this.calendar.setTime(date);
	}

	//
	// Get.
	//

	/**
	 * Return the DateFormat instance for the given String. Null if it can not be processed.
	 * 
	 * @param value a date string.
	 * @return a DateFormat instance if the string can be processed or null instead.
	 */
	public static DateFormat getFormat(String value) {
		return cache.get(value);
	}

	//
	// Parse.
	//

	/**
	 * Parse the String and return a FlexibleDate instance. The Default Time Zone and Locale are used.
	 * 
	 * @param value the string.
	 * @return a FlexibleDate instance.
	 */
	public static FlexibleDate parse(String value)
		throws SqlException {
		return parse(value, null, null, null, cache);
	}

	/**
	 * Parse the String and return a FlexibleDate instance.
	 * 
	 * @param value the date string.
	 * @param pattern the pattern to be used to parse the date.
	 * @return a FlexibleDate instance.
	 */
	public static FlexibleDate parse(String value, String pattern)
		throws SqlException {
		return parse(value, pattern, null, null, cache);
	}

	/**
	 * Parse the String and return a FlexibleDate instance.
	 * 
	 * @param value the date string.
	 * @param defaultPattern the pattern to be used to parse the date.
	 * @param acceptedPatterns the acceptable patterns.
	 * @return a FlexibleDate instance.
	 */
	public static FlexibleDate parse(String value, String defaultPattern, String[] acceptedPatterns)
		throws SqlException {
		return parse(value, defaultPattern, acceptedPatterns, null, cache);
	}

	/**
	 * Parse the String and return a FlexibleDate instance.
	 * 
	 * @param value the date string.
	 * @param defaultPattern the pattern to be used to parse the date.
	 * @param acceptedPatterns the acceptable patterns.
	 * @param sourceLocale the source locale.
	 * @return a FlexibleDate instance.
	 */
	public static FlexibleDate parse(String value, String defaultPattern, String[] acceptedPatterns, Locale sourceLocale)
		throws SqlException {
		return parse(value, defaultPattern, acceptedPatterns, sourceLocale, cache);
	}

	/**
	 * Parse the String and return a FlexibleDate instance.
	 * 
	 * @param value the date string.
	 * @param defaultPattern the pattern to be used to parse the date.
	 * @param acceptedPatterns the acceptable patterns.
	 * @param sourceLocale the source locale.
	 * @param cache the DateFormatCache instance.
	 * @return a FlexibleDate instance.
	 */
	static FlexibleDate parse(String value, String defaultPattern, String[] acceptedPatterns, Locale sourceLocale, DateFormatCache cache)
		throws SqlException {
		FlexibleDate date = null;
		DateFormat format = null;
		TimeZone tz = TimeZone.getDefault();
		// A null source locale falls back to the JVM default. The time zone is always the JVM
		// default and cannot be chosen by the caller.
		Locale locale = sourceLocale != null ? sourceLocale : Locale.getDefault();

		// Try with the default pattern.
		if (!DriverUtils.isBlank(defaultPattern)) {
			// A format found in the cache is re-added after it succeeds. A format built here from
			// the pattern is not added to the cache.
			format = cache.get(defaultPattern);
			if (format == null) {
				format = newFormat(defaultPattern, tz, locale);
				if ((date = parseWith(value, format, tz, locale)) != null) {
					return date;
				}
			}
			else if ((date = parseWith(value, format, tz, locale)) != null) {
				cache.add(format);
				return date;
			}
		}

		// 1. Try with cached DateFormat instances.
		if ((date = parseCached(value, cache, tz, locale)) != null) {
			return date;
		}

		// 2. Try with the expected date patterns.
		if (acceptedPatterns != null && acceptedPatterns.length > 0) {
			if ((date = parseWithPatterns(value, acceptedPatterns, cache, tz, locale)) != null) {
				return date;
			}
		}

		// 3. Try with locale.
		if ((date = parseWithLocaleFormats(value, cache, tz, locale)) != null) {
			return date;
		}

		// 4. Try with all patterns cached.
		String[] patterns = cache.getPatterns();
		if (patterns != null && patterns.length > 0) {
			if ((date = parseWithPatterns(value, patterns, cache, tz, locale)) != null) {
				return date;
			}
		}

		// 5. Error.
		throw new SqlException("", "Error parsing Date value [" + value + "].");
	}

	/**
	 * Parse the String using the given DateFormat.
	 * 
	 * @param value the date string.
	 * @param format the date format instance.
	 * @param tz the TimeZone to apply to the resulting date.
	 * @param locale the Locale instance.
	 * @return a FlexibleDate instance.
	 */
	private static FlexibleDate parseWith(String value, DateFormat format, TimeZone tz, Locale locale)
		throws SqlException {
		// Failure returns null, so the caller can try the next strategy.
		Date date = tryParse(value, format);
		if (date == null) {
			return null;
		}

		return new FlexibleDate(date, tz, locale);
	}

	/**
	 * Parse the String using the cached DateFormat instances.
	 * 
	 * @param value the date string.
	 * @param cache the DateFormatCache instance.
	 * @param tz the TimeZone to apply to the resulting date.
	 * @param locale the Locale instance.
	 * @return a FlexibleDate instance.
	 */
	private static FlexibleDate parseCached(String value, DateFormatCache cache, TimeZone tz, Locale locale) {
		// The cache is a singly linked list, walked in stored order.
		DateFormatCache.Entry entry = cache.getEntries();
		Date date = null;
		while (entry != null) {
			if ((date = tryParse(value, entry.format)) != null) {
				return new FlexibleDate(date, tz, locale);
			}

			entry = entry.next;
		}

		return null;
	}

	/**
	 * Parse the String using the given patterns.
	 * 
	 * @param value the date string.
	 * @param acceptedPatterns the acceptable patterns(array).
	 * @param cache the DateFormatCache instance.
	 * @param tz the TimeZone to apply to the resulting date.
	 * @param locale the Locale instance.
	 * @return a FlexibleDate instance.
	 */
	private static FlexibleDate parseWithPatterns(String value, String[] acceptedPatterns, DateFormatCache cache, TimeZone tz, Locale locale) {
		// One SimpleDateFormat is reused by changing its pattern for each attempt. Only the
		// instance that matched is cached, and it is not changed again after that.
		int i = 0; DateFormat format = null; Date date = null;
		// A null or empty pattern array returns null without trying anything.
		while (acceptedPatterns != null && i < acceptedPatterns.length) {
			if (format == null) {
				format = newFormat(acceptedPatterns[i], tz, locale);
			}
			else {
				((SimpleDateFormat)format).applyPattern(acceptedPatterns[i]);
			}

			if ((date = tryParse(value, format)) != null) {
				cache.add(format);
				return new FlexibleDate(date, tz, locale);
			}

			i++;
		}

		return null;
	}

	/**
	 * Parse the String using the default DateFormat instances of the given Locale.
	 * 
	 * @param value the date string.
	 * @param cache the DateFormatCache instance.
	 * @param tz the TimeZone to apply to the resulting date.
	 * @param locale the Locale instance.
	 * @return a FlexibleDate instance or null if it is not possible to parse the value using the locale's date formats.
	 */
	private static FlexibleDate parseWithLocaleFormats(String value, DateFormatCache cache, TimeZone tz, Locale locale) {
		// All locale formats are tried in list order. Only the first one that matches is added to
		// the cache.
		ArrayList<DateFormat> formats = cache.getFormats(locale);
		Date date = null;
		for (int i = 0; i < formats.size(); i++) {
			DateFormat format = formats.get(i);
			if ((date = tryParse(value, format)) != null) {
				cache.add(format);
				return new FlexibleDate(date, tz, locale);
			}
		}

		return null;
	}

	/**
	 * Parse the String with the given format.
	 * The whole string must be consumed by the format, otherwise null is returned.
	 * 
	 * @param value the date string.
	 * @param format the DateFormat to use.
	 * @return a Date instance or null if it was not possible to parse the date.
	 */
	private static Date tryParse(String value, DateFormat format) {
		// The ParsePosition overload returns null on failure instead of throwing. The index check
		// also rejects trailing text. For example, "12/01/2020x" fails because the index stops one
		// short of the length.
		ParsePosition pp = new ParsePosition(0);
		Date date = format.parse(value, pp);
        if (value.length() != pp.getIndex()) {
        	return null;
        }

        return date;
	}

	/**
	 * Create a new DateFormat instance.
	 * 
	 * @param pattern the format pattern.
	 * @param tz the Time Zone.
	 * @param locale the source Locale instance.
	 * @return a DateFormat instance.
	 */
	private static SimpleDateFormat newFormat(String pattern, TimeZone tz, Locale locale) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
		// Non-lenient parsing rejects out-of-range fields, such as month 13, instead of rolling
		// them into the next year.
		format.setLenient(false);
		format.setTimeZone(tz);

		return format;
	}

	//
	// Get.
	//

	/**
	 * Returns the year component of the FlexibleDate.
	 * 
	 * @return the year component of this FlexibleDate object.
	 */
	public int getYear() {
		return this.calendar.get(Calendar.YEAR);
	}

	/**
	 * Returns the month component of this FlexibleDate object; the value returned is between 1 and 12.
	 * 
	 * @return the month component of this FlexibleDate object; the value returned is between 1 and 12.
	 */
	public int getMonth() {
		// Calendar.MONTH is zero-based, so January is 0 and is returned as 1.
		return this.calendar.get(Calendar.MONTH) + 1;
	}

	/**
	 * Returns the day of the month represented by this FlexibleDate object.
	 * 
	 * @return the day of the month represented by this FlexibleDate object; the value returned is between 1 and 31. 
	 */
	public int getDay() {
		return this.calendar.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Return the underlying date in the calendar.
	 * 
	 * @return the date represented by this FlexibleDate instance. 
	 */
	public Date getDate() {
		return this.calendar.getTime();
	}

	//
	// String operations.
	//

	/**
	 * Format to date in the medium format supported by Locale.getDefault().
	 */
	@Override
	public String toString() {
		return this.format(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()));
	}

	/**
	 * Format to date in the given format.
	 * 
	 * @param df the format to use.
	 * @return a string.
	 */
	public String format(DateFormat df) {
		return df.format(this.calendar.getTime());
	}

	/**
	 * Format to date in the given pattern and locale.
	 * 
	 * @param pattern the pattern.
	 * @param locale the locale to use.
	 * @return a string.
	 */
	public String format(String pattern, Locale locale) {
		// This builds a new non-lenient format in the default time zone on every call. Nothing is
		// cached.
		return format(newFormat(pattern, TimeZone.getDefault(), locale));
	}

}
