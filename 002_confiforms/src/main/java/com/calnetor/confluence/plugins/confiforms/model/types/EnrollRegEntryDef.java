/*
 * Renders an enrolment field the same way in the form and in the view. The stored value is turned
 * into a MultiValueHolder by the inherited getOriginalFieldValue. Its ids are checked against the
 * name of the user on the current thread, and that check picks both the button's action and its
 * caption. The enrolled users come from the multi-user parent's read-only markup, and the button
 * is added only when someone is logged in.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;

/**
 * Enrolment: the value is the list of users who enrolled. Shown as the enrolled users followed by
 * an enrol button, or a cancel button for a user who is already enrolled.
 */
public class EnrollRegEntryDef extends MultiUserSelectRegEntryDef {

    /**
     * Caption for the enrol button only; a blank or null caption falls back to "Enroll", and an
     * enrolled user always sees "Cancel".
     */
    private String buttonCaptionText;

    public EnrollRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                             String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {
        // The editable form gets exactly the view markup, so this field has no input of its own.
        return asReadOnlyHtml(value, css, false);
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        // The cast relies on the inherited getOriginalFieldValue returning a MultiValueHolder for
        // every value, blank included, with non-null ids for the contains and isEmpty calls below.
        Collection<String> enrolled = ((MultiValueHolder) getOriginalFieldValue(value)).getIds();
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // Anonymous visitors count as not enrolled; the match is on user name, so the stored ids
        // must be user names.
        boolean isEnrolled = user != null && enrolled.contains(user.getName());
        String caption = isEnrolled ? "Cancel" : (StringUtils.isBlank(buttonCaptionText) ? "Enroll" : buttonCaptionText);
        // With no one enrolled, the parent markup is skipped, so the output is just the button, or
        // nothing for an anonymous visitor; data-action tells client code which action the button
        // runs.
        return (enrolled.isEmpty() ? "" : super.asReadOnlyHtml(value, css, withDescriptionAsTooltip) + " ")
                + (user == null ? "" : "<button type=\"button\" class=\"aui-button cf_enroll\" data-field=\"" + GeneralUtils.escapeXml(name)
                + "\" data-action=\"" + (isEnrolled ? "cancel" : "enroll") + "\">" + GeneralUtils.escapeXml(caption) + "</button>");
    }

    public void setButtonCaptionText(String buttonCaptionText) {
        this.buttonCaptionText = buttonCaptionText;
    }

    @Override
    public String getType() {
        return FIELD_DEF_TYPE_ENROLL;
    }
}
