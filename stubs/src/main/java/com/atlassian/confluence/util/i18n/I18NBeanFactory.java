// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.util.i18n;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The host's texts (one set for the whole host), with the friendly-date texts built in; plugins add theirs. */
public class I18NBeanFactory {
    private static final Map<String, String> texts = new ConcurrentHashMap<>(Map.of(
            "less.than.one.min", "just now", "x.minutes.ago", "{0} minutes ago", "x.hours.ago", "{0} hours ago",
            "yesterday", "yesterday", "date.friendly", "{0}"));

    public void addText(String key, String text) {
        texts.put(key, text);
    }

    public I18NBean getI18NBean(Locale locale) {
        return new I18NBean(locale, texts);
    }

    public I18NBean getI18NBean() {
        return getI18NBean(Locale.ENGLISH);
    }
}
