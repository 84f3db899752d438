package ValvoTo;

import java.text.SimpleDateFormat;
import java.util.Calendar;

class DateTimeUtil {
	// Used for synchronized call of format method
	private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Formats a Date value based on a timezone.
	 * 
	 * Date pattern is "yyyy-MM-dd HH:mm:ss.SSS".
	 * 
	 * @param date The Date
	 * @param timezone The calendar whose timezone is used to format the Date
	 * @param format The format to use
	 * @return the formatted Date
	 */
	private static String formatWith(DateCalculator date, Calendar timezone, SimpleDateFormat format) {
		// This mutates the shared formatter, so the caller must hold its monitor until formatting
		// or parsing is done.
		format.setTimeZone(timezone.getTimeZone());
		return format.format(date.toDate());
	}

	public static String formatValue(DateCalculator value, ConnectionOptions con) {
		String date = "";
		// Kind 0 is a timestamp in the connection calendar's zone, and kind 1 is a date only. Any
		// other kind is shown as a duration with days folded into hours and no zero padding, for
		// example day 2, 3:05:09 gives "27:5:9".
		if (value.getKind() == 0) {
			Calendar timezone = con.getSettings().getCalendar();
			synchronized (dateTimeFormat) {
				date = formatWith(value, timezone, dateTimeFormat);
			}
		} else if (value.getKind() == 1) {
			date = value.format("yyyy-MM-dd");
		} else {
			int hour = (value.getDay() - 1) * 24 + value.getHour();
			date = hour + ":" + value.getMinute() + ":" + value.getSecond();
		}
		return date;
	}

	public static DateCalculator parseValue(DateCalculator value, ConnectionOptions con) throws Exception {
		if (value.getKind() == 0) {
			Calendar timezone = con.getSettings().getCalendar();
			synchronized (dateTimeFormat) {
				String date = formatWith(value, timezone, dateTimeFormat);
				// Parses back with the formatter still set to the connection zone, so the result
				// keeps only what the pattern holds, down to milliseconds. Other kinds are
				// returned unchanged.
				return new DateCalculator(dateTimeFormat.parse(date));
			}
		}

		return value;
	}
}
