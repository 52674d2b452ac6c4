/*
 * Holds a day, a 1-based month and a year, compared by value so it can key maps when grouping.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

/** A calendar day (no time), used to group entries by date. */
public class DayMonthYear {
	private final int day;
	private final int month;
	private final int year;

	public DayMonthYear(int day, int month, int year) {
		this.day = day;
		this.month = month;
		this.year = year;
	}

	public static DayMonthYear create(Date date, TimeZone timeZone) {
		Calendar c = Calendar.getInstance(timeZone != null ? timeZone : TimeZone.getDefault());
		c.setTime(date);
		// Calendar.MONTH counts from 0, so one is added to store months as 1 to 12.
		return new DayMonthYear(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));
	}

	/**
	 * Converts the date in the JVM default time zone, so a day made with another zone may not
	 * match the same instant.
	 */
	public boolean isSame(Date date) {
		return date != null && equals(create(date, null));
	}

	public int getDay() {
		return day;
	}

	public int getMonth() {
		return month;
	}

	public int getYear() {
		return year;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DayMonthYear)) {
			return false;
		}
		DayMonthYear that = (DayMonthYear) o;
		return day == that.day && month == that.month && year == that.year;
	}

	@Override
	public int hashCode() {
		return Objects.hash(day, month, year);
	}

	@Override
	public String toString() {
		// Day and month are padded to two digits and the year to four, joined by dots.
		return String.format("%02d.%02d.%04d", day, month, year);
	}
}
