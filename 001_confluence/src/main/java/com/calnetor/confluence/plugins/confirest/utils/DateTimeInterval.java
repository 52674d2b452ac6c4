/*
 * Parses a period string of epoch milliseconds, such as "start-end", "start" or "-end", into start
 * and end instants and renders them as dates. Every getter splits the stored string again on each
 * call, and nothing is cached. A missing end is reported as Integer.MIN_VALUE, which the
 * formatters and given-checks treat as absent because they only accept values above zero. The time
 * zone set after creation applies to later formatting calls.
 */
package com.calnetor.confluence.plugins.confirest.utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.apache.commons.lang3.StringUtils.isNotBlank;

/**
 * Handles input dates for period.
 * 
 *
 */
public class DateTimeInterval {
    
    private final String value;
    private final String dateFormatPattern;
    private final Locale locale;
    /**
     * The only mutable field; while null, dates use the formatter's default time zone.
     */
    private String timezoneCode;
    
    private DateTimeInterval(String value, String format, Locale locale){
        this.value = value;
        this.dateFormatPattern = format;
        this.locale = locale;
    }
    
    public static DateTimeInterval create(String value, String format, Locale locale){
        DateTimeInterval dateTimeInterval = new DateTimeInterval(value, format, locale);
        // Formats once and discards the result, so a non-numeric value or an invalid pattern
        // throws from create rather than later.
        dateTimeInterval.getAsPeriodFormatted();
        return dateTimeInterval;
    }
    
    public String getStartDateFormatted(){
        long startDate = getStartDate();
        return startDate > 0 ? getDateFormatted(startDate) : "";
    }
    
    public String getEndDateFormatted(){
        long endDate = getEndDate();
        return endDate > 0 ? getDateFormatted(endDate) : "";
    }
    
    /**
     * @return Start date as epoch milliseconds
     */
    public Long getStartDate(){
        return getIntervalPart(true);
    }
    
    /**
     * @return End date as epoch milliseconds
     */
    public Long getEndDate(){
        long endDate = getIntervalPart(false);
        // An end of zero (no end part) becomes Integer.MIN_VALUE, which callers use as the "no
        // end" marker.
        return endDate == 0 ? Integer.MIN_VALUE : endDate;
    }
    
    private long getIntervalPart(boolean startOrEnd){
        if(isNotBlank(value)){
            // "1000-5000" gives two parts; "-5000" gives a blank first part, so the start is 0;
            // three or more parts give 0 for both.
            String[] startAndEnd = value.split("-");
            if(startAndEnd.length == 2){
               String part = startAndEnd[startOrEnd ? 0 : 1].trim();                
               return isNotBlank(part) ? new Long(part) : 0; 
            } else if(startAndEnd.length == 1){
                // A single part is the start only, and the end counts as missing.
                return startOrEnd ? new Long(value) : 0;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }
    
    /**
     * 
     * @return Interval (abstract period) in minutes
     */
    public int getInterval(){
        // Example: "60000-210000" differs by 150000 ms, which divides to 2.5 and rounds half up to
        // 3 minutes; with no end the difference is hugely negative.
        return new BigDecimal(getEndDate() - getStartDate()).
                divide(new BigDecimal(60000), 0, BigDecimal.ROUND_HALF_UP).intValue();
    }
    
    public String getAsPeriodFormatted(){
        long startDate = getStartDate();
        long endDate = getEndDate();
        
        // Yields "start - end", just "start", or " end" with a leading space when only the end
        // exists; with neither it yields "".
        StringBuilder sb = new StringBuilder();
        if(startDate > 0){
            sb.append(getDateFormatted(startDate));
        }
        
        if(endDate > 0){
            if(sb.length() > 0){
                  sb.append(" -");
            }
            sb.append(" ").append(getDateFormatted(endDate));
        }
        return sb.toString();
    }
    
    private String getDateFormatted(long date){
        SimpleDateFormat dateFormat = locale == null ? 
                new SimpleDateFormat(getDateTimeFormat()) : 
                new SimpleDateFormat(getDateTimeFormat(), locale); 
        if (timezoneCode != null) dateFormat.setTimeZone(java.util.TimeZone.getTimeZone(timezoneCode));
        return dateFormat.format(new Date(date));
    }

    /** The dates are shown in this time zone (an id such as "Europe/Berlin"); else the server's. */
    public void setTimezoneCode(String timezoneCode){
        this.timezoneCode = timezoneCode;
    }
    
    private String getDateTimeFormat(){
        // With this default, epoch 0 prints as "1970-01-01 00:00" in UTC.
        return dateFormatPattern != null ? dateFormatPattern : "yyyy-MM-dd HH:mm";
    }
    
    public String toString(){
        return value;
    }
    
    public static boolean isConvertable(String value, Locale locale){
        try {
            // Non-numeric parts throw and give false; a missing end, or an end before the start,
            // gives a negative interval and also false.
            return new DateTimeInterval(value, null, locale).getInterval() >= 0;
        } catch (Exception e){
            return false;
        }
    }
    
    public boolean isEndDateGiven(){
        // Compares with the marker, so an explicit end of 0 also counts as not given.
        return getEndDate() != Integer.MIN_VALUE;
    }
    
    public boolean isStartDateGiven(){
        return getStartDate() > 0;
    }
}
