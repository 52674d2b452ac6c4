/*
 * Defines a form field holding a start and an end moment, rendered as two inputs named with _sd
 * and _ed suffixes and stored as the two epoch-millisecond values joined by a hyphen. Submitted
 * parameters are parsed piece by piece through the inherited single-date toNumeric and combined in
 * getParameterValue, while stored text is read back through DateTimeInterval.create for display,
 * export, validation and numeric comparison. The inherited interval field drives behaviour: zero
 * means date-only pattern and picker, non-zero means date-time pattern, wider inputs and a time
 * picker icon. isValid rewrites validationMessage as a side effect, so a caller reading the
 * message after validation sees the text for the failed check.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confirest.utils.DateTimeInterval;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings("unchecked")
public class DateTimeIntervalRegEntryDef extends DateTimeRegEntryDef {

    public DateTimeIntervalRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation,
                                       String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public Object getOriginalFieldValue(String value) {
        // The raw value is handed to DateTimeInterval with the current pattern and user locale, so
        // the returned object carries both ends.
        return DateTimeInterval.create(value, getDateFormat(), getUserLocale());
    }

    @Override
    protected String asHtml(String value) {
        if ("0".equals(value)) {
            value = ""; // a zero value is rendered as empty
        }
        String dtFormat = getDateFormat();
        // Parsed once so each input below can show its own end; a missing end is turned into an
        // empty string before formatting.
        DateTimeInterval dateTimeInterval = DateTimeInterval.create(value, getDateFormat(), getUserLocale());
        // data-ti falls back to 30 when no interval is set; width is 160px for date-only and 220px
        // otherwise, and the calendar icon gets the -time class suffix when an interval exists.
        return "<input " + getCssAsStyle(css) + " autocomplete=\"off\" data-ti=\"" + (interval > 0 ? interval : 30) + "\"" + (isPlaceholderSet() ? "" : " placeholder=\"" + dtFormat + "\"")
                + " type=\"text\" id=\"i_" + name + "_sd\" name=\"" + name +
                "_sd\" style=\"max-width:" + (interval == 0 ? "160" : "220") + "px !important\" class=\"text large-field " + getDatePickerClassName() + "\""
                + " title=\"" + GeneralUtils.escapeXml(title) + "\"" + getFormattingAttributes()
                + (isPlaceholderSet() ? " placeholder=\"" + GeneralUtils.xssSafe(placeholder) + "\" " : "")
                + (isRequired() ? " aria-required=\"true\" required " : "")
                + (value != null && !value.trim().isEmpty() ? " value=\""
                + GeneralUtils.escapeXml(tryToFormat(String.valueOf(dateTimeInterval.isStartDateGiven() ? dateTimeInterval.getStartDate() : ""), false)) + "\"" : "")
                + "/>" + " <span id=\"i_cal_" + name + "_sd\" title=\"select date and time for " + GeneralUtils.escapeXml(title) + "\" class=\"aui-icon cf-field-icon "
                + "aui-icon-small cf_cal_picker cf-calendar" + (interval > 0 ? "-time" : "") + "\" data-ref=\"" + name + "_sd\" style=\"cursor:pointer\"></span> -"
                + "<input " + getCssAsStyle(css) + " autocomplete=\"off\" data-ti=\"" + (interval > 0 ? interval : 30) + "\"" + (isPlaceholderSet() ? "" : " placeholder=\"" + dtFormat + "\"")
                + " type=\"text\" id=\"i_" + name + "_ed\" name=\"" + name + "_ed\""
                + " style=\"max-width:" + (interval == 0 ? "160" : "220") + "px !important;margin-left: 10px;\" class=\"text large-field " + getDatePickerClassName()
                + "\"" + " title=\"" + GeneralUtils.escapeXml(title) + "\"" + getFormattingAttributes()
                + (isPlaceholderSet() ? " placeholder=\"" + GeneralUtils.xssSafe(placeholder) + "\" " : "")
                + (isRequired() ? " aria-required=\"true\" required " : "")
                + (value != null && !value.trim().isEmpty() ? " value=\""
                + GeneralUtils.escapeXml(tryToFormat(String.valueOf(dateTimeInterval.isEndDateGiven() ? dateTimeInterval.getEndDate() : ""), false)) + "\"" : "")
                + "/>" + " <span id=\"i_cal_" + name + "_ed\" title=\"select date and time for " + GeneralUtils.escapeXml(title) + "\" class=\"aui-icon cf-field-icon "
                + "aui-icon-small cf_cal_picker cf-calendar" + (interval > 0 ? "-time" : "") + "\" data-ref=\"" + name + "_ed\" style=\"cursor:pointer\"></span>";
    }

    @Override
    String getFormattingAttributes() {
        // With an interval the date-time slot carries the field pattern and the date slot the site
        // date pattern; without one the attributes match the plain date field.
        if (isWithInterval()) {
            return " data-format-d=\"" + formatSettingsManager.getDateFormat() + "\""
                    + " data-format-dt=\"" + getDateFormat() + "\""
                    + " data-format-t=\"" + getTimeFormat() + "\"";
        }
        return " data-format-d=\"" + getDateFormat() + "\""
                + " data-format-dt=\"" + formatSettingsManager.getDateTimeFormat() + "\""
                + " data-format-t=\"" + formatSettingsManager.getTimeFormat() + "\"";
    }

    public boolean isWithInterval() {
        return interval != 0;
    }

    private String getDatePickerClassName() {
        return interval == 0 ? "confiformdate" : "confiformdatetime";
    }

    @Override
    public String getParameterValue(String key, Map parameters) {
        // Form posts send the ends as key_sd and key_ed; the key.startDate and key.endDate names
        // are read only when the suffixed ones are absent.
        String startDateKey = key + "_sd";
        String endDateKey = key + "_ed";
        StringBuilder sb = new StringBuilder();
        if (parameters != null) {
            if (parameters.containsKey(startDateKey)) {
                String sd = ((String[]) parameters.get(startDateKey))[0];
                // super.toNumeric parses one date, whereas this class's own toNumeric expects the
                // combined interval text; unparsable text is skipped.
                long t = super.toNumeric(sd, false).longValue();
                if (t != Long.MIN_VALUE) {
                    sb.append(t);
                }
            } else if (parameters.containsKey(key + ".startDate")) {
                String sd = ((String[]) parameters.get(key + ".startDate"))[0];
                long t = super.toNumeric(sd, false).longValue();
                if (t != Long.MIN_VALUE) {
                    sb.append(t);
                }
            }

            // An end is appended only after a start, e.g. start 1000 and end 2000 give
            // "1000-2000", while a lone end adds nothing.
            if (sb.length() > 0) {
                // if first part - add the second part as well
                if (parameters.containsKey(endDateKey)) {
                    String ed = ((String[]) parameters.get(endDateKey))[0];
                    long t = super.toNumeric(ed, false).longValue();
                    if (t != Long.MIN_VALUE) {
                        sb.append("-").append(t);
                    }
                } else if (parameters.containsKey(key + ".endDate")) {
                    String ed = ((String[]) parameters.get(key + ".endDate"))[0];
                    long t = super.toNumeric(ed, false).longValue();
                    if (t != Long.MIN_VALUE) {
                        sb.append("-").append(t);
                    }
                }
            }
            // A single parameter under the bare key holding both ends as formatted text is split
            // as well, and its result is appended after anything built above.
            if (parameters.containsKey(key)) {
                String paramValue = ((String[]) parameters.get(key))[0];
                // Separators are tried from longest to shortest so a pattern that itself contains
                // hyphens can still split on " --- " or " - "; a bare "-" split of such text
                // yields more than two pieces and is ignored.
                if (StringUtils.isNotBlank(paramValue) && paramValue.contains(" --- ")) {
                    String[] startAndAndDateFormatted = paramValue.split(" --- ");
                    handleDateParams(sb, startAndAndDateFormatted);
                } else if (StringUtils.isNotBlank(paramValue) && paramValue.contains(" - ")) {
                    String[] startAndAndDateFormatted = paramValue.split(" - ");
                    handleDateParams(sb, startAndAndDateFormatted);
                } else if (StringUtils.isNotBlank(paramValue) && paramValue.contains("-")) {
                    String[] startAndAndDateFormatted = paramValue.split("-");
                    handleDateParams(sb, startAndAndDateFormatted);
                }
            }
        }
        return sb.toString();
    }

    private void handleDateParams(StringBuilder sb, String[] startAndAndDateFormatted) {
        // Only exactly two pieces are used; any other count leaves the builder untouched.
        if (startAndAndDateFormatted.length == 2) {
            long t = super.toNumeric(startAndAndDateFormatted[0].trim(), false).longValue();// get startdate
            if (t != Long.MIN_VALUE) {
                sb.append(t);
            }
            t = super.toNumeric(startAndAndDateFormatted[1].trim(), false).longValue(); //get enddate
            if (t != Long.MIN_VALUE) {
                sb.append("-").append(t);
            }

            // Validation runs on the whole builder, so a failure also clears parts appended
            // earlier from the _sd and _ed parameters.
            if (!isValid(sb.toString())) {
                // on validation error return no values
                sb.delete(0, sb.length());
            }
        }
    }

    @Override
    public String getDateFormat() {
        // A custom format overrides the interval-based choice; otherwise date-only fields use the
        // site date pattern and interval fields the site date-time pattern.
        if (StringUtils.isNotBlank(format)) {
            return format;
        }
        return interval == 0 ? formatSettingsManager.getDateFormat() : formatSettingsManager.getDateTimeFormat();
    }

    @Override
    public String getDefaultFormat() {
        // Unlike getDateFormat, this ignores any custom format.
        return interval == 0 ? formatSettingsManager.getDateFormat() : formatSettingsManager.getDateTimeFormat();
    }

    @Override
    public String getValueForExport(String value) {
        // Null exports as an empty string; other text is rendered as a formatted period without
        // the user time-zone step applied in the read-only HTML.
        return value == null ? "" : DateTimeInterval.create(value, getDateFormat(), getUserLocale()).getAsPeriodFormatted();
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        return value != null && !value.trim().isEmpty() ?
                "<span " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip) + " id=\"i_sel_" + name + "\">"
                        + GeneralUtils.escapeXml(getDate(value))
                        + "</span>" : "";
    }

    private String getDate(String value) {
        // formatted as a period when the value can be read as an interval, otherwise returned as is
        if (DateTimeInterval.isConvertable(value, getUserLocale())) {
            DateTimeInterval dateTimeInterval = DateTimeInterval.create(value, getDateFormat(), getUserLocale());
            // The user's time-zone ID is set on the interval only when the field is set to the
            // user time zone.
            if (inUserTimeZone) {
                dateTimeInterval.setTimezoneCode(userServiceContext.getUserTimeZone().getID());
            }
            return dateTimeInterval.getAsPeriodFormatted();
        }
        return value;
    }

    @Override
    public String getType() {
        return "datetimeinterval";
    }

    @Override
    public boolean isValid(String value) {
        // Blank text passes here regardless of the required flag.
        if (StringUtils.isNotBlank(value)) {
            DateTimeInterval dti = DateTimeInterval.create(value, getDateFormat(), getUserLocale());
            // Checks run end-missing, then start-missing, then order; each failure stores a
            // message through getValidationMessage before returning false.
            if (!dti.isEndDateGiven()) {
                getValidationMessage(value, "End date missing");
                return false;
            }
            if (!dti.isStartDateGiven()) {
                getValidationMessage(value, "Start date missing");
                return false;
            }

            // Equal start and end pass, so a zero-length interval is valid.
            if (dti.isStartDateGiven() && dti.isEndDateGiven() && dti.getStartDate() > dti.getEndDate()) {
                getValidationMessage(value, "Start date: " + dti.getStartDateFormatted() + " must be before the End date: " + dti.getEndDateFormatted());
                return false;
            }
            return dti.getEndDate() - dti.getStartDate() >= 0;
        }
        return true;
    }

    void getValidationMessage(String value, String defaultMessage) {
        // Returns nothing but stores the message on the field: the given default when none is
        // configured, or the configured text with entry references resolved against a one-field
        // entry built from this name and value; the resolved text replaces the template in
        // validationMessage.
        if (!hasValidationMessage()) {
            validationMessage = defaultMessage;
        } else if (ValueFinder.hasEntryRef(validationMessage)) {
            validationMessage = ValueFinder.applyContextDataVars(validationMessage, RegEntry.createFromKeyValue(name, value), AuthenticatedUserThreadLocal.get(), Collections.nCopies(1, this), false, false, userServiceContext, false);
        }
    }

    @Override
    public BigDecimal toNumeric(String value, boolean useServerLocale) {
        // The numeric form is the start moment only, parsed with the user locale whatever
        // useServerLocale says; no start gives the Long.MIN_VALUE sentinel.
        Long startDate = DateTimeInterval.create(value, getDateFormat(), getUserLocale()).getStartDate();
        return new BigDecimal(startDate == null ? Long.MIN_VALUE : startDate.longValue());
    }

    @Override
    public int getInterval(String value) {
        return DateTimeInterval.create(value, getDateFormat(), getUserLocale()).getInterval();
    }

    public DateTimeInterval createInterval(String value) {
        return DateTimeInterval.create(value, getDateFormat(), getUserLocale());
    }

    public DateTimeRegEntryDef toDateTimeRegEntryDef() {
        // Copies constructor settings and the three collaborators; the custom format and time-zone
        // flag are not copied and stay at the new object's initial values.
        DateTimeRegEntryDef dateTimeRegEntryDef =
                new DateTimeRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
        dateTimeRegEntryDef.formatSettingsManager = formatSettingsManager;
        dateTimeRegEntryDef.localeManager = localeManager;
        dateTimeRegEntryDef.userServiceContext = userServiceContext;
        return dateTimeRegEntryDef;
    }
}
