package com.syviza.commons.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The Class DateUtils.
 */
public final class DateUtils {

	// @formatter:off
	/** The default date time format. */
	public static String DATE_TIME_DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	/** The short date format. */
	public static String DATE_TIME_FORMAT_SHORT_DATE = "yyyy-MM-dd";
	
	/** The simple datetime format. */
	public static String DATE_TIME_FORMAT_SIMPLE_DATETIME = "yyyyMMddHHmmss";
	
	/** The hour to mills. */
	private static final int HOUR_TO_MILLS = 60 * 60 * 1000;
	
	/** The min to mills. */
	private static final int MIN_TO_MILLS = 60 * 1000;
	
	/** The day to mills. */
	private static final int DAY_TO_MILLS = 24 * HOUR_TO_MILLS;

	// @formatter:on

	/**
	 * Date.
	 *
	 * @return the string
	 */
	public static String getDate() {
		return DateUtils.getDateTime(DATE_TIME_FORMAT_SHORT_DATE);
	}

	/**
	 * Date time.
	 *
	 * @return the string
	 */
	public static String getDateTime() {
		return DateUtils.getDateTime(new Date());
	}

	/**
	 * Date time.
	 *
	 * @param format
	 *            the format
	 * @return the string
	 */
	public static String getDateTime(String format) {
		return DateUtils.getDateTime(new Date(), format);
	}

	/**
	 * Date time.
	 *
	 * @param date
	 *            the date
	 * @return the string
	 */
	public static String getDateTime(Date date) {
		return getDateTime(date, DATE_TIME_DEFAULT_FORMAT);
	}

	/**
	 * Date time.
	 *
	 * @param date
	 *            the date
	 * @param format
	 *            the format
	 * @return the string
	 */
	public static String getDateTime(Date date, String format) {
		if (date == null) {
			return null;
		}

		// A new formatter per call, because SimpleDateFormat instances are not thread-safe.
		DateFormat df = new SimpleDateFormat(format);
		String dateStr = "";

		try {
			dateStr = df.format(date);
		} catch (Exception e) {
			e.printStackTrace();
			// A formatting failure yields an empty string, while a null date yields null.
			dateStr = "";
		}

		return dateStr;
	}

	/**
	 * Parses the date time, falling back to the short date format.
	 *
	 * @param dateStr
	 *            the date str
	 * @return the date
	 */
	public static Date parseDateTime(String dateStr) {
		if (dateStr == null || "".equals(dateStr.trim())) {
			return null;
		}
		Date date = null;

		DateFormat df = new SimpleDateFormat(DATE_TIME_DEFAULT_FORMAT);

		try {
			// Tries date and time first. Parse may stop before the end of the text, so extra text
			// after a match is ignored.
			date = df.parse(dateStr);
		} catch (ParseException e) {
			// Yields null if the short format also fails.
			date = parseShortDate(dateStr);
		}

		return date;
	}

	/**
	 * Parses the date time.
	 *
	 * @param dateStr
	 *            the date str
	 * @param format
	 *            the format
	 * @return the date
	 */
	public static Date parseDateTime(String dateStr, String format) {
		if (dateStr == null || "".equals(dateStr.trim())) {
			return null;
		}
		Date date = null;

		DateFormat df = new SimpleDateFormat(format);

		try {
			// Any parse failure returns null.
			date = df.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return date;
	}

	/**
	 * Parses the short date.
	 *
	 * @param dateStr
	 *            the date str
	 * @return the date
	 */
	public static Date parseShortDate(String dateStr) {
		return parseDateTime(dateStr, DATE_TIME_FORMAT_SHORT_DATE);
	}

	/**
	 * Gets the milliseconds from now until the next occurrence of the given time of day.
	 *
	 * @param hour
	 *            the hour
	 * @param minute
	 *            the minute
	 * @return the interval
	 */
	public static long getInterval(int hour, int minute) {
		long today = 0;
		long target = 0;
		Calendar calendar = Calendar.getInstance();

		int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
		int currentMinute = calendar.get(Calendar.MINUTE);
		int currentSecond = calendar.get(Calendar.SECOND);

		// Counts only to the whole second, so the result can be up to 999 ms longer than the true
		// wait. Example: at 23:30:00, target 00:15 gives 900,000, which is not after 84,600,000,
		// so a day is added: 87,300,000 - 84,600,000 = 2,700,000 (45 minutes).
		today = currentHour * HOUR_TO_MILLS + currentMinute * MIN_TO_MILLS + 1000 * currentSecond;
		target = hour * HOUR_TO_MILLS + minute * MIN_TO_MILLS;

		// An exact match rolls over to tomorrow, so the result is always greater than zero and at
		// most one day.
		if (target <= today) {
			target += DAY_TO_MILLS;
		}

		return target - today;
	}
}
