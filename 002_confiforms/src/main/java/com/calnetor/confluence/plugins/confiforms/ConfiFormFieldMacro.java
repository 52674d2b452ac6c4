/*
 * Renders one field of a stored form record as HTML inside a page, either as read-only text or as
 * an editable input. The streaming method reads the current entry, its field definitions and the
 * form page from the page-context parameters. It resolves the field's definition, applies view and
 * edit restrictions, and decides on edit mode, inline editing and empty-value handling. It then
 * wraps the label and value markup in a span or div. The private helpers build the inline-edit
 * wrapper and its JavaScript handlers, and they format values for overrideFormat. A
 * MacroExecutionException is either rethrown or rendered as an error block, depending on the
 * throwIfAlone page-context flag.
 */
package com.calnetor.confluence.plugins.confiforms;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.content.render.xhtml.Streamables;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.macro.StreamableMacro;
import com.atlassian.confluence.macro.StreamableMacroAdapter;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.calnetor.confluence.plugins.confiforms.action.ApplyFieldRulesAction;
import com.calnetor.confluence.plugins.confiforms.model.ConfiFormField;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryViewer;
import com.calnetor.confluence.plugins.confiforms.model.types.ActionButtonDef;
import com.calnetor.confluence.plugins.confiforms.model.types.ActionButtonRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.ActionMultiButtonRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.AutoRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.CommentRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.DateRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.Select2RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.SmartMultiRowEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.TextRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.WysiwygRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.FieldProperty;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

@SuppressWarnings("WeakerAccess")
public class ConfiFormFieldMacro extends AbstractConfiFormMacro implements StreamableMacro {

    public static final String MACRO_NAME = "confiform-field";
    /**
     * Appended to the localized message when a field without an entry must fail, so the thrown
     * message carries a fixed marker after the text.
     */
    public static final String STANDALONE_FIELD_ERROR = "_STANDALONE_FIELD_ERROR_";

    /**
     * Delegates to the streaming variant, so the plain-string and streaming paths produce the same
     * markup.
     */
    @Override
    @RequiresFormat(Format.Storage)
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext)
        throws MacroExecutionException {
        return StreamableMacroAdapter.executeFromStream(this, parameters, body, conversionContext);
    }

    @Override
    @RequiresFormat(Format.Storage)
    public Streamable executeToStream(Map<String, String> params, Streamable body, ConversionContext conversionContext) throws MacroExecutionException {

        // In preview output no record data is resolved; the editor gets a placeholder built from
        // the macro name and raw parameters.
        String viewMode = conversionContext.getPageContext().getOutputType();
        if ("preview".equals(viewMode)) {
            return Streamables.from(MacroUtils.createPlaceholder(MACRO_NAME, params));
        }

        // The page-context parameters are the only source of the entry, definitions, form page and
        // mode flags. A missing definition list becomes an empty list so the lookups below work
        // without null checks.
        Map<Object, Object> pcParams = conversionContext.getPageContext().getParams();
        RegEntry entry = (RegEntry) pcParams.get("entry");
        List<RegEntryDef> defs = (List<RegEntryDef>) pcParams.get("entryDefs");
        if (defs == null)
            defs = new ArrayList<RegEntryDef>();

        ConfiFormsPage confiFormsPage = (ConfiFormsPage) pcParams.get("formsPage");

        /*Create page if null... */
        if (confiFormsPage == null) {
            // When no form page was supplied, one is created with an empty form name so that a
            // user service context can still be built.
            confiFormsPage = ConfiFormsPage.create(conversionContext.getPageContext(), "");
        }
        final UserServiceContext userServiceContext = createUserServiceContext(confiFormsPage);

        try {
            String fieldName = params.get("fieldName");
            final String holdingFieldName = params.get("holdingFieldName");

            // This exception is caught by the outer catch at the end of the method, which renders
            // it as an error unless throwIfAlone is set.
            if (fieldName == null || fieldName.trim().isEmpty()) {
                throw new MacroExecutionException(ConfluenceActionSupport.getTextStatic("com.calnetor.confluence.plugins.confiforms.field.nameRequired"));
            }

            // The wildcard name is mapped to the "_fts_" field before any definition lookup.
            if ("*".equals(fieldName)) {
                fieldName = "_fts_";
            }

            final boolean withLabel = Boolean.parseBoolean(params.get("withLabel"));
            final boolean withTooltip = Boolean.parseBoolean(params.get("withTooltip"));
            final String css = params.get("css");


            // Without an entry there is no value to show. By default the macro outputs nothing; it
            // fails only when the page context asks for it.
            if (entry == null) {
                // assuming that this is macro standalone usage (entry is null)...
                Object throwObj = pcParams.get("throwIfAlone");
                // The flag is compared by its string form, so both Boolean.TRUE and the string
                // "true" enable throwing.
                boolean throwIfAlone = throwObj != null && Boolean.parseBoolean(throwObj.toString());
                if (throwIfAlone) {
                    // Thrown inside the outer try, so the outer catch reads the same flag again
                    // and rethrows this exception instead of rendering it.
                    throw new MacroExecutionException(ConfluenceActionSupport.getTextStatic("com.calnetor.confluence.plugins.confiforms.field.standalone") + STANDALONE_FIELD_ERROR);
                }
                return Streamables.empty();
            }

            // From here on the entry with context is used, including by the restriction lambdas
            // that capture it below.
            entry = ValueFinder.createCopyWithContext(entry, userServiceContext); //Create copy with context

            try {

                // Resolution order: form definitions first, then system definitions, then
                // definitions loaded from context, and finally a plain text definition.
                RegEntryDef regEntryDef = RegEntry.findRegEntryDef(fieldName, defs);
                if (regEntryDef == null) {
                    regEntryDef = RegEntryDef.fromSystemDefinition(fieldName, userServiceContext);
                }

                if (regEntryDef == null) {
                    // This loads the context definitions into the same defs list, which is why the
                    // lookup is repeated against it.
                    ValueFinder.ensureContextDefsAreLoaded(defs, userServiceContext);
                    regEntryDef = RegEntry.findRegEntryDef(fieldName, defs);
                    if (regEntryDef == null) {

                        //It might be computed field...
                        regEntryDef = TextRegEntryDef.create(fieldName).setUserServiceContext(userServiceContext);
                    }
                }

                // Restrictions are applied to a copy of the list, so defs itself is left
                // unchanged. If the field is removed from the copy, the current user may not see
                // it and nothing is rendered. The lambda resolves context variables inside
                // restriction strings against the entry and the current user.
                if (regEntryDef.hasRestrictions() || regEntryDef.hasEditRestrictions()) {
                    List<RegEntryDef> fieldDefs = new ArrayList<>(defs);
                    final RegEntry finalEntry = entry;
                    MacroUtils.applyRestrictionsOnFields(fieldDefs,
                            permissionManager,
                            userAccessor,
                            AuthenticatedUserThreadLocal.getUsername(),
                            restrictionsStr -> ValueFinder.applyContextDataVars(restrictionsStr, finalEntry, AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext));

                    RegEntryDef def = RegEntry.findRegEntryDef(fieldName, fieldDefs);
                    if (def == null) {
                        return Streamables.empty();
                    }
                }

                // The parsed field property tells a plain field name from a complex expression;
                // complex names skip several checks below.
                FieldProperty fieldProperty = FieldProperty.create(fieldName);

                // for files - if attachment viewer component is not visible -> do not show anything
                if (regEntryDef.isFile() && !isVisible(pcParams) && !fieldProperty.isComplex()) {
                    return Streamables.empty();
                }

                // In email output, comment fields are rendered without inline comments and in
                // their email form.
                if ("email".equals(conversionContext.getOutputDeviceType()) && regEntryDef instanceof CommentRegEntryDef) {
                    ((CommentRegEntryDef)regEntryDef).setInlineCommentsEnabled(false);
                    ((CommentRegEntryDef)regEntryDef).setEmailRendering(true);
                }

                boolean editMode = false;

                Object editModeObj = pcParams.get("editMode");
                // Only a real Boolean true counts here; the string "true" leaves edit mode off.
                if (editModeObj instanceof Boolean && (Boolean) editModeObj) {
                    editMode = true;
                }

                boolean isFilterMacro = false;

                Object isFilterMacroObj = pcParams.get("forFilterMacro");
                if (isFilterMacroObj instanceof Boolean && (Boolean) isFilterMacroObj) {
                    isFilterMacro = true;
                }

              boolean showRequiredFlagOnEdit = false;

              Object showRequiredOnEditMode = pcParams.get("showRequired");

              // The required marker is only considered when an editMode parameter is present at
              // all, whatever its value.
              if (editModeObj != null && showRequiredOnEditMode instanceof Boolean && (Boolean) showRequiredOnEditMode) {
                  showRequiredFlagOnEdit = true;
                }

                // Inside a filter macro the field keeps edit mode even when it is read-only or
                // system reserved.
                if (!isFilterMacro) {
                    //Special hack for fields marked as read only but who have edit restrictions....
                    if (editMode && regEntryDef.hasEditRestrictions() && regEntryDef.isReadOnly()) {
                        editMode = false;
                    }

                    //Special hack to prevent users from editing id, creator and creation date
                    if (editMode && RegEntry.isSystemReserved(regEntryDef.getName(), true) && ("id".equals(regEntryDef.getName()) || "createdBy".equals(regEntryDef.getName()) || "created".equals(regEntryDef.getName()))) {
                        editMode = false;
                    }
                }

                String filterStr = "";
                String tmpFilter = params.get("filter");
                // The filter is applied to a copy of the definition. If it throws, the original
                // definition is kept and the field stays unfiltered.
                if (editMode && StringUtils.isNotBlank(tmpFilter)) {
                    //Use cloned regEntry because action mutates it
                    try {
                        regEntryDef = ApplyFieldRulesAction.applyFilter(regEntryDef.copy(), userServiceContext, tmpFilter, regEntryDef.getName(), conversionContext, pageManager, entry, defs);
                    } catch (Exception e) {
                        // a failing filter leaves the field unfiltered
                    }
                }

                // The filter is encoded whenever it is set, even in view mode, because the inline
                // editor handlers pass it on.
                if (StringUtils.isNotBlank(tmpFilter))
                    filterStr = MacroUtils.base64Encode(tmpFilter);

                // The asterisk stays only when all four hold. For example, withLabel, required and
                // editMode all true but showRequired false gives setRequired(false).
                if (!withLabel || !regEntryDef.isRequired() || !editMode || !showRequiredFlagOnEdit)
                    regEntryDef.setRequired(false); //label marked as required... do not show extra '*'

                boolean showLabelOnOwnLine = Boolean.parseBoolean(params.get("showLabelOnOwnLine"));
                // The default label is the title followed by ": ". A non-blank overrideLabel
                // replaces it with a trailing space, and only when labels are enabled.
                String r = withLabel ? regEntryDef.createLabelHtml(regEntryDef.getTitle() + ": ", true) : "";
                String overrideLabel = params.get("overrideLabel");
                if (StringUtils.isNotBlank(overrideLabel) && withLabel) {
                    r = regEntryDef.createLabelHtml(overrideLabel, true) + " ";
                }


                if (regEntryDef.isSystem()) {
                    ValueFinder.ensureSystemDefsAreLoaded(defs, userServiceContext);
                }


                // Edit mode looks up the value by the definition's own name, which a filter may
                // have set. View mode uses the full requested name, including any property suffix.
                String fieldValue = editMode ?
                    ValueFinder.lookupFieldValue(entry, regEntryDef.getName(), regEntryDef, defs, userServiceContext, ValueFinder.isFieldWithCollectionOperation(fieldName), true) :
                    ValueFinder.lookupFieldValue(entry, fieldName            , regEntryDef, defs, userServiceContext, ValueFinder.isFieldWithCollectionOperation(fieldName), true);

                // A complex field property is treated as a full-text-search value, which inline
                // editing below does not support.
                boolean fullTextSearch = fieldProperty.isComplex();

                // Action buttons have no input form, so they produce nothing in edit mode.
                if (editMode && regEntryDef instanceof ActionButtonDef) {
                    return Streamables.empty();
                }

                // Inline editing can come from the macro parameter or from the page context. It
                // also needs a ConfiFormsPage under the "confiFormsPage" key, which is a different
                // key from "formsPage" read above.
                boolean inlineEdit = (Boolean.parseBoolean(params.get("inlineEdit")) ||
                        (pcParams.get("inlineEdit") != null && Boolean.parseBoolean(pcParams.get("inlineEdit").toString())));

                if (pcParams.get("confiFormsPage") == null ||
                        !(pcParams.get("confiFormsPage") instanceof ConfiFormsPage))
                    inlineEdit = false;
                if (inlineEdit && fullTextSearch) //not supported complex values !!
                    inlineEdit = false;
                // System-reserved names are never inline editable. Which names count depends on
                // the strict-validation setting.
                if (inlineEdit && RegEntry.isSystemReserved(fieldName, confiFormsSettingsManager.isStrictFormValidationEnforced())) {
                    inlineEdit = false; //special fields can not be edited
                }

                // disableInlineEdit overrides every source that enabled inline editing.
                if (Boolean.parseBoolean(params.get("disableInlineEdit"))) {
                    inlineEdit = false;
                }

                // Inline editing is withdrawn when the user fails the field's edit restrictions,
                // checked with context variables resolved as in the restriction step above.
                if (inlineEdit && regEntryDef.hasEditRestrictions()) {
                    final RegEntry finalEntry = entry;
                    final List<RegEntryDef> finalDefs = defs;
                    boolean isEditRestricted = MacroUtils.isEditRestricted(regEntryDef,
                            permissionManager,
                            userAccessor,
                            AuthenticatedUserThreadLocal.getUsername(),
                            s -> ValueFinder.applyContextDataVars(s, finalEntry, AuthenticatedUserThreadLocal.get(), finalDefs, false, true, userServiceContext), true);
                    if (isEditRestricted)
                        inlineEdit = false;
                }

                // Buttons that fail their edit restrictions are still shown but made read-only,
                // rather than being hidden.
                if (( regEntryDef instanceof ActionMultiButtonRegEntryDef
                        || regEntryDef instanceof ActionButtonRegEntryDef
                )
                        && regEntryDef.hasEditRestrictions()) {
                    final RegEntry finalEntry = entry;
                    final List<RegEntryDef> finalDefs = defs;
                    boolean isEditRestricted = MacroUtils.isEditRestricted(regEntryDef,
                        permissionManager,
                        userAccessor,
                        AuthenticatedUserThreadLocal.getUsername(),
                        s -> ValueFinder.applyContextDataVars(s, finalEntry, AuthenticatedUserThreadLocal.get(), finalDefs, false, true, userServiceContext), true);
                    if (isEditRestricted)
                        regEntryDef.setReadOnly(true);
                }

                if (StringUtils.isNotBlank(r) && showLabelOnOwnLine) {
                    r += "<br/>";
                }

                String wrappingDivTag = "span";

                // Block content gets a div instead of a span. Because && binds tighter than ||, a
                // Select2 field only counts in edit mode; for example, a Select2 field in view
                // mode keeps the span.
                if (regEntryDef instanceof WysiwygRegEntryDef ||
                    regEntryDef instanceof SmartMultiRowEntryDef
                    || fieldProperty.endsWithFunction("queryAndRender")
                    || regEntryDef instanceof Select2RegEntryDef && editMode
                ) {
                    wrappingDivTag = "div";
                }

                boolean hideIfEmpty = Boolean.parseBoolean(params.get("hideIfEmpty"));
                String messageToShowWhenEmpty = params.get("messageToShowWhenEmpty");
                // An empty value matters only if hideIfEmpty or a message is set. In view mode the
                // message wins over hiding; in edit mode the input is rendered anyway.
                if (regEntryDef.isEmptyValue(fieldValue) && (hideIfEmpty || StringUtils.isNotBlank(messageToShowWhenEmpty))) {
                    if (StringUtils.isNotBlank(messageToShowWhenEmpty) && !editMode) {
                        // The inline wrapper opened here is closed by the trailing "&nbsp;" and
                        // closing tag, so an empty field can still be double-clicked to edit.
                        String inlineFollowElement = inlineEdit ? getWrappingDiv(wrappingDivTag, conversionContext, (ConfiFormsPage) pcParams.get("confiFormsPage"), entry.getId(), fieldName, filterStr) : "";
                        //Wrapper keeps inline editing available for empty fields
                        return Streamables.from(
                            inlineFollowElement +
                            "<" + wrappingDivTag + " class=\"i_holdingrow_" + StringEscapeUtils.escapeHtml(fieldProperty.getRootName()) + "\" " + RegEntryDef.prepareCssAsStyle(css) + " ><span>" + GeneralUtils.xssOWASPSafe(messageToShowWhenEmpty) + "</span></" + wrappingDivTag + ">" +
                            (inlineEdit ? "&nbsp;</" + wrappingDivTag + ">" : "")
                        );
                    } else if (!editMode) {
                        return Streamables.empty();
                    }
                }

                // hideIfMatches builds a field description and asks the viewer whether this entry
                // may be shown. In edit mode the field is rendered regardless.
                String hideIfMatches = params.get("hideIfMatches");
                if (StringUtils.isNotBlank(hideIfMatches)) {
                    boolean reverse = Boolean.parseBoolean(params.get("reverse"));
                    ConfiFormField field = ConfiFormField.toField(regEntryDef, hideIfEmpty, hideIfMatches, reverse);
                    boolean notRestrictedView = new RegEntryViewer(regEntryDef, defs, field, userServiceContext).isNotRestrictedView(entry);
                    if (!notRestrictedView && !editMode) {
                        return Streamables.empty();
                    }
                }

                // showRaw returns the looked-up value alone, without wrapper, label or inline
                // editing.
                if (Boolean.parseBoolean(params.get("showRaw"))) {
                    return Streamables.from(fieldValue);
                }

                boolean dontShowDescription = Boolean.parseBoolean(params.get("dontShowDescription"));

                // Auto fields show the entry's record id instead of the looked-up value, except
                // for complex properties.
                if (regEntryDef instanceof AutoRegEntryDef && !fieldProperty.isComplex()) {
                    fieldValue = String.valueOf(entry.getRecordId());
                }

                if (StringUtils.isNotBlank(css)) {
                    regEntryDef.setCss(css);
                }

                // The nested name is set after the value lookup, so the lookup used the plain name
                // and only the rendered input carries the prefixed one.
                if (StringUtils.isNotBlank(holdingFieldName)) {
                    //Need to enable nested fields (for multirow)
                    regEntryDef.setName(holdingFieldName + "__" + regEntryDef.getName());
                }

                // Markup order is the outer wrapper, the label, the optional inline wrapper, then
                // the value, then the closing tags. In view mode, overrideFormat renders the
                // formatted value through a text definition. Otherwise the definition may be
                // transformed for the requested property first, and tooltips are used only for
                // non-complex names.
                String overrideFormat = params.get("overrideFormat");
                return Streamables.from(((
                        "<" + wrappingDivTag + " class=\"i_holdingrow_" + StringEscapeUtils.escapeHtml(fieldProperty.getRootName()) + "\" " + RegEntryDef.prepareCssAsStyle(css) + " >" + r +
                        (inlineEdit ? getWrappingDiv(wrappingDivTag, conversionContext, (ConfiFormsPage) pcParams.get("confiFormsPage"), entry.getId(), fieldName, filterStr) : "") +
                        (editMode ? regEntryDef.toHtml(fieldValue, dontShowDescription ? "" : getDescription(regEntryDef)) :
                        StringUtils.isNotBlank(overrideFormat) ? regEntryDef.toTextRegEntryDef(false).toReadOnlyHtml(tryToFormatToPattern(regEntryDef, fieldValue, overrideFormat, userServiceContext), css, withTooltip)
                            : ValueFinder.transformRegEntryDefIfRequired(userServiceContext, regEntryDef, fieldProperty).toReadOnlyHtml(fieldValue, css, !fieldProperty.isComplex() && withTooltip)) +

                        (inlineEdit ? "&nbsp;</" + wrappingDivTag + ">" : "") +
                        "</" + wrappingDivTag + ">"
                    ))
                );

            } catch (IllegalArgumentException e) {
                // Argument errors from the resolution steps become macro errors, so the outer
                // catch handles them too.
                throw new MacroExecutionException(e.getMessage());
            }

        } catch (MacroExecutionException e) {
            // The same throwIfAlone flag decides whether any macro error propagates or is turned
            // into an error block in the page.
            Object throwObj = pcParams.get("throwIfAlone");
            boolean throwIfAlone = throwObj != null && Boolean.parseBoolean(throwObj.toString());
            if (throwIfAlone) {
                throw e;
            }
            return renderError(GeneralUtils.createDefaultVelocityContext(), e, userServiceContext);
        }
    }

    /**
     * Builds the JavaScript call for double-click quick edit. Each string argument is escaped for
     * JavaScript here, and the whole call is HTML-escaped later in getWrappingDiv. A null filter
     * becomes an empty string.
     */
    private String getInlineEditor(long fromPageId, final Long toPageId, final String formName, final String entryId, final String fieldName, String fieldFilter) {
            return "showQuickEdit('"+fromPageId+"', '"+toPageId+"', '"+StringEscapeUtils.escapeJavaScript(formName)+"', '"+StringEscapeUtils.escapeJavaScript(entryId)+"', '"+StringEscapeUtils.escapeJavaScript(fieldName)+"', this, '" + StringEscapeUtils.escapeJavaScript(GeneralUtils.unnullify(fieldFilter)) +"')";
    }

    /**
     * Same call shape as getInlineEditor, but for the showQuickEditWithCheck handler bound to
     * single click.
     */
    private String getInlineEditorWithCheck(long fromPageId, final Long toPageId, final String formName, final String entryId, final String fieldName, String filterStr) {
        return "showQuickEditWithCheck('"+fromPageId+"', '"+toPageId+"', '"+StringEscapeUtils.escapeJavaScript(formName)+"', '"+StringEscapeUtils.escapeJavaScript(entryId)+"', '"+StringEscapeUtils.escapeJavaScript(fieldName)+"', this, '" + StringEscapeUtils.escapeJavaScript(GeneralUtils.unnullify(filterStr)) +"')";
    }

    /**
     * Opens the inline-edit wrapper; the caller must append the matching closing tag. fromPageId
     * is the page being rendered and toPageId is the page that stores the form, so they can
     * differ.
     */
    private String getWrappingDiv(String wrappingDivTag, ConversionContext conversionContext, ConfiFormsPage confiFormsPage, String entryId, final String fullFieldName, String filterStr) {
        String inlineEditor = getInlineEditor(conversionContext.getPageContext().getEntity().getId(), confiFormsPage.getStoragePageId(), confiFormsPage.getFormName(), entryId, fullFieldName, filterStr);
        String inlineEditorWithCheck = getInlineEditorWithCheck(conversionContext.getPageContext().getEntity().getId(), confiFormsPage.getStoragePageId(), confiFormsPage.getFormName(), entryId, fullFieldName, filterStr);
        return ("<" + wrappingDivTag + " class=\"cf_hb cfgrid\" style=\"display:inline-block\" data-field-id=\"" + StringEscapeUtils.escapeHtml(fullFieldName) + "\" ondblclick=\"" + StringEscapeUtils.escapeHtml(inlineEditor) + "\" onclick=\"" + StringEscapeUtils.escapeHtml(inlineEditorWithCheck) + "\">");
    }

    private String tryToFormatToPattern(RegEntryDef regEntryDef, String fieldValue, String overrideFormat, UserServiceContext userServiceContext) {
        if (StringUtils.isBlank(overrideFormat)) return fieldValue;
        if (!overrideFormat.startsWith("https://") && !overrideFormat.startsWith("http://")) {
            // Date fields use the user's time zone when set to do so, and the context's default
            // time zone otherwise.
            return regEntryDef instanceof DateRegEntryDef ?
                    ValueFinder.try2ConvertAndFormatToDate(fieldValue, overrideFormat, userServiceContext, false, ((DateRegEntryDef)regEntryDef).isInUserTimeZone() ? userServiceContext.getUserTimeZoneId() : userServiceContext.getTimeZoneId()) :
                    ValueFinder.try2ConvertAndFormatToNumber(fieldValue, overrideFormat, ValueFinder.getLocale(userServiceContext, false));
        } else {
            return "<a href=\"" + StringEscapeUtils.escapeHtml(overrideFormat) + "\">" + StringEscapeUtils.escapeHtml(fieldValue) + "</a>";
        }
    }

    /**
     * Returns an empty string when no description is set. Otherwise the description is wrapped in
     * a div whose id is built from the field name.
     */
    private String getDescription(RegEntryDef regEntryDef) {
        return regEntryDef.isDescriptionSet() ? ("<div class=\"description\" id=\"i_desc_" + regEntryDef.getName() + "\">" + regEntryDef.getDescription() + "</div>") : "";
    }

    /**
     * An absent visible flag means visible; any other value is read by its string form.
     */
    private boolean isVisible(Map<Object, Object> pcParams) {
        Object visibleObj = pcParams.get("visible");
        if (visibleObj == null) {
            return true;
        }
        return Boolean.parseBoolean(visibleObj.toString());
    }

    /**
     * Joins the definitions as "name[type]" separated by commas, for example two definitions give
     * "a[t1], b[t2]". An empty or null list yields the no-definitions message instead.
     */
    private String getFieldDefsAsString(List<RegEntryDef> defs) {
        StringBuilder b = new StringBuilder();
        if (defs != null && !defs.isEmpty()) {
            for (RegEntryDef def : defs) {
                if (b.length() > 0) {
                    b.append(", ");
                }
                b.append(def.getName()).append("[").append(def.getType()).append("]");
            }
        }
        return b.length() == 0 ? "No definitions were found. Form has no fields defined?" : "Available field definitions are: " + b.toString();
    }

    @Override
    public BodyType getBodyType() {
        // The macro takes no body; all its input comes from parameters and the page context.
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        // Declared inline because the output is a span or div placed within surrounding content.
        return OutputType.INLINE;
    }
}
