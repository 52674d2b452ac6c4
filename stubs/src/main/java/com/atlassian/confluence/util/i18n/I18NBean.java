// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.util.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;

/** Texts of one locale: a key's text with {0}-style arguments filled; an unknown key gives the key. */
public class I18NBean {
    private final Locale locale;
    private final Map<String, String> texts;

    I18NBean(Locale locale, Map<String, String> texts) {
        this.locale = locale;
        this.texts = texts;
    }

    public String getText(String key, Object... arguments) {
        String text = texts.get(key);
        return text == null ? key : new MessageFormat(text, locale).format(arguments);
    }

    public String getText(Message message) {
        return getText(message.getKey(), message.getArguments());
    }
}
