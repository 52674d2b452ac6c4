/*
 * Turns a stored list of content ids into a picker input, viewer links or export labels, resolving
 * each id through Confluence's page manager. getPageIds reduces any value to ordered, distinct
 * ids. getContentObject maps an id to a page or blog post only when the current user may view it.
 * The edit picker keeps ids that do not resolve, labelled by the id itself, while the read-only
 * and export views drop them. Submitted values pass through the same id parsing, so duplicates in
 * a submission are dropped before storage.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Several pages or blog posts, stored as comma-separated content ids. Shown as links; content the
 * viewer may not see is left out.
 */
public class MultiPageRegEntryDef extends MultiValueSupportRegEntryDef {

    /**
     * When true, labels show only the title instead of "SPACEKEY : title".
     */
    private boolean hideSpaceKey;
    /**
     * Passed XSS-filtered to the picker as data-spaces; this class reads it nowhere else.
     */
    private String spacesToLook;
    /**
     * Adds target="_blank" to the read-only links only.
     */
    private boolean openInNewTab;

    public MultiPageRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                                String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {
        // Builds the JSON array the picker preloads, e.g. [{"id":"123", "label":"DS : Home"}]; an
        // id that is not a viewable page or blog post gets itself as its label.
        StringBuilder existing = new StringBuilder();
        for (String id : getPageIds(value)) {
            AbstractPage page = getContentObject(id);
            existing.append(existing.length() > 0 ? "," : "").append("{\"id\":\"").append(GeneralUtils.escapeJSON(id)).append("\", \"label\":\"")
                    .append(GeneralUtils.escapeJSON(page == null ? id : getPageLabel(page))).append("\"}");
        }
        // The value attribute repeats the same normalized ids, joined by commas.
        return "<input " + getCssAsStyle(css) + " type=\"text\" class=\"text long-field cf_multipagepicker cf_select2 " + getCSSClasses(css)
                + "\" existing-data=\"" + GeneralUtils.escapeXml("[" + existing + "]") + "\" data-spaces=\"" + GeneralUtils.xssSafe(GeneralUtils.unnullify(spacesToLook))
                + "\" autocomplete=\"off\" name=\"" + name + "\" id=\"i_" + name + "\"" + (isRequired() ? " aria-required=\"true\" required " : "")
                + " value=\"" + GeneralUtils.escapeXml(String.join(",", getPageIds(value))) + "\"/>";
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        StringBuilder sb = new StringBuilder();
        for (String id : getPageIds(value)) {
            AbstractPage page = getContentObject(id);
            // Missing or unviewable content is skipped; with nothing left the method returns ""
            // rather than an empty span.
            if (page != null) {
                sb.append(sb.length() > 0 ? ", " : "").append("<a href=\"").append(GeneralUtils.getBaseUrl()).append(page.getUrlPath()).append("\"")
                        .append(openInNewTab ? " target=\"_blank\"" : "").append(">").append(GeneralUtils.xssSafe(getPageLabel(page))).append("</a>");
            }
        }
        return sb.length() == 0 ? "" : "<span " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip) + " id=\"i_sel_" + name + "\">" + sb + "</span>";
    }

    @Override
    public String getParameterValue(String key, Map parameters) {
        // Several submitted values are joined with commas first and then normalized: ["1,2", "2"]
        // is stored as "1,2".
        return parameters == null || !parameters.containsKey(key) ? null : String.join(",", getPageIds(String.join(",", (String[]) parameters.get(key))));
    }

    @Override
    public String getValueForExport(String value) {
        StringBuilder sb = new StringBuilder();
        for (String id : getPageIds(value)) {
            AbstractPage page = getContentObject(id);
            if (page != null) {
                // A blank separator falls back to ", ".
                sb.append(sb.length() > 0 ? (StringUtils.isBlank(separator) ? ", " : separator) : "").append(getPageLabel(page));
            }
        }
        return sb.toString();
    }

    /** The distinct content ids held in the value, in order. */
    public Set<String> getPageIds(String value) {
        // The LinkedHashSet keeps first occurrences in their order: "5,7,5" gives [5, 7].
        return new LinkedHashSet<>(new MultiValueHolder(value, true).getIds());
    }

    private String getPageLabel(AbstractPage page) {
        return (hideSpaceKey ? "" : page.getSpaceKey() + " : ") + page.getDisplayTitle();
    }

    /** The page, else the blog post, with the id, when the current user may view it; else null. */
    private AbstractPage getContentObject(String id) {
        // Without a service context, or for a non-numeric id, nothing is resolved, so the id is
        // then treated as unviewable.
        if (userServiceContext == null || !GeneralUtils.isNumber(id)) {
            return null;
        }
        PageManager pageManager = userServiceContext.getPageManager();
        // The id is tried as a page first and only then as a blog post.
        AbstractPage page = pageManager.getPage(Long.parseLong(id.trim()));
        if (page == null) {
            page = pageManager.getBlogPost(Long.parseLong(id.trim()));
        }
        // Checks view permission for the user bound to the current request thread; when neither
        // lookup found anything the result is already null.
        return page == null || userServiceContext.getStorageManager().getPermissionManager().hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page) ? page : null;
    }

    public void setHideSpaceKey(boolean hideSpaceKey) {
        this.hideSpaceKey = hideSpaceKey;
    }

    public void setSpacesToLook(String spacesToLook) {
        this.spacesToLook = spacesToLook;
    }

    public void setOpenInNewTab(boolean openInNewTab) {
        this.openInNewTab = openInNewTab;
    }

    @Override
    public boolean isMultiSelect() {
        return true;
    }

    @Override
    public String getType() {
        return FIELD_DEF_TYPE_MULTIPAGE;
    }
}
