// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.languages;

import com.atlassian.user.User;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The site's default locale and each user's chosen locale, in memory. */
public class LocaleManager {
    private final Map<String, Locale> userLocales = new ConcurrentHashMap<>();
    private Locale siteDefaultLocale = Locale.US;

    public Locale getSiteDefaultLocale() {
        return siteDefaultLocale;
    }

    public void setSiteDefaultLocale(Locale locale) {
        this.siteDefaultLocale = locale;
    }

    public Locale getLocale(User user) {
        Locale locale = user == null ? null : userLocales.get(user.getName());
        return locale != null ? locale : siteDefaultLocale;
    }

    public void setLocale(User user, Locale locale) {
        userLocales.put(user.getName(), locale);
    }
}
