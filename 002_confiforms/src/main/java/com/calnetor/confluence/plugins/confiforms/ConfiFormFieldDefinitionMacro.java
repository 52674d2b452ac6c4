/*
 * Validates form field names and renders a field-definition macro as an in-page preview of a
 * single form field. execute checks the name and label and defaults the type to text. It then
 * builds a RegEntryDef from the macro parameters through a UserServiceContext made from the
 * injected managers, and returns the field's HTML inside a form wrapper, followed by a
 * Velocity-rendered edit-fields initializer. Validation and parameter errors surface as
 * MacroExecutionException, which the outer handler shows through the shared error template. Other
 * failures while rendering produce an inline error box instead.
 */
package com.calnetor.confluence.plugins.confiforms;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.calnetor.confluence.plugins.confiforms.action.BaseAction;
import com.calnetor.confluence.plugins.confiforms.action.InlineEditAction;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.JiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.smarttemplates.service.UserMacroLibraryManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormFieldValuesFormatter;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confirest.utils.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Stores its collaborators in fields through setter injection; execute hands them all, unchanged,
 * to the UserServiceContext it creates on each call.
 */
public class ConfiFormFieldDefinitionMacro implements Macro {
	public static final String MACRO_NAME = "confiform-field-definition";

	private XhtmlContent xhtmlUtils;
	private PageManager pageManager;
	private StorageManager storageManager;
	private FormatSettingsManager formatSettingsManager;
	private JiraConnectionManager jiraConnectionManager;
	private LocaleManager localeManager;
	protected TimeZoneManager timeZoneManager;
  protected I18NBeanFactory i18NBeanFactory;
  protected AttachmentManager attachmentManager;
  protected UserMacroLibraryManager userMacroLibraryManager;

  public void setAttachmentManager(AttachmentManager attachmentManager) {
    this.attachmentManager = attachmentManager;
  }

  public void setFormatSettingsManager(FormatSettingsManager formatSettingsManager) {
	    this.formatSettingsManager = formatSettingsManager;
	  }

  public void setXhtmlContent(XhtmlContent xhtmlUtils) {
		this.xhtmlUtils = xhtmlUtils;
	}

	public void setPageManager(PageManager pageManager) {
		this.pageManager = pageManager;
	}

	public void setStorageManager(StorageManager storageManager) {
		this.storageManager = storageManager;
	}

	public void setJiraConnectionManager(JiraConnectionManager jiraConnectionManager) {
		this.jiraConnectionManager = jiraConnectionManager;
	}

	public void setLocaleManager(LocaleManager localeManager) {
		this.localeManager = localeManager;
	}

	public void setTimeZoneManager(TimeZoneManager timeZoneManager) {
		this.timeZoneManager = timeZoneManager;
	}

  public void setUserMacroLibraryManager(UserMacroLibraryManager userMacroLibraryManager) {
    this.userMacroLibraryManager = userMacroLibraryManager;
  }

	@Override
	@RequiresFormat(Format.Storage)
	public String execute(Map<String, String> params, String body, ConversionContext conversionContext) throws MacroExecutionException {

	  try {
	    String fieldName = params.get("fieldName");
	    String fieldLabel = params.get("fieldLabel");
	    // Strict mode additionally rejects non-Latin letters; the system-reserved check runs in
	    // its non-strict form and there is no length limit here.
	    validateName(fieldName, true);

	    // A label made only of whitespace counts as missing, just like an absent one.
	    if (fieldLabel == null || fieldLabel.trim().length() == 0)
	      throw new MacroExecutionException(ConfluenceActionSupport.getTextStatic("com.calnetor.confluence.plugins.confiforms.field.titleRequired"));

	    // Writes the default straight into the caller's parameter map, so
	    // RegEntryDef.fromParameters and anything that reads params later see type "text".
	    if (!params.containsKey("type")){
	      params.put("type", "text");
	    }

	    PageContext pageContext = conversionContext.getPageContext();
	    @SuppressWarnings("rawtypes")
	    Map pageParams = pageContext.getParams();
	    // This is null when the page context carries no entry, and every later use checks for
	    // that.
	    RegEntry entry = (RegEntry) pageParams.get("entry");

	    RegEntryDef regEntryDef;
	    try {
	      UserServiceContext usc = new UserServiceContext(ConfiFormsPage.create(pageContext, ""), pageManager, storageManager, xhtmlUtils, formatSettingsManager, jiraConnectionManager, localeManager, timeZoneManager, i18NBeanFactory, attachmentManager, userMacroLibraryManager);
	      regEntryDef = RegEntryDef.fromParameters(params, usc, false);
	    }
	    catch(IllegalArgumentException e) {
	      // Keeps a null message as null and otherwise escapes the text, because the message is
	      // later shown in page HTML.
	      throw new MacroExecutionException(e.getMessage() == null ? null : GeneralUtils.xssSafe(e.getMessage()));
      }

	    try {

	      // Section fields are wrapped in an h3 heading; the value comes from the entry's field
	      // stored under the definition's name, or null when there is no entry, and a description
	      // div is appended only when one is set.
	      String fieldPreview = (regEntryDef.isSection() ? "<h3>" : "") + regEntryDef.toHtml(entry == null ? null : (String)entry.getFields().get(regEntryDef.getName())) + (regEntryDef.isSection() ? "</h3>" : "") +
	      (regEntryDef.isDescriptionSet() ? "<div class=\"description\">" + regEntryDef.getDescription() + "</div>\n" : "");

        Map<String, Object> velocityContext = GeneralUtils.createDefaultVelocityContext();
        // Substitutes an entry with an empty id when none exists, so both the template and the
        // wrapper's CSS class always have an entry to read.
        RegEntry dummyRegEntry = entry == null ? RegEntry.createRegEntryWithId("") : entry;
        velocityContext.put("entry", dummyRegEntry);
        velocityContext.put("fsm", new ConfiFormFieldValuesFormatter(formatSettingsManager, localeManager));
        // Wraps the single definition in a mutable list because the initializer template expects a
        // collection of field definitions.
        velocityContext.put("fieldDefs", new ArrayList<RegEntryDef>(Collections.singletonList(regEntryDef)));

        String renderedTemplate = PerformanceTrackingVelocityRenderer.getRenderedTemplate(InlineEditAction.EDIT_FIELDS_INITIALIZER_TEMPLATE, velocityContext);

        // The random form id keeps several previews on one page apart, and the entry class ties
        // the previewed field to the entry id the initializer template sees.
        return "<form class=\"aui aui-confiforms\" id=\"" + GeneralUtils.generateRandom() + "\"><div class=\"i_confiform_entry_" + dummyRegEntry.getTempIdOrId() + "\">" + fieldPreview +"</div></form>" +  renderedTemplate;
	    } catch (Exception e) {
	      ConfiLogger.log("Field configuration error. ", e);
	      return "<div class=\"aui-message aui-message-error\">\n" +
	        "        <p class=\"title\">\n" +
	        "            <strong>Field preview is not available</strong>\n" +
	        "        </p>\n" +
	        "        <p>There is some error in the configuration... " + GeneralUtils.xssSafe(String.valueOf(e.getMessage())) + "</p>\n" +
	        "    </div>";
	    }
	  } catch (MacroExecutionException e) {
      ConfiLogger.log("ConfiForms error, " + e.getMessage(), e);
	    // The same message is also stored in the session as an action error, so it can be shown
	    // outside the rendered macro.
	    BaseAction.storeActionErrorsInSession(Arrays.asList(e.getMessage()), "");
	    Map<String, Object> velocityContext = GeneralUtils.createDefaultVelocityContext();
	    velocityContext.put("errorInPreviewHtml", e.getMessage());
	    // The message is placed into the template unchanged; the validation messages built in this
	    // class already escape the field name.
	    return PerformanceTrackingVelocityRenderer.getRenderedTemplate(AbstractConfiFormMacro.ERROR_TEMPLATE, velocityContext);
	  }
	}

  /** Validate that field name is valid **/
  public static void validateName(String fieldName, boolean strict) throws MacroExecutionException {
    // Uses the system-reserved check but not strictCheck, so the reserved lookup is lenient and
    // the 60-character limit is skipped.
    validateName(fieldName, strict, true, false);
  }

  /**
   * strict bans non-Latin letters, checkSystemReserved turns on the reserved-name lookup, and
   * strictCheck is passed to that lookup and also turns on the length limit.
   */
  public static void validateName(String fieldName, boolean strict, boolean checkSystemReserved, boolean strictCheck) throws MacroExecutionException {

    // Rejects null, empty and whitespace-only names before any check that indexes into or inspects
    // the string.
    if( fieldName == null || fieldName.trim().length() == 0) {
      throw new MacroExecutionException(ConfluenceActionSupport.getTextStatic("com.calnetor.confluence.plugins.confiforms.field.nameRequired"));
    }

    // Runs before the character checks, so a reserved name gets the reserved message even when it
    // has other faults too.
    if( checkSystemReserved && RegEntry.isSystemReserved(fieldName, strictCheck)) {
      throw new MacroExecutionException("Field definition: '" + GeneralUtils.xssSafe(fieldName) + "'. " + ConfluenceActionSupport.getTextStatic("com.calnetor.confluence.plugins.confiforms.field.nameReserved", new Object[]{GeneralUtils.xssSafe(fieldName)}) + ". System reserved internal field names are: " + String.join(", ", RegEntry.getSystemFields()));
    }

    // StringUtils.isAlphanumeric accepts any Unicode letter or digit, so "first name" and "a_b"
    // fail here while a Cyrillic name passes.
    if( !StringUtils.isAlphanumeric(fieldName) ) {
      throw new MacroExecutionException("Field definition: '" + GeneralUtils.xssSafe(fieldName) + "'. " + ConfluenceActionSupport.getTextStatic("com.calnetor.confluence.plugins.confiforms.field.mustBeAlphanumeric"));
    }

    if (strict) {
      // Catches the non-Latin letters the previous check let through; the message says such names
      // still work, but the check rejects them.
      if (!GeneralUtils.containsOnlyLatinLetters((fieldName))) {
        throw new MacroExecutionException("Field definition: '" + GeneralUtils.xssSafe(fieldName) + "'. " +
          ConfluenceActionSupport.getTextStatic("com.calnetor.confluence.plugins.confiforms.field.mustBeAlphanumeric") +
          " (Your form will work, but we strongly advise not to use non-latin letters in field names for new forms)");
      }
    }

    // The blank check guarantees at least one character, so charAt(0) is in range; "1name" is
    // rejected.
    if( Character.isDigit(fieldName.charAt(0)) ) {
      throw new MacroExecutionException("Field definition: '" + GeneralUtils.xssSafe(fieldName) + "'. " + ConfluenceActionSupport.getTextStatic("com.calnetor.confluence.plugins.confiforms.field.mustNotStartWithNumber"));
    }

    // Compares in lower case, so "XmlData" and "XMLfield" are both rejected.
    if( fieldName.toLowerCase().startsWith("xml") ) {
      throw new MacroExecutionException("Field definition: '" + GeneralUtils.xssSafe(fieldName) + "'. " + ConfluenceActionSupport.getTextStatic("com.calnetor.confluence.plugins.confiforms.field.mustNotStartWithXML"));
    }

    // Submit, cancel, class, pageid and elements are each refused case-insensitively with the same
    // message; for example "PageId" fails here.
    if( "submit".equalsIgnoreCase(fieldName) ) {
      throw new MacroExecutionException("Field definition: '" + GeneralUtils.xssSafe(fieldName) + "'. " + ConfluenceActionSupport.getTextStatic("com.calnetor.confluence.plugins.confiforms.field.notAllowedReservedName"));
    }

    if( "cancel".equalsIgnoreCase(fieldName) ) {
      throw new MacroExecutionException("Field definition: '" + GeneralUtils.xssSafe(fieldName) + "'. " + ConfluenceActionSupport.getTextStatic("com.calnetor.confluence.plugins.confiforms.field.notAllowedReservedName"));
    }

    if( "class".equalsIgnoreCase(fieldName) ) {
      throw new MacroExecutionException("Field definition: '" + GeneralUtils.xssSafe(fieldName) + "'. " + ConfluenceActionSupport.getTextStatic("com.calnetor.confluence.plugins.confiforms.field.notAllowedReservedName"));
    }

    if( "pageid".equalsIgnoreCase(fieldName) ) {
      throw new MacroExecutionException("Field definition: '" + GeneralUtils.xssSafe(fieldName) + "'. " + ConfluenceActionSupport.getTextStatic("com.calnetor.confluence.plugins.confiforms.field.notAllowedReservedName"));
    }

    if( "elements".equalsIgnoreCase(fieldName) ) {
      throw new MacroExecutionException("Field definition: '" + GeneralUtils.xssSafe(fieldName) + "'. " + ConfluenceActionSupport.getTextStatic("com.calnetor.confluence.plugins.confiforms.field.notAllowedReservedName"));
    }

    // Applies only when strictCheck is set: a name of 60 characters passes and one of 61
    // characters is rejected.
    if( strictCheck ) {
      if (fieldName.length() > 60)
        throw new MacroExecutionException("Field definition: '" + GeneralUtils.xssSafe(fieldName) + "'.  Max length for field name should not exceed 60 symbols");
    }

  }


  /**
   * The macro takes no body; everything comes from its parameters.
   */
  public Macro.BodyType getBodyType() {
		return Macro.BodyType.NONE;
	}

	/**
	 * Block output lets the form wrapper and error boxes stand as separate page blocks rather than
	 * inline text.
	 */
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.BLOCK;
	}
}
