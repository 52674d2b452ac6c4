// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.core;

/** The site's date, time and number formats (admin settings), in memory. */
public class FormatSettingsManager {
    private String dateFormat = "MMM dd, yyyy";
    private String dateTimeFormat = "MMM dd, yyyy HH:mm";
    private String timeFormat = "h:mm a";

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    public void setDateTimeFormat(String dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }
}
