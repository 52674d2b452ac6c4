/*
 * Offers a multi-select of existing attachments whose option values are attachment ids. asHtml
 * asks findAttachments for the options, and findAttachments first resolves the source page through
 * findSourcePage. The three settings are set after construction and change both steps: sourcePage
 * picks the page, includeAttachmentsFromChildrenPages adds the direct child pages, and
 * includeAllVersions adds every version and changes the option labels.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Picks files already attached to a page instead of uploading new ones. The source is the page
 * given by id or by title in the form's space, or the current page; optionally the attachments
 * of its child pages and all versions are offered too. The chosen attachment ids are stored like
 * the files of a file field.
 */
public class AttachmentsPickerRegEntryDef extends FileRegEntryDef {

    /**
     * Blank means the current page of the form, an all-digit value is a page id, and any other
     * text is a page title in the form's space.
     */
    private String sourcePage;
    private boolean includeAttachmentsFromChildrenPages;
    private boolean includeAllVersions;

    public AttachmentsPickerRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                                        String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String getType() {
        return FIELD_DEF_TYPE_ATTACHMENT_PICKER;
    }

    @Override
    protected String asHtml(String value) {
        // The stored value is read as the set of chosen ids, so each matching option is
        // preselected.
        MultiValueHolder chosen = new MultiValueHolder(value, false);
        StringBuilder options = new StringBuilder();
        for (Attachment attachment : findAttachments()) {
            String id = String.valueOf(attachment.getId());
            // With includeAllVersions, one file name can appear once per version, so the label
            // gets a suffix such as " (v3)" to tell the options apart.
            options.append("<option value=\"").append(id).append("\"").append(chosen.hasId(id) ? " selected=\"selected\"" : "").append(">")
                   .append(GeneralUtils.escapeXml(attachment.getFileName())).append(includeAllVersions ? " (v" + attachment.getVersion() + ")" : "").append("</option>");
        }
        // A multiple select named after the field, so the submitted value is the ids of the chosen
        // attachments.
        return "<select " + getCssAsStyle(css) + " class=\"select long-field cf_select2 cf_attachment_picker " + getCSSClasses(css) + "\" name=\"" + name
                + "\" id=\"i_" + name + "\" multiple>" + options + "</select>";
    }

    /**
     * Returns the source page's attachments first, then those of each child page. It returns an
     * empty list when no page is found. On any exception the problem is logged and whatever was
     * collected before the failure is returned, so the form still renders.
     */
    private List<Attachment> findAttachments() {
        List<Attachment> attachments = new ArrayList<>();
        try {
            AbstractPage page = findSourcePage();
            if (page == null) {
                return attachments;
            }
            List<ContentEntityObject> containers = new ArrayList<>();
            containers.add(page);
            PageManager pageManager = userServiceContext.getPageManager();
            if (includeAttachmentsFromChildrenPages && page.getSpace() != null) {
                // Children are found by scanning the current pages of the whole space and keeping
                // those whose parent id equals the source page id. Only direct children count, not
                // grandchildren, and the cost grows with the size of the space.
                for (Page candidate : pageManager.getPages(page.getSpace(), true)) {
                    if (candidate.getParent() != null && candidate.getParent().getId() == page.getId()) {
                        containers.add(candidate);
                    }
                }
            }
            AttachmentManager attachmentManager = userServiceContext.getAttachmentManager();
            for (ContentEntityObject container : containers) {
                attachments.addAll(includeAllVersions ? attachmentManager.getAllVersions(container) : attachmentManager.getLatestVersionsOfAttachments(container));
            }
        } catch (Exception e) {
            ConfiLogger.logWarn("Could not load attachments to pick from, source page = '" + sourcePage + "'", e);
        }
        return attachments;
    }

    /**
     * Examples: "12345" loads the page with id 12345, "Team notes" loads that title in the form's
     * space, and blank uses the current content if it is an AbstractPage. It returns null when the
     * form page or its space is missing, or when nothing matches.
     */
    private AbstractPage findSourcePage() {
        PageManager pageManager = userServiceContext.getPageManager();
        if (StringUtils.isBlank(sourcePage)) {
            ContentEntityObject current = confiFormsPage == null ? null : confiFormsPage.getCurrentEntityObject();
            return current instanceof AbstractPage ? (AbstractPage) current : null;
        }
        // The id check comes before the title lookup, so a page whose title is only digits is
        // looked up by id, never by title.
        if (GeneralUtils.isLongNumber(sourcePage.trim())) {
            return pageManager.getAbstractPage(Long.parseLong(sourcePage.trim()));
        }
        return confiFormsPage == null || confiFormsPage.getSpace() == null ? null : pageManager.getPage(confiFormsPage.getSpace().getKey(), sourcePage.trim());
    }

    @Override
    public boolean requiresInitialization() {
        return true;
    }

    public void setSourcePage(String sourcePage) {
        this.sourcePage = sourcePage;
    }

    public void setIncludeAttachmentsFromChildrenPages(boolean includeAttachmentsFromChildrenPages) {
        this.includeAttachmentsFromChildrenPages = includeAttachmentsFromChildrenPages;
    }

    public void setIncludeAllVersions(boolean includeAllVersions) {
        this.includeAllVersions = includeAllVersions;
    }
}
