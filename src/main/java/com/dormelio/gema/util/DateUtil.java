/*
 * Parses and formats backend timestamps with one fixed pattern. Locale.US keeps the digits ASCII,
 * and since no zone is set, the device's default time zone applies in both directions.
 */
package com.dormelio.gema.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Converts between the backend's date text ("yyyy-MM-dd HH:mm:ss") and milliseconds.
 */
public class DateUtil {

	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/** Returns 0 when the text is missing (null) or not a date in the backend's format. */
	public static long timeStringToMilis(String time) {
		try {
			// A new formatter on each call means threads never share SimpleDateFormat state.
			return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(time).getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	public static String timeMilisToString(long milis) {
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date(milis));
	}
}
