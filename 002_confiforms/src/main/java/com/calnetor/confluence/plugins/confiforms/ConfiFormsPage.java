package com.calnetor.confluence.plugins.confiforms;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.spaces.Space;

/**
 * Where a form lives and where it is shown: the storage page holds the form definition (the
 * confiform macro) and its entries; the current page is the one being rendered, which may be
 * another page that refers to the form.
 */
public class ConfiFormsPage {
    private final ContentEntityObject originalCEO;
    private final ContentEntityObject currentEntityObject;
    private String formName;

    private ConfiFormsPage(ContentEntityObject originalCEO, ContentEntityObject currentEntityObject, String formName) {
        this.originalCEO = originalCEO;
        this.currentEntityObject = currentEntityObject;
        this.formName = formName;
    }

    /** The form of the page being rendered. */
    public static ConfiFormsPage create(PageContext pageContext, String formName) {
        ContentEntityObject entity = pageContext == null ? null : pageContext.getEntity();
        return new ConfiFormsPage(entity, entity, formName);
    }

    public static ConfiFormsPage create(AbstractPage page, String formName) {
        return new ConfiFormsPage(page, page, formName);
    }

    public static ConfiFormsPage create(AbstractPage storagePage, AbstractPage currentPage, String formName) {
        return new ConfiFormsPage(storagePage, currentPage, formName);
    }

    /** The id of the page that holds the form and its entries; 0 when there is none. */
    public long getStoragePageId() {
        return originalCEO == null ? 0 : originalCEO.getId();
    }

    public ContentEntityObject getOriginalCEO() {
        return originalCEO;
    }

    public ContentEntityObject getCurrentEntityObject() {
        return currentEntityObject;
    }

    /** The storage format of the page that holds the form. */
    public String getBody() {
        return originalCEO == null ? "" : originalCEO.getBodyAsString();
    }

    /** The space of the storage page; null for content outside a space. */
    public Space getSpace() {
        return originalCEO instanceof AbstractPage ? ((AbstractPage) originalCEO).getSpace() : null;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    @Override
    public String toString() {
        return "ConfiFormsPage{storagePage=" + getStoragePageId() + ", currentPage="
                + (currentEntityObject == null ? 0 : currentEntityObject.getId()) + ", formName=" + formName + "}";
    }
}
