/*
 * Stores dates as epoch milliseconds and converts them to and from the Persian calendar for the
 * picker, the read-only view and formatting. toNumeric reads epoch milliseconds, Persian
 * "yyyy-MM-dd[ HH:mm]" text written with Latin, Persian or Arabic-Indic digits, or, failing both,
 * a date function value. tryToFormat and the static helpers turn milliseconds back into Persian
 * text. CalendarTool does the calendar arithmetic on a java.util.Calendar in the server's default
 * time zone, so the same timestamp can fall on a different day on servers in different zones.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.FilterMatcher;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.math.BigDecimal;
import java.util.Calendar;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * A date (optionally with time) picked on the Persian (solar hijri) calendar. Stored as epoch
 * milliseconds; shown as "yyyy-MM-dd" (plus " HH:mm" with the time picker) in the Persian calendar,
 * optionally with Persian digits.
 */
public class PersianCalendarRegEntryDef extends DateRegEntryDef {

    /**
     * Adds " HH:mm" to displayed dates, and gives the input a wider box and the time-picker icon.
     */
    private boolean withTimePicker;
    /**
     * Shows digits as Persian digits (U+06F0 to U+06F9); stored values stay Latin milliseconds.
     */
    private boolean usePersianNumbers;

    public PersianCalendarRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                                      String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {
        // The input's value is the epoch milliseconds as plain text. data-val gives the picker the
        // same instant as "year,month,day,hour,minute", and is "" when the value is blank.
        String ts = StringUtils.isBlank(value) ? "" : toNumeric(value, false).toPlainString();
        return "<input " + getCssAsStyle(css) + " autocomplete=\"off\" type=\"text\" id=\"i_" + name + "\" name=\"" + name + "\" style=\"max-width:"
                + (!withTimePicker ? "160" : "200") + "px !important\" class=\"text large-field confiformpersiandate " + getCSSClasses(css) + "\" title=\""
                + GeneralUtils.escapeXml(title) + "\" data-ti=\"" + withTimePicker + "\" data-pn=\"" + usePersianNumbers + "\" data-val=\""
                + getAsPersianDateSequence(ts) + "\"" + (isRequired() ? " aria-required=\"true\" required " : "")
                + (StringUtils.isNotBlank(ts) ? " value=\"" + GeneralUtils.escapeXml(ts) + "\"" : "") + "/> <span id=\"i_cal_" + name
                + "\" title=\"select date for " + GeneralUtils.escapeXml(title) + "\" class=\"aui-icon cf-field-icon aui-icon-small cf_pcal_picker cf-calendar"
                + (withTimePicker ? "-time" : "") + "\" data-ref=\"" + name + "\" style=\"cursor:pointer\"></span>";
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        return StringUtils.isBlank(value) ? "" : "<span " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip) + " id=\"i_sel_" + name + "\">"
                + GeneralUtils.escapeXml(tryToFormat(value, false)) + "</span>";
    }

    @Override
    protected String tryToFormat(String value, boolean useServerLocale) {
        if (StringUtils.isBlank(value)) {
            return value;
        }
        String ts = toNumeric(value, useServerLocale).toPlainString();
        // A result equal to toNumeric's blank sentinel leaves the original text shown unchanged.
        String date = Long.parseLong(ts) == Long.MIN_VALUE ? value : convertToPersianDate(ts, withTimePicker);
        return usePersianNumbers ? toPersianDigits(date) : date;
    }

    /** Epoch milliseconds, else a Persian "yyyy-MM-dd[ HH:mm]" date, else a date function value. */
    @Override
    public BigDecimal toNumeric(String value, boolean useServerLocale) {
        if (StringUtils.isBlank(value)) {
            // Long.MIN_VALUE marks a blank value, and tryToFormat checks for it.
            return new BigDecimal(Long.MIN_VALUE);
        }
        try {
            if (NumberUtils.isNumber(value.trim())) {
                // A number with a fraction or exponent passes isNumber but fails parseLong, and is
                // then tried below as text.
                return new BigDecimal(Long.parseLong(value.trim()));
            }
            // Digits are made Latin first; the text is then split at spaces into date and time,
            // and the date into year, month and day at "-" or "/".
            String[] dateAndTime = toLatinDigits(value.trim()).split(" ");
            String[] dateParts = dateAndTime[0].split("[-/]");
            if (dateParts.length == 3) {
                CalendarTool calendarTool = new CalendarTool();
                calendarTool.setIranianDate(Integer.parseInt(dateParts[2]), Integer.parseInt(dateParts[1]), Integer.parseInt(dateParts[0]));
                // Example: "1402/01/01 08:30" gives the local midnight of Persian 1402-01-01 plus
                // 30,600,000 ms.
                return new BigDecimal(calendarTool.getUnixTimestamp() + (dateAndTime.length > 1 ? convertTimeToTimestamp(dateAndTime[1]) : 0));
            }
        } catch (Exception e) {
            // not a Persian date: tried as a function value below
        }
        // Reached for anything else, including two-part dates and unparsable numbers inside a
        // three-part date.
        return new BigDecimal(FilterMatcher.parseTimestamp(value, userServiceContext, false));
    }

    /** Epoch milliseconds as a Persian "yyyy-MM-dd" date, with " HH:mm" when withTime; other text as it is. */
    public static String convertToPersianDate(String timestamp, boolean withTime) {
        if (!GeneralUtils.isNumber(timestamp)) {
            return timestamp;
        }
        CalendarTool tool = new CalendarTool(Long.parseLong(timestamp.trim()));
        // Fields are zero-padded: year 1402, month 1, day 5 at 9:07 gives "1402-01-05 09:07".
        return String.format("%04d-%02d-%02d", tool.getIranianYear(), tool.getIranianMonth(), tool.getIranianDay())
                + (withTime ? String.format(" %02d:%02d", tool.getHour(), tool.getMinute()) : "");
    }

    /** Epoch milliseconds as the picker's "year,month,day,hour,minute" sequence (Persian calendar); else "". */
    public static String getAsPersianDateSequence(String timestamp) {
        if (!GeneralUtils.isNumber(timestamp)) {
            return "";
        }
        CalendarTool tool = new CalendarTool(Long.parseLong(timestamp.trim()));
        // There is no padding and the month is 1-based: "1402,1,5,9,7".
        return tool.getIranianYear() + "," + tool.getIranianMonth() + "," + tool.getIranianDay() + "," + tool.getHour() + "," + tool.getMinute();
    }

    /** "HH:mm" or "HH:mm:ss" as milliseconds since midnight. */
    public static long convertTimeToTimestamp(String time) {
        String[] parts = toLatinDigits(time.trim()).split(":");
        long ms = 0;
        // Reads hours, minutes and seconds in turn, with missing parts as 0: "08:30" gives
        // ((8*60+30)*60+0)*1000 = 30,600,000.
        for (int i = 0; i < 3; i++) {
            ms = ms * 60 + (i < parts.length ? Long.parseLong(parts[i].trim()) : 0);
        }
        return ms * 1000;
    }

    static String toPersianDigits(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            // Shifts '0' to '9' by offset onto U+06F0 to U+06F9; all other characters pass
            // through.
            sb.append(c >= '0' && c <= '9' ? (char) ('\u06F0' + (c - '0')) : c);
        }
        return sb.toString();
    }

    static String toLatinDigits(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            // Both Persian (U+06F0 to U+06F9) and Arabic-Indic (U+0660 to U+0669) digits map back
            // to '0' to '9'.
            sb.append(c >= '\u06F0' && c <= '\u06F9' ? (char) ('0' + (c - '\u06F0')) : c >= '\u0660' && c <= '\u0669' ? (char) ('0' + (c - '\u0660')) : c);
        }
        return sb.toString();
    }

    public void setWithTimePicker(boolean withTimePicker) {
        this.withTimePicker = withTimePicker;
    }

    public void setUsePersianNumbers(boolean usePersianNumbers) {
        this.usePersianNumbers = usePersianNumbers;
    }

    @Override
    public String getType() {
        return FIELD_DEF_TYPE_PERSIANDATE;
    }

    /**
     * One day on both calendars: Gregorian (in the server's time zone) and Persian (solar hijri),
     * converted with the 33-year-cycle arithmetic.
     */
    public static class CalendarTool {
        /**
         * Holds the Gregorian side. iranianYear, iranianMonth and iranianDay are recomputed from
         * it by toIranian after each change, so the two sides stay in step.
         */
        private final Calendar calendar = Calendar.getInstance();
        private int iranianYear;
        private int iranianMonth;
        private int iranianDay;

        public CalendarTool() {
            this(System.currentTimeMillis());
        }

        public CalendarTool(long timestamp) {
            calendar.setTimeInMillis(timestamp);
            toIranian();
        }

        /** Sets the day by its Persian date: day, month (1-12), year. */
        public void setIranianDate(int day, int month, int year) {
            // Counts days from the arithmetic's fixed origin, with eight leap years per 33-year
            // cycle. Months 1 to 6 have 31 days and months 7 to 12 have 30, so month 7 starts at
            // day offset 186 (6*31).
            long days = -355668 + 365L * (year + 1595) + ((year + 1595) / 33) * 8 + (((year + 1595) % 33) + 3) / 4 + day
                    + (month < 7 ? (month - 1) * 31 : (month - 7) * 30 + 186);
            // Splits the day count into Gregorian 400-year blocks (146097 days), centuries
            // (36524), four-year blocks (1461) and single years (365), shifting by one day around
            // century and leap boundaries.
            long gy = 400 * (days / 146097);
            days %= 146097;
            if (days > 36524) {
                gy += 100 * (--days / 36524);
                days %= 36524;
                if (days >= 365) {
                    days++;
                }
            }
            gy += 4 * (days / 1461);
            days %= 1461;
            if (days > 365) {
                gy += (days - 1) / 365;
                days = (days - 1) % 365;
            }
            // Then walks the months of the resulting year, using the Gregorian leap rule for
            // February; gm ends 0-based, as Calendar.MONTH expects.
            int gd = (int) days + 1;
            boolean leap = (gy % 4 == 0 && gy % 100 != 0) || gy % 400 == 0;
            int[] monthDays = {31, leap ? 29 : 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
            int gm = 0;
            while (gm < 12 && gd > monthDays[gm]) {
                gd -= monthDays[gm++];
            }
            // clear() resets every field, so the result is local midnight with zero milliseconds.
            calendar.clear();
            calendar.set((int) gy, gm, gd, 0, 0, 0);
            toIranian();
        }

        private void toIranian() {
            int gy = calendar.get(Calendar.YEAR);
            int gm = calendar.get(Calendar.MONTH) + 1;
            int gd = calendar.get(Calendar.DAY_OF_MONTH);
            int[] daysBeforeMonth = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
            // Using the next year's number once past February makes the leap-day count include
            // this year's 29 February only after it has passed.
            int gy2 = gm > 2 ? gy + 1 : gy;
            long days = 355666 + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + daysBeforeMonth[gm - 1];
            // 12053 days make one 33-year cycle (33*365 + 8) and 1461 days one four-year block;
            // what remains is the 0-based day of the Persian year.
            long jy = -1595 + 33 * (days / 12053);
            days %= 12053;
            jy += 4 * (days / 1461);
            days %= 1461;
            if (days > 365) {
                jy += (days - 1) / 365;
                days = (days - 1) % 365;
            }
            iranianYear = (int) jy;
            // Day offsets below 186 fall in the six 31-day months and the rest in 30-day months:
            // offset 31 gives month 2 day 1, and offset 200 gives month 7 day 15.
            iranianMonth = (int) (days < 186 ? 1 + days / 31 : 7 + (days - 186) / 30);
            iranianDay = (int) (days < 186 ? 1 + days % 31 : 1 + (days - 186) % 30);
        }

        public long getUnixTimestamp() {
            return calendar.getTimeInMillis();
        }

        public int getIranianYear() {
            return iranianYear;
        }

        public int getIranianMonth() {
            return iranianMonth;
        }

        public int getIranianDay() {
            return iranianDay;
        }

        public int getHour() {
            // Hour and minute come from the Gregorian calendar in local time.
            return calendar.get(Calendar.HOUR_OF_DAY);
        }

        public int getMinute() {
            return calendar.get(Calendar.MINUTE);
        }
    }
}
