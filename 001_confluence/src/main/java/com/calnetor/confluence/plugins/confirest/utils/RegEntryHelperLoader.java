/*
 * Bundles a fixed set of Confluence services (page, user, locale, time zone, i18n, formatting,
 * XHTML and wiki rendering), plus the plugin's config manager and one page id, into a single
 * immutable holder. Every reference is set once in the constructor and handed back unchanged by
 * its getter; nothing is looked up or validated here.
 */
package com.calnetor.confluence.plugins.confirest.utils;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.calnetor.confluence.plugins.confirest.ConfiDocConfigManager;

public class RegEntryHelperLoader {
    final PageManager pageManager;
    final XhtmlContent xhtmlUtils;
    final FormatSettingsManager formatSettingsManager;
    final LocaleManager localeManager;
    final TimeZoneManager timeZoneManager;
    final I18NBeanFactory i18NBeanFactory;
    final UserAccessor userAccessor;
    final WikiStyleRenderer wikiStyleRenderer;
    final ConfiDocConfigManager confiDocConfigManager;

    /**
     * Arguments are stored as given, with no null checks, so a null service surfaces only when a
     * caller uses the result of the matching getter.
     */
    public RegEntryHelperLoader(PageManager pageManager, XhtmlContent xhtmlUtils, FormatSettingsManager formatSettingsManager, LocaleManager localeManager, TimeZoneManager timeZoneManager, I18NBeanFactory i18NBeanFactory, UserAccessor userAccessor, WikiStyleRenderer wikiStyleRenderer, ConfiDocConfigManager confiDocConfigManager, long pageId) {
        this.pageManager = pageManager;
        this.xhtmlUtils = xhtmlUtils;
        this.formatSettingsManager = formatSettingsManager;
        this.localeManager = localeManager;
        this.timeZoneManager = timeZoneManager;
        this.i18NBeanFactory = i18NBeanFactory;
        this.userAccessor = userAccessor;
        this.wikiStyleRenderer = wikiStyleRenderer;
        this.confiDocConfigManager = confiDocConfigManager;
        this.pageId = pageId;
    }

    public UserAccessor getUserAccessor() {
        return userAccessor;
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    public XhtmlContent getXhtmlUtils() {
        return xhtmlUtils;
    }

    public FormatSettingsManager getFormatSettingsManager() {
        return formatSettingsManager;
    }

    public LocaleManager getLocaleManager() {
        return localeManager;
    }

    public TimeZoneManager getTimeZoneManager() {
        return timeZoneManager;
    }

    public I18NBeanFactory getI18NBeanFactory() {
        return i18NBeanFactory;
    }

    public WikiStyleRenderer getWikiStyleRenderer() {
        return wikiStyleRenderer;
    }

    public ConfiDocConfigManager getConfiDocConfigManager() {
        return confiDocConfigManager;
    }

    /**
     * The page id is a primitive, so it always has a value; zero is stored like any other id.
     */
    public long getPageId() {
        return pageId;
    }

    /**
     * Declared after the getters, but still final and assigned in the constructor like the
     * services.
     */
    private final long pageId;
}
