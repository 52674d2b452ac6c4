/*
 * Handles a date interval field entered through Persian calendar pickers and stored as "start-end"
 * with two numeric timestamps. getParameterValue reads the _sd and _ed inputs and converts each
 * with toNumeric. When there is no end input, it derives the end from the start plus the interval
 * setting. asHtml fills both inputs from the stored timestamps, and asReadOnlyHtml shows both ends
 * as Persian dates. withTimePicker affects parsing, input width and formatting.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confirest.utils.DateTimeInterval;
import com.calnetor.confluence.plugins.confiforms.util.FilterMatcher;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.math.BigDecimal;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class PersianIntervalRegEntryDef extends DateTimeIntervalRegEntryDef
{
    /**
     * Enables time parsing in toNumeric, time in the converted dates and a wider input with a time
     * icon.
     */
    private boolean withTimePicker;
    private boolean usePersianNumbers;

    public PersianIntervalRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions)
    {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    public void setWithTimePicker(boolean withTimePicker) {
        this.withTimePicker = withTimePicker;
    }

    public void setUsePersianNumbers(boolean usePersianNumbers) {
        this.usePersianNumbers = usePersianNumbers;
    }


    /**
     * Shows the interval converted to Persian dates when DateTimeInterval accepts it, else the raw
     * value, escaped in both cases; a blank value gives an empty string.
     */
    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip)
    {
        return value != null && value.trim().length() != 0
                ? "<span " + getCssAsStyleAndClasses(css) + " id=\"i_sel_" + name + "\">" + GeneralUtils.escapeXml(DateTimeInterval.isConvertable(value, getUserLocale()) ? formatAsPersianInterval(value) : value) + "</span>"
                : "";
    }

    /**
     * Returns an empty string unless both ends are present. Each end timestamp is converted to a
     * Persian date on its own, and the two are joined with " - ".
     */
    private String formatAsPersianInterval(String value) {

        DateTimeInterval dateTimeInterval = DateTimeInterval.create(value, getDateFormat(), getUserLocale());

        if (dateTimeInterval.isStartDateGiven() && dateTimeInterval.isEndDateGiven()) {
            return PersianCalendarRegEntryDef.convertToPersianDate(String.valueOf(dateTimeInterval.getStartDate()), withTimePicker) + " - " + PersianCalendarRegEntryDef.convertToPersianDate(String.valueOf(dateTimeInterval.getEndDate()), withTimePicker);
        }
        else {
            return "";
        }
    }

    /**
     * Emits two inputs with the _sd and _ed suffixes, each with a picker icon. value holds the raw
     * timestamp and data-val its Persian date sequence, while data-ti and data-pn pass the picker
     * options to the browser. Width is 200px with the time picker, otherwise 160px.
     */
    @Override
    protected String asHtml(String value)
    {
        DateTimeInterval dateTimeInterval = DateTimeInterval.create(value, getDateFormat(), getUserLocale());

        return "<input " + getCssAsStyle(css) + " autocomplete=\"off\" type=\"text\" id=\"i_" + name + "_sd\" name=\"" + name + "_sd\" style=\"max-width:" + (!withTimePicker ? "160" : "200") + "px !important\" class=\"text large-field confiformpersiandate\" title=\"" + GeneralUtils.escapeXml(title) + "\" data-ti=\"" + withTimePicker + "\" data-pn=\"" + usePersianNumbers + "\"  data-val=\"" + (StringUtils.isBlank(value) ? "" : PersianCalendarRegEntryDef.getAsPersianDateSequence(String.valueOf(dateTimeInterval.getStartDate() == null ? "" : (Object) dateTimeInterval.getStartDate()))) + "\" " +
                (value != null && value.trim().length() != 0 ? " value=\"" + (dateTimeInterval.getStartDate() == null ? "" : dateTimeInterval.getStartDate()) + "\""  : "") + "/> <span id=\"i_cal_" + name + "_sd\" title=\"select date and time for " + GeneralUtils.escapeXml(title) + "\" class=\"aui-icon cf-field-icon aui-icon-small cf_pcal_picker cf-calendar" + (withTimePicker ? "-time" : "") + "\" data-ref=\"" + name + "_sd\" style=\"cursor:pointer\"></span> - <input " + getCssAsStyle(css) + " autocomplete=\"off\" type=\"text\" id=\"i_" + name + "_ed\" name=\"" + name + "_ed\" style=\"max-width:" + (!withTimePicker ? "160" : "200") + "px !important\" class=\"text large-field confiformpersiandate\" title=\"" + GeneralUtils.escapeXml(title) + "\" data-ti=\"" + withTimePicker + "\" data-pn=\"" + usePersianNumbers + "\"  data-val=\"" + (StringUtils.isBlank(value) ? "" : PersianCalendarRegEntryDef.getAsPersianDateSequence(String.valueOf(dateTimeInterval.getEndDate() == null ? "" : (Object) dateTimeInterval.getEndDate()))) + "\" " +
                (value != null && value.trim().length() != 0 ? " value=\"" + (dateTimeInterval.getEndDate() == null ? "" : dateTimeInterval.getEndDate()) + "\"" : "") + "/> <span id=\"i_cal_" + name + "_ed\" title=\"select date and time for " + GeneralUtils.escapeXml(title) + "\" class=\"aui-icon cf-field-icon aui-icon-small cf_pcal_picker cf-calendar" + (withTimePicker ? "-time" : "") + "\" data-ref=\"" + name + "_ed\" style=\"cursor:pointer\"></span>";
    }

    /**
     * Builds "start-end" from the request, leaving out any end that toNumeric cannot parse
     * (Long.MIN_VALUE). With start 1000, interval 30 and no end input, the end is 1000 +
     * 30*1000*60 = 1801000, giving "1000-1801000". An interval of zero or less makes the end equal
     * to the start, and an end given without a start yields a value that begins with a dash.
     */
    @Override
    public String getParameterValue(String key, Map parameters)
    {
        String startDateKey = key + "_sd";
        String endDateKey = key + "_ed";
        StringBuilder sb = new StringBuilder();
        if (parameters != null) {
            if (parameters.containsKey(startDateKey)) {
                String sd = ((String[]) parameters.get(startDateKey))[0];
                long t = toNumeric(sd, true).longValue();
                if (t != Long.MIN_VALUE)
                    sb.append(t);
            }

            if (parameters.containsKey(endDateKey)) {
                String ed = ((String[]) parameters.get(endDateKey))[0];
                long t = toNumeric(ed, true).longValue();
                if (t != Long.MIN_VALUE)
                    sb.append("-").append(t);
            } else if (parameters.containsKey(startDateKey)) {
                // no end date given: derive it from the start date and the configured interval (minutes)
                String sd = ((String[]) parameters.get(startDateKey))[0];
                long t = toNumeric(sd, true).longValue();
                if (t != Long.MIN_VALUE)
                    sb.append("-").append(t + (interval <= 0 ? 0L : interval * 1000L * 60L));
            }
        }

        return sb.toString();
    }

    /**
     * Numeric text is taken as a timestamp as is. Otherwise the part before the first space is
     * split on dashes into three parts, which go to CalendarTool in reverse order; with the time
     * picker on, the time after the space is added. Fewer than three parts returns Long.MIN_VALUE,
     * which callers treat as no value, and any parse error falls back to
     * FilterMatcher.parseTimestamp.
     */
    @Override
    public BigDecimal toNumeric(String value, boolean useServerLocale)
    {
        try {
            if (NumberUtils.isNumber(value))
                return new BigDecimal(Long.valueOf(value).longValue());

            String[] dateAndTime = value.split(" ");

            PersianCalendarRegEntryDef.CalendarTool calendarTool = new PersianCalendarRegEntryDef.CalendarTool();

            String[] dateParts = dateAndTime[0].split("-");

            if (dateParts.length < 3)
                return new BigDecimal(Long.MIN_VALUE);

            calendarTool.setIranianDate(Integer.parseInt(dateParts[2]), Integer.parseInt(dateParts[1]), Integer.parseInt(dateParts[0]));

            long unixTimestamp = calendarTool.getUnixTimestamp();
            if (withTimePicker && dateAndTime.length > 1)
                unixTimestamp += PersianCalendarRegEntryDef.convertTimeToTimestamp(dateAndTime[1]);

            return new BigDecimal(unixTimestamp);
        } catch (Exception e) {
        }
        return new BigDecimal(FilterMatcher.parseTimestamp(value, userServiceContext,false));
    }

    /**
     * Blank values pass. Otherwise both ends must be present and the start must not be after the
     * end, and each failure calls getValidationMessage with its reason text.
     */
    @Override
    public boolean isValid(String value)
    {
        if (StringUtils.isNotBlank(value)) {

            DateTimeInterval dti = DateTimeInterval.create(value, getDateFormat(), getUserLocale());

            if ( !dti.isEndDateGiven() ){
                getValidationMessage( value, "End date missing" );
                return false;
            } else if ( !dti.isStartDateGiven() ){
                getValidationMessage( value, "Start date missing" );
                return false;
            }

            if (dti.isEndDateGiven() && dti.isStartDateGiven() && dti.getStartDate() > dti.getEndDate())
            {
                getValidationMessage(value, "Start date: " + PersianCalendarRegEntryDef.convertToPersianDate(String.valueOf(dti.getStartDate()), withTimePicker) + " must be before the End date: " + PersianCalendarRegEntryDef.convertToPersianDate(String.valueOf(dti.getEndDate()), withTimePicker));
                return false;
            }

            return dti.getEndDate() - dti.getStartDate() >= 0L;
        }
        return true;
    }

}
