// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.core;

/** The site's date and time patterns. */
public class FormatSettingsManager {
    private String dateFormat = "MMM dd, yyyy";
    private String timeFormat = "h:mm a";
    private String dateTimeFormat = "MMM dd, yyyy HH:mm";

    public String getDateFormat() {
        return dateFormat;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }

    public void setDateTimeFormat(String dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
    }
}
