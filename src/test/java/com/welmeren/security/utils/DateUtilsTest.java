/*
 * Checks DateUtils on fixed dates: formatDate truncates a Date or parses an eight-digit
 * day-month-year string to midnight, dateToSqlDate keeps only the day, and the interval methods
 * count whole days or minutes back from now. Null or unparsable input gives null, or 0 for
 * intervals.
 */
package com.welmeren.security.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class DateUtilsTest {

	private static Date date(int year, int month, int day, int hour, int minute) {
		Calendar cal = Calendar.getInstance();
		// clear zeroes seconds and milliseconds, so the built date can equal a value truncated to
		// midnight.
		cal.clear();
		cal.set(year, month, day, hour, minute);
		return cal.getTime();
	}

	@Test
	public void formatDateGivesTheDayAtMidnight() {
		assertEquals(date(2013, Calendar.FEBRUARY, 26, 0, 0), DateUtils.formatDate(date(2013, Calendar.FEBRUARY, 26, 10, 50)));
		assertEquals(date(2013, Calendar.FEBRUARY, 26, 0, 0), DateUtils.formatDate("26022013"));
		assertNull(DateUtils.formatDate("26/02/2013"));
		assertNull(DateUtils.formatDate(null));
	}

	@Test
	public void dateToSqlDateKeepsTheDay() {
		assertEquals("2013-02-26", DateUtils.dateToSqlDate(date(2013, Calendar.FEBRUARY, 26, 10, 50)).toString());
		assertNull(DateUtils.dateToSqlDate(null));
	}

	@Test
	public void intervalsCountWholeDaysAndMinutes() {
		long now = System.currentTimeMillis();
		// 36 hours back counts as 1 whole day and 90 seconds as 1 minute, so both round down.
		assertEquals(Integer.valueOf(1), DateUtils.getDateInterval(new Date(now - 36 * 3600000L)));
		assertEquals(Integer.valueOf(1), DateUtils.getMinutesInterval(new Date(now - 90000L)));
		assertEquals(Integer.valueOf(0), DateUtils.getDateInterval(null));
		assertEquals(Integer.valueOf(0), DateUtils.getMinutesInterval(null));
	}
}
