/*
 * Renders a vote toggle for a multi-user field whose stored value lists the voters. asReadOnlyHtml
 * parses the value with the parent's getOriginalFieldValue and checks the voter ids against the
 * signed-in user's name. That check picks the vote or cancel action and caption, and the voter
 * count is appended unless hidden. The form view reuses the same markup. Captions and the count
 * flag come from setters, with built-in captions used when blank.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;

/**
 * Voting: the value is the list of users who voted. Shown as a vote button, or a cancel button
 * for a user who already voted, followed by the number of votes unless that is hidden.
 */
public class VotingMultiUserSelectRegEntryDef extends MultiUserSelectRegEntryDef {

    private String voteCaptionText;
    private String cancelCaptionText;
    private boolean hideVotesCount;

    public VotingMultiUserSelectRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                                            String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    protected String asHtml(String value) {
        // There is no separate input, because voting happens through the button; the form shows
        // the read-only markup.
        return asReadOnlyHtml(value, css, false);
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        // The cast relies on the parent returning a MultiValueHolder for this value; its ids are
        // matched against user names below.
        Collection<String> voters = ((MultiValueHolder) getOriginalFieldValue(value)).getIds();
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // An anonymous viewer counts as not having voted and gets no button, only the count badge.
        boolean voted = user != null && voters.contains(user.getName());
        // Blank custom captions fall back to the defaults; for example, a voter with no cancel
        // caption configured sees "Cancel vote".
        String caption = voted ? (StringUtils.isBlank(cancelCaptionText) ? "Cancel vote" : cancelCaptionText)
                : (StringUtils.isBlank(voteCaptionText) ? "Vote" : voteCaptionText);
        // data-action tells the client script whether a click adds or removes the vote. The badge
        // shows how many ids are in the value, so three voters give 3.
        return "<span " + getCssAsStyleAndClasses(css) + getTooltip(withDescriptionAsTooltip) + " id=\"i_sel_" + name + "\">"
                + (user == null ? "" : "<button type=\"button\" class=\"aui-button cf_voting\" data-field=\"" + GeneralUtils.escapeXml(name)
                + "\" data-action=\"" + (voted ? "cancel" : "vote") + "\">" + GeneralUtils.escapeXml(caption) + "</button>")
                + (hideVotesCount ? "" : " <span class=\"aui-badge cf_votes_count\">" + voters.size() + "</span>") + "</span>";
    }

    public void setVoteCaptionText(String voteCaptionText) {
        this.voteCaptionText = voteCaptionText;
    }

    public void setCancelCaptionText(String cancelCaptionText) {
        this.cancelCaptionText = cancelCaptionText;
    }

    public void setHideVotesCount(boolean hideVotesCount) {
        this.hideVotesCount = hideVotesCount;
    }

    @Override
    public String getType() {
        return FIELD_DEF_TYPE_VOTING;
    }
}
