package com.calnetor.confluence.plugins.confiforms;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.DateRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.DateTimeRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.util.CalendarEntryEvent;
import com.calnetor.confluence.plugins.confiforms.util.DayMonthYear;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/** The calendar view of a form's entries (the parts the calendar item action uses): entries grouped by day, one entry rendered. */
public class ConfiFormCalendarViewMacro extends AbstractConfiFormMacro {

    public void setXhtmlUtils(XhtmlContent xhtmlUtils) {
        this.xhtmlUtils = xhtmlUtils;
    }

    /**
     * Groups the entries by the day of their date field (groupingFieldName; in the user's time zone
     * when asked, else the server's) and adds one event per entry, titled by the calendar body with
     * the entry's values. Entries without a date are left out; events are read-only for non-admins
     * who do not own the entry.
     */
    public static void groupCalendarEntries(Map<String, String> params, String body, ConversionContext conversionContext, UserServiceContext userServiceContext,
                                            boolean hasAdminRights, List<RegEntry> entries, List<RegEntryDef> fieldDefs, String groupingFieldName,
                                            List<CalendarEntryEvent> calendarEvents, Map<DayMonthYear, List<RegEntry>> entriesByDate, boolean useUserTimezone) {
        RegEntryDef dateDef = RegEntryDef.findDefinition(fieldDefs, StringUtils.trimToEmpty(groupingFieldName));
        java.util.TimeZone timeZone = useUserTimezone ? userServiceContext.getUserTimeZone() : userServiceContext.getServerTimeZone();
        String username = AuthenticatedUserThreadLocal.getUsername();
        for (RegEntry entry : entries) {
            Long time = toTime(dateDef, entry.getFieldValue(StringUtils.trimToEmpty(groupingFieldName)));
            if (time == null) {
                continue;
            }
            DayMonthYear day = DayMonthYear.create(new Date(time), timeZone);
            entriesByDate.computeIfAbsent(day, d -> new ArrayList<>()).add(entry);
            calendarEvents.add(new CalendarEntryEvent(entry.getId(), !hasAdminRights && !entry.isOwnedBy(username),
                    title(body, entry, fieldDefs, userServiceContext), day, !(dateDef instanceof DateTimeRegEntryDef)));
        }
    }

    /** The milliseconds of a date value (stored milliseconds, or a date text of the field's format), or null. */
    private static Long toTime(RegEntryDef dateDef, String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            BigDecimal time = dateDef instanceof DateRegEntryDef ? ((DateRegEntryDef) dateDef).toNumeric(value.trim(), true) : new BigDecimal(value.trim());
            return time == null ? null : time.longValue();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The calendar body with the entry's values, or the entry's id when the body is empty. */
    private static String title(String body, RegEntry entry, List<RegEntryDef> fieldDefs, UserServiceContext userServiceContext) {
        String title = ValueFinder.applyContextDataVars(StringUtils.trimToEmpty(body), entry, AuthenticatedUserThreadLocal.get(), fieldDefs, true, false, userServiceContext);
        return StringUtils.isBlank(title) ? GeneralUtils.escapeXml(entry.getId()) : title;
    }

    /**
     * One entry of a calendar day: its title (the calendar body with the entry's values), marked
     * editable for admins and for its owner unless the form is read-only after registration; the
     * form and calendar hashes let the page's script find the form and calendar again.
     */
    public String renderCalendarEntry(UserServiceContext userServiceContext, Map<String, String> params, String body, ConversionContext conversionContext,
                                      Map<String, Object> context, ConfiFormsPage confiFormsPage, String formName, boolean hasAdminRights, String formNameHash,
                                      String calendarBodyHash, Boolean readonlyAfterRegistration, List<RegEntryDef> fieldDefs, RegEntry entry) throws Exception {
        // the body is rendered with the entry in its page context, so its confiform-field macros show the entry's values
        DefaultConversionContext entryContext = new DefaultConversionContext(conversionContext.getEntity().toPageContext());
        entryContext.getPageContext().addParam("entry", entry);
        entryContext.getPageContext().addParam("formName", formName);
        entryContext.getPageContext().addParam("entryDefs", fieldDefs);
        boolean editable = hasAdminRights || !Boolean.TRUE.equals(readonlyAfterRegistration) && entry.isOwnedBy(AuthenticatedUserThreadLocal.getUsername());
        String css = StringUtils.trimToEmpty(params.get("css"));
        context.put("entry", entry);
        context.put("editable", editable);
        return "<div class=\"cf-calendar-entry" + (editable ? "" : " cf-readonly") + "\" data-entry-id=\"" + StringEscapeUtils.escapeHtml(entry.getId())
                + "\" data-form-name=\"" + StringEscapeUtils.escapeHtml(GeneralUtils.unnullify(formName)) + "\" data-form-name-hash=\"" + StringEscapeUtils.escapeHtml(GeneralUtils.unnullify(formNameHash))
                + "\" data-calendar-body-hash=\"" + StringEscapeUtils.escapeHtml(GeneralUtils.unnullify(calendarBodyHash)) + "\" data-editable=\"" + editable + "\""
                + (css.isEmpty() ? "" : " style=\"" + StringEscapeUtils.escapeHtml(css) + "\"") + ">" + MacroUtils.convertStorageToView(xhtmlUtils, title(body, entry, fieldDefs, userServiceContext), entryContext) + "</div>";
    }
}
