// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.languages;

import com.atlassian.user.User;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Each user's locale, else the site's (English). */
public class LocaleManager {
    private final Map<String, Locale> userLocales = new ConcurrentHashMap<>();

    public void setLocale(User user, Locale locale) {
        userLocales.put(user.getName(), locale);
    }

    public Locale getLocale(User user) {
        return user == null ? getSiteDefaultLocale() : userLocales.getOrDefault(user.getName(), getSiteDefaultLocale());
    }

    public Locale getSiteDefaultLocale() {
        return Locale.ENGLISH;
    }
}
