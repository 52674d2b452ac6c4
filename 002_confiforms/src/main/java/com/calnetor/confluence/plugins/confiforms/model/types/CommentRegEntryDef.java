/*
 * Defines a form field type holding a list of comments, each stored as a multi-value row with
 * timestamp and user attributes, and renders them as an input editor, a read-only HTML list or
 * plain export text. asHtml chooses between the comment list and an empty editor. asReadOnlyHtml
 * lays out each comment with its date, author and body, plus a remove control that carries a hash
 * of the comment. remove recomputes that same hash for every stored row to drop the one that
 * matches. Submitted values are read through getParameterValue, and setter-driven flags change
 * which markup is produced.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueRow;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormFieldValuesFormatter;
import com.calnetor.confluence.plugins.confiforms.util.ContentUtils;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

public class CommentRegEntryDef extends MultiValueSupportRegEntryDef {

    /**
     * Attribute keys stored on each comment row and looked up among request parameters; the hash
     * used for removal is built from both of them.
     */
    public static final String METADATA_TIMESTAMP = "timestamp";
    public static final String METADATA_USER = "user";
    /**
     * Caption for the inline comment buttons, also substituted whenever a configured label is
     * blank.
     */
    public static final String DEFAULT_LABEL = "+";

	/**
	 * This is only the raw setting: isInlineCommentsEnabled also requires the field not to be
	 * read-only.
	 */
	private boolean inlineCommentsEnabled;
    private String inlineCommentsLabel = DEFAULT_LABEL;
    private boolean showComments;
    /**
     * Selects the editor mode attribute ("legacy" or "modern") and the editor height returned by
     * getHeight.
     */
    private boolean useLegacyEditor = false;
    /**
     * When set, remove controls are left out and authors are rendered with the simpler user
     * template.
     */
    private boolean emailRendering;

    protected CommentRegEntryDef(String name,
                                 String title,
                                 String description,
                                 String placeholder,
                                 boolean visibleInForm,
                                 String css,
                                 String validation,
                                 String validationMessage,
                                 boolean strictValidation,
                                 Restrictions restrict) {
        super(name,
              title,
              description,
              placeholder,
              visibleInForm,
              css,
              validation,
              validationMessage,
              strictValidation,
              restrict);
    }

    public String getType() {
        return "comment";
    }

    /**
     * Existing comments are shown only when showComments is on and the stored value is non-blank;
     * in every other case the result is an empty editor, because content stays "".
     */
    protected String asHtml(String value) {
        String content = "";
        if (showComments && StringUtils.isNotBlank(value)) {
            return asReadOnlyHtml(value, css, false);
        }
        return renderHtml(content);
    }

    /**
     * The textarea id is "i_" plus the field name, so a field "notes" gets "i_notes", matching the
     * "i_notes_btn" id of the inline submit button.
     */
    private String renderHtml(String contents) {
        return contents + "<textarea data-type=\"comment-editor\" data-editor-mode=\"" + (useLegacyEditor ? "legacy" : "modern") + "\" " + getCssAsStyle(css)
                + " id=\"i_" + name + "\" name=\"" + name + "\" rows=\"5\" style=\"width:98%\" class=\"aui textarea cf_wysiwyg "
                + getCSSClasses(css) + "\"></textarea>";
    }

	/**
	 * Flattens all comments into one string of "date author body " segments; if anything throws,
	 * such as a service lookup, the raw stored value is returned instead.
	 */
	public String getValueForExport(String value) {
        try {
        FormatSettingsManager formatSettingsManager = userServiceContext.getFormatSettingsManager();
            StorageManager storageManager = userServiceContext.getStorageManager();
            LocaleManager localeManager = userServiceContext.getLocaleManager();
        String dateTimeFormat = formatSettingsManager.getDateTimeFormat();
        Locale userLocale = new ConfiFormFieldValuesFormatter(formatSettingsManager, localeManager).getUserLocale();

            MultiValueRow[] vals = MultiValueHolder.fromStorage(value, false);
        StringBuilder sb = new StringBuilder();
            for (MultiValueRow element : vals) {
                String timeStamp = element.attributeValue(METADATA_TIMESTAMP);
                String user = element.attributeValue(METADATA_USER);
                // The body is sanitized and path-fixed the same way as in the HTML view, so export
                // and display show the same text.
                String content = GeneralUtils.xssOWASPSafe(StringUtils.trimToEmpty(element.getValue()));
                content = ContentUtils.fixPathsAndStyles(content, true);
                sb.append(formatDate(timeStamp,
                                     userLocale,
                                     dateTimeFormat,
                                     userServiceContext
                                             .getUserTimeZone())).append(" ").append(StringUtils.isBlank(user) || "null".equals(user)
                                                                                             ? "Anonymous"
                                                                                             : getFullName(
                                                                                                     storageManager,
                                                                                                     user)).append(" ")
                        .append(content).append(" ");
            }
            return sb.toString();
        } catch (Exception e) {
            return value;
        }
	}

    /**
     * Falls back to the raw user identifier when the lookup or the name retrieval throws, so
     * export never fails over an unknown user.
     */
    public String getFullName(StorageManager storageManager, String user) {
        try {
            return storageManager.lookupUserByUserNameOrUserKey(user, false).getFullName();
        } catch (Exception e) {
            return user;
        }
    }

    /**
     * Rebuilds the stored XML from the rows whose hash differs from the requested one; an empty
     * stored value yields the XML of an empty list.
     */
    public String remove(String existingValue, String commentHash) {
        MultiValueRow[] existingValues = StringUtils.isEmpty(existingValue)
        ? new MultiValueRow[]{}
                : MultiValueHolder.fromStorage(existingValue, shouldExtractValues());
        List<MultiValueRow> processed = new ArrayList<>();
        for (MultiValueRow valueRow : existingValues) {
            String timeStamp = valueRow.attributeValue(METADATA_TIMESTAMP);
            String user = valueRow.attributeValue(METADATA_USER);
            // The hash must be derived exactly as in asReadOnlyHtml, or the data-hash sent from
            // the page would never match a row here.
            String currentCommentHash = createCommentHash(valueRow.getValue(), timeStamp, user);
            if(StringUtils.isNotBlank(commentHash) && !commentHash.equals(currentCommentHash)){
                //preserve only those comments that do not match the provided hash.
                processed.add(valueRow);
            }
        }
        return MultiValueRow.asXML(processed);
    }

    /**
     * Sanitizes the body before hashing it with the timestamp and user. As a result, two comments
     * with the same author, time and text share a hash, and one remove request drops both of them.
     */
    private static String createCommentHash(String commentContents, String timeStamp, String user) {
        String content = GeneralUtils.xssOWASPSafe(StringUtils.trimToEmpty(commentContents));
        content = ContentUtils.fixPathsAndStyles(content, true);
        return MacroUtils.signature(timeStamp + user + content);
    }

	/**
	 * Returns "" for a null value. Otherwise it wraps the output in an outer div, lists the parsed
	 * comments, and optionally appends the inline editor.
	 */
	protected String asReadOnlyHtml(String value, String cssStyle, boolean withDescriptionAsTooltip) {
		if (value != null) {
            List<MultiValueRow> vals = Arrays.asList(MultiValueHolder.fromStorage(value, false));
			FormatSettingsManager formatSettingsManager = userServiceContext.getFormatSettingsManager();
            StorageManager storageManager = userServiceContext.getStorageManager();
            LocaleManager localeManager = userServiceContext.getLocaleManager();
			String dateTimeFormat = formatSettingsManager.getDateTimeFormat();
			Locale userLocale = new ConfiFormFieldValuesFormatter(formatSettingsManager, localeManager).getUserLocale();

			StringBuilder sb = new StringBuilder();
			sb.append("<div ").append(css != null ? css : "").append(">" );
			if (!vals.isEmpty()) {
				sb.append("<div class=\"comments_list\">");
                // Checked once before the loop because the answer is the same for every comment.
                boolean isAdmin = MacroUtils.isWithSuperRights(userServiceContext);
                for (MultiValueRow element : vals) {
                    String timeStamp = element.attributeValue(METADATA_TIMESTAMP);
                    String user = element.attributeValue(METADATA_USER);
                    String content = GeneralUtils.xssOWASPSafe(StringUtils.trimToEmpty(element.getValue()));
                    content = ContentUtils.fixPathsAndStyles(content, true);
                    String commentHash = createCommentHash(element.getValue(), timeStamp, user);
                    sb.append("<div class=\"cf_comment\" style=\"display:block;margin-bottom:10px;\">");
                    sb.append("<span class=\"cf_comment_ts\" style=\"display:block;font-size:smaller;font-weight:bolder;\">").append(formatDate(timeStamp,
                                                                                                              userLocale,
                                                                                                              dateTimeFormat,
                                                                                                              userServiceContext
                                                                                                                      .getUserTimeZone()))
                            .append(" ").append("</span>").append("<span class=\"cf_comment_user\" style=\"display:block;font-size:smaller;\">").append(
                            StringUtils.isBlank(user) || "null".equals(user)
                            ? "Anonymous"
                            : isEmailRendering() ? UserRegEntryDef.getROTemplateSimple(storageManager.lookupUserByUserNameOrUserKey(user, false), css) : UserRegEntryDef.getROTemplate(storageManager.lookupUserByUserNameOrUserKey(user, true), css)).append(" ").append("</span>");
                     // "\r\n" and "\n\r" are replaced before the single characters, so "a\r\nb"
                     // becomes "a<br/>b" and not two breaks.
                     sb.append(content.replaceAll("\\r\\n", "<br/>")
                            .replaceAll("\\n\\r", "<br/>")
                            .replaceAll("\\r", "<br/>").replaceAll("\\n", "<br/>"));
                    // The remove control appears only outside email rendering, only on a writable
                    // form, and only for admins or for the author of the comment.
                    if (!isEmailRendering() && (isAdmin || (!AuthenticatedUserThreadLocal.isAnonymousUser() && AuthenticatedUserThreadLocal.getUsername().equals(user))) && ! isReadOnly()) { // allow remove for admins or own comments, and only if the form is writable
                        sb.append("<span class=\"aui-icon aui-icon-small aui-iconfont-trash cf_remove_comment\" style=\"margin-left: 10px;cursor:pointer;\" original-title=\"remove comment\" data-name=\"")
                            .append(name).append("\" data-hash=\"").append(commentHash).append("\">Remove comment</span>");
                    }
                    sb.append("</div>");
				}
				sb.append("</div>");
			}else{
			    sb.append("<div class=\"comments_list\">");
			    sb.append("</div>");
				sb.append(value);
			}
			// isInlineCommentsEnabled already checks read-only status, so the second check repeats
			// the same condition.
			if(isInlineCommentsEnabled() && !isReadOnly()){
					sb.append("<div class=\"aui\" style=\"display:block;mso-hide:all;\">");
					// The pane starts hidden; the toggler button below reveals it by calling
					// toggleInlineCommentBox on the page.
					sb.append("<span style=\"display:none;margin-top:5px;\" class=\"inlineCommentPane\" data-editor-mode=\"" + (useLegacyEditor ? "legacy" : "modern") + "\">");
					sb.append("<span style=\"display:block;margin-top:5px;\">");
					// Reuses the standard textarea so the inline editor has the same id and name
					// as the full form editor.
					sb.append(renderHtml(""));
					sb.append("</span>");
                    sb.append("<button style=\"margin-top:5px\" class=\"aui-button aui-button-primary confiforms-quick-comment\" name=\"").append(name).append("\" type=\"button\" id=\"i_").append(name).append("_btn\">")
                            .append(StringUtils.isBlank(inlineCommentsLabel) ? DEFAULT_LABEL : inlineCommentsLabel).append("</button>");
					sb.append("</div>");
                    sb.append("<button style=\"margin-top:5px\" class=\"inlineCommentToggler aui-button\" type=\"button\" onclick=\"toggleInlineCommentBox(this, false)\">")
                            .append(StringUtils.isBlank(inlineCommentsLabel) ? DEFAULT_LABEL : inlineCommentsLabel)
						.append("</button>");
					sb.append("</span>");
			}
			sb.append("</div>");
			return sb.toString();
		}
		return "";
	}

	/**
	 * Treats the value as epoch milliseconds in text form. A non-numeric or null value, an invalid
	 * pattern, or a null format all produce "", so a bad timestamp only leaves the date blank.
	 */
	private String formatDate(String value, Locale locale, String dateFormat, TimeZone timezone) {
		try{
			SimpleDateFormat sdf = locale==null ? new SimpleDateFormat(dateFormat) : new SimpleDateFormat(dateFormat,locale);
			sdf.setLenient(false);
			// Without a user time zone, the formatter keeps the JVM default zone.
			if(timezone!=null)
				sdf.setTimeZone(timezone);
			return sdf.format(new Date(Long.parseLong(value)));
		}catch(Exception e){
			return "";
		}
	}

    /**
     * Returns null when the field was not submitted; otherwise the submitted values for the key
     * are cast to String[] and stored together with the collected metadata attributes.
     */
    public String getParameterValue(String key, Map parameters) {
   		if (parameters.containsKey(key)) {
   			return toStorage((String[]) parameters.get(key), getAttributesMap(key, parameters));
   		}
   		return null;
   	}

   	private Map<String,String> getAttributesMap(String key, Map parameters) {
		// Insertion order keeps the timestamp attribute ahead of the user attribute in the
		// resulting map.
		LinkedHashMap<String,String> attributes = new LinkedHashMap<>();
		findAttribute(key, METADATA_TIMESTAMP, parameters, attributes);
		findAttribute(key, METADATA_USER, parameters, attributes);
		return attributes;
	}

	public int getHeight() {
		// The legacy editor is given 140 and the modern editor 400.
		return useLegacyEditor ? 140 : 400;
    }

    public void setInlineCommentsEnabled(boolean inlineCommentsEnabled) {
        this.inlineCommentsEnabled = inlineCommentsEnabled;
    }

    public boolean isInlineCommentsEnabled() {
        // Read-only forms never offer inline commenting, whatever was configured.
        return inlineCommentsEnabled && ! isReadOnly();
    }

    public void setInlineCommentsLabel(String inlineCommentsLabel) {
        this.inlineCommentsLabel = inlineCommentsLabel;
    }

    /**
     * May return a blank label; rendering substitutes DEFAULT_LABEL in that case.
     */
    public String getInlineCommentsLabel() {
        return inlineCommentsLabel;
    }

    public void setShowComments(boolean showComments) {
        this.showComments = showComments;
    }

    /**
     * Any submitted text is accepted, so comments are never rejected by value checks here.
     */
    public boolean isLegalValue(String s) {
        return true;
    }

    public boolean requiresInitialization() {
        return true;
    }

    public void setUseLegacyEditor(boolean useLegacyEditor) {
        this.useLegacyEditor = useLegacyEditor;
    }

    public void setEmailRendering(boolean emailRendering) {
        this.emailRendering = emailRendering;
    }

    public boolean isEmailRendering() {
        return emailRendering;
    }
}
