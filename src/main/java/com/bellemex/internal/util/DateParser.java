package com.bellemex.internal.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the W3C date-times of MRAID calendar entries: YYYY-MM-DD, optionally followed by
 * Thh:mm, :ss, fractions of a second and a zone (Z or +hh:mm). Without a zone, the time is local.
 */
public final class DateParser {
	private static final Pattern W3C = Pattern.compile(
			"(\\d{4}-\\d{2}-\\d{2})(?:T(\\d{2}:\\d{2})(:\\d{2})?(?:\\.\\d+)?(Z|[+-]\\d{2}:?\\d{2})?)?");

	private DateParser() {
	}

	public static Date parse(String value) throws ParseException {
		Matcher matcher = W3C.matcher(value != null ? value.trim() : "");
		if (!matcher.matches()) {
			throw new ParseException("Not a W3C date-time: " + value, 0);
		}
		String time = matcher.group(2) != null ? matcher.group(2) : "00:00";
		String seconds = matcher.group(3) != null ? matcher.group(3) : ":00";
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		format.setLenient(false);
		String zone = matcher.group(4);
		if (zone != null) {
			format.setTimeZone(TimeZone.getTimeZone(zone.equals("Z") ? "UTC" : "GMT" + zone));
		}
		return format.parse(matcher.group(1) + "T" + time + seconds);
	}
}
