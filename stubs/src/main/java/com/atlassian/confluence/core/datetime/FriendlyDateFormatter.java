// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.core.datetime;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.util.i18n.Message;

import java.util.Date;

/** Dates relative to now: "just now", "n minutes ago", "n hours ago", "yesterday", else the date. */
public class FriendlyDateFormatter {
    private final DateFormatter dateFormatter;

    public FriendlyDateFormatter(DateFormatter dateFormatter) {
        this.dateFormatter = dateFormatter;
    }

    public Message getFormatMessage(Date date) {
        long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
        if (minutes >= 0 && minutes < 1) {
            return Message.getInstance("less.than.one.min");
        }
        if (minutes >= 0 && minutes < 60) {
            return Message.getInstance("x.minutes.ago", minutes);
        }
        if (minutes >= 0 && minutes < 24 * 60) {
            return Message.getInstance("x.hours.ago", minutes / 60);
        }
        if (minutes >= 0 && minutes < 48 * 60) {
            return Message.getInstance("yesterday");
        }
        return Message.getInstance("date.friendly", dateFormatter.format(date));
    }
}
