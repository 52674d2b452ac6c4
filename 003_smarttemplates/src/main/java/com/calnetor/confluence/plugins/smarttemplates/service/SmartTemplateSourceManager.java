/*
 * Loads page and template bodies for the current user, finds the configured excerpt macros inside
 * them, and returns either the whole body or the body of one chosen macro. loadBody applies the
 * view permission check and getMacroDefinitions parses the body. loadSupportedTypes supplies the
 * configurable list of macro types that both loadContents and findExcerptDefs match against. That
 * list is kept as XStream XML in app settings, and every change loads it, edits it in memory and
 * saves the whole list back. asVariables separately turns the rendering page's properties into
 * template variables.
 */
package com.calnetor.confluence.plugins.smarttemplates.service;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.pages.templates.variables.StringVariable;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.util.CompositeClassLoader;
import com.thoughtworks.xstream.mapper.MapperWrapper;
import com.calnetor.confluence.plugins.confiforms.service.ConfiFormsAppSettingsManager;
import com.calnetor.confluence.plugins.smarttemplates.model.ExcerptDef;
import com.calnetor.confluence.plugins.smarttemplates.model.ExcerptDefType;
import com.calnetor.confluence.plugins.smarttemplates.model.SmartTemplateSource;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.smarttemplates.utils.MacroUtils;
import com.calnetor.confluence.plugins.confirest.utils.PageProperty;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.htmlparser.util.ParserException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SmartTemplateSourceManager
{
    /**
     * Tells loadBody which store to read an id from. CONTENT only labels raw text cut from a macro
     * body and is never loaded by id.
     */
    public enum TemplateExcerptSource {
        PAGE, TEMPLATE, CONTENT;
        public boolean isPage() {
            return this == PAGE;
        }

        public boolean isTemplate() {
            return this == TEMPLATE;
        }
    }

    private PageManager pageManager;
    private PageTemplateManager pageTemplateManager;
    private XhtmlContent xhtmlUtils;
    private UserMacroLibraryManager userMacroLibraryManager;
    private PermissionManager permissionManager;

    private ConfiFormsAppSettingsManager appSettingsManager;

    private static final String EXCERPT_REF_TYPES_CONFIGS = "smart_templates_supported_types";
    /**
     * Configured once in the constructor and used both to read and to write the stored type list.
     */
    private final XStream xStream;

    public SmartTemplateSourceManager(@ComponentImport PluginSettingsFactory pluginSettingsFactory,
                                      @ComponentImport BandanaManager bandanaManager,
                                      @ComponentImport PermissionManager permissionManager,
                                      @Autowired UserMacroLibraryManager userMacroLibraryManager,
                                      @ComponentImport XhtmlContent xhtmlUtils,
                                      @ComponentImport PageTemplateManager pageTemplateManager,
                                      @ComponentImport PageManager pageManager)
    {
        appSettingsManager = new ConfiFormsAppSettingsManager(pluginSettingsFactory, bandanaManager);
        this.permissionManager = permissionManager;
        this.userMacroLibraryManager = userMacroLibraryManager;
        this.xhtmlUtils = xhtmlUtils;
        this.pageTemplateManager = pageTemplateManager;
        this.pageManager = pageManager;

        // The mapper wrapper skips members declared on Object, so only fields of the serialized
        // classes themselves are read or written.
        xStream = new XStream()
        {
            protected MapperWrapper wrapMapper(MapperWrapper next) {
                return new MapperWrapper(next) {
                    @Override
                    public boolean shouldSerializeMember(Class definedIn, String fieldName) {
                        return definedIn != Object.class && super.shouldSerializeMember(definedIn, fieldName);
                    }
                };
            }
        };

        // Each stored list entry uses this element name, so the alias has to stay in step with XML
        // already stored for it to map back to ExcerptDefType.
        xStream.alias("excerpt-type", ExcerptDefType.class);
        xStream.registerConverter(new MapEntryConverter());

        // Adds the plugin's class loader so XStream can resolve the plugin's own classes when
        // reading XML.
        if (xStream.getClassLoader() instanceof CompositeClassLoader) {
            ((CompositeClassLoader) xStream.getClassLoader()).add(this.getClass().getClassLoader());
        }
        
        // Register allowed types for secure deserialization
        XStream.setupDefaultSecurity(xStream);
        // After the default security setup, deserialization also accepts any class under
        // com.calnetor.confluence, which covers the stored type list.
        xStream.allowTypesByWildcard(new String[] { "com.calnetor.confluence.**" });
    }


    public Map<String, UserMacroConfig> getUserMacroLibraryMacros()
    {
        // A missing library manager yields a new empty map instead of null.
        return userMacroLibraryManager == null ? new HashMap<>() : userMacroLibraryManager.getUserMacros();
    }

    /**
     * Returns the whole loaded source in three cases: excerptDef is null or of page type, nothing
     * could be loaded, or no macro matches. Otherwise it returns the body of the first matching
     * macro, in document order, as a CONTENT source. For example, a def built from "panel#abc"
     * returns the storage body of the panel macro whose id is "abc".
     */
    public SmartTemplateSource loadContents(long pageOrTemplateId, ExcerptDef excerptDef, TemplateExcerptSource sourceType, ConversionContext conversionContext) throws XhtmlException, ParserException
    {
        // The load time is logged in the finally block, so it is reported even when parsing
        // throws.
        long started = System.currentTimeMillis();
        try {
            SmartTemplateSource sourceBody = loadBody(pageOrTemplateId, sourceType);

            if (sourceBody.hasContent() && excerptDef != null && ! excerptDef.isPageType()) {

                List<MacroDefinition> macroDefs = getMacroDefinitions(sourceBody.getBody(), conversionContext);
                List<ExcerptDefType> types = loadSupportedTypes();

                for (MacroDefinition macroDef : macroDefs) {
                    Optional<MacroId> macroIdentifier = macroDef.getMacroIdentifier();

                    // A macro without an identifier can never match by id.
                    boolean matchesById = macroIdentifier.isPresent() && macroIdentifier.get().getId().equals(excerptDef.getMacroId());

                    for (ExcerptDefType t: types) {
                        // There are two ways to match. The first matches by the "name" parameter
                        // whenever the type list holds a smart-templates type; it tests the type
                        // t, not the macro's own name. The second needs the macro name, ignoring
                        // case, and the id.
                        if (
                                (t.isSmartTemplatesMacro() && excerptDef.matchesName(macroDef.getParameter("name"))) || (t.getMacroName() != null && t.getMacroName().equalsIgnoreCase(macroDef.getName()) && matchesById)
                        )
                        {
                            StringWriter stringWriter = new StringWriter();
                            try {
                                // If writing the body fails, the result is NO_CONTENT rather than
                                // the whole source, and the scan stops.
                                macroDef.getStorageBodyStream().writeTo(stringWriter);
                                return SmartTemplateSource.create(stringWriter.toString());
                            } catch (Exception ignore) {
                                return SmartTemplateSource.NO_CONTENT;
                            } finally {
                                IOUtils.closeQuietly(stringWriter);
                            }
                        }
                    }
                }

            }

            return sourceBody;
        } finally {
            ConfiLogger.log("Contents (pageOrTemplateId = '" + pageOrTemplateId + "') was loaded in " + (System.currentTimeMillis() - started) + " ms");
        }
    }

    private List<MacroDefinition> getMacroDefinitions(String body, ConversionContext conversionContext) throws XhtmlException
    {
        return MacroUtils.findMacroDefinitions(body, xhtmlUtils, conversionContext, new String[]{}, getUserMacroLibraryMacros());
    }

    private SmartTemplateSource loadBody(long pageOrTemplateId, TemplateExcerptSource type) throws XhtmlException, ParserException
    {
        // A template in a space needs VIEW on that space. A template with no space is returned
        // without a permission check.
        if (type == TemplateExcerptSource.TEMPLATE) {
            PageTemplate pageTemplate = pageTemplateManager.getPageTemplate(pageOrTemplateId);
            if (pageTemplate != null && pageTemplate.getSpace() != null
                    && ! permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, pageTemplate.getSpace())) {
                return SmartTemplateSource.NO_CONTENT;
            }
            return pageTemplate == null ? SmartTemplateSource.NO_CONTENT : SmartTemplateSource.create(type, pageTemplate);
        } else if (type == TemplateExcerptSource.PAGE) {
            // A page needs VIEW for the current thread's user. A missing page or denied access
            // falls through to NO_CONTENT, as does any other source type.
            AbstractPage page = pageManager.getAbstractPage(pageOrTemplateId);

            if (page != null && permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page)) {
                return SmartTemplateSource.create(page);
            }
        }

        return SmartTemplateSource.NO_CONTENT;
    }

    /**
     * This method converts page properties into variables/parameters
     * Returns a list of string variables that contain all the variables supported by this context
     */
    public List asVariables(ConversionContext conversionContext) throws XhtmlException, ParserException
    {
        List<StringVariable> vars = new ArrayList<>();
        // Properties come from the body of the page context's entity. With no entity the list
        // stays empty.
        List<PageProperty> props = conversionContext.getPageContext().getEntity() == null ? new ArrayList<>() : MacroUtils.findPageProperties(conversionContext.getPageContext().getEntity().getBodyAsString(), xhtmlUtils, conversionContext, getUserMacroLibraryMacros());

        // Fixed variables are added before page properties. The sort below reorders everything by
        // name length, and because List.sort is stable, names of equal length keep this insertion
        // order.
        vars.add(new StringVariable("spacekey", conversionContext.getSpaceKey()));
        if (conversionContext.getEntity() != null) {
            vars.add(new StringVariable("pageid", String.valueOf(conversionContext.getEntity().getId())));
            vars.add(new StringVariable("pagetitle", conversionContext.getEntity().getTitle()));
        }
        for (PageProperty pageProperty : props) {
            vars.add(pageProperty.asStringVariable());
        }

        // Reorder parameter list to let longer properties override similarly-named shorter ones
        // so that in case two properties appear in the content: @foo.coffee.accomp@ and @foo.coffee@,
        // we would first replace @foo.coffee.accomp@ and then @foo.coffee@, and not the other way around
        vars.sort((o1, o2) -> o2.getName().length() - o1.getName().length());
        return vars;
    }

    /**
     * Yields one ExcerptDef for each pair of macro and type whose macro name equals the macro's
     * name, ignoring case, so a macro matched by two types appears twice. A macro without an
     * identifier gets an empty macro id.
     */
    public List<ExcerptDef> findExcerptDefs(long pageOrTemplateId, TemplateExcerptSource type, ConversionContext conversionContext) throws XhtmlException, ParserException
    {
        // A denied or missing source has a null body, which makes the result an empty list.
        String body = loadBody(pageOrTemplateId, type).getBody();

        List<ExcerptDef> defs = new ArrayList<>();

        if (StringUtils.isNotBlank(body)) {
            List<MacroDefinition> macroDefs = getMacroDefinitions(body, conversionContext);
            List<ExcerptDefType> types = loadSupportedTypes();


            for (MacroDefinition macroDef : macroDefs) {
                for (ExcerptDefType t: types) {
                    if (t.getMacroName() != null && t.getMacroName().equalsIgnoreCase(macroDef.getName())) {
                        defs.add(new ExcerptDef(t, getNameIdentifier(macroDef), macroDef.getMacroIdentifier().isPresent() ? macroDef.getMacroIdentifier().get().getId() : ""));
                    }
                }
            }
        }

        return defs;
    }

    /**
     * Smart macros use a non-blank "name" parameter. Otherwise the label is the first ten
     * characters of the body text plus "...": "Quarterly report" gives "Quarterly ..." and "Hi"
     * gives "Hi...". A blank body gives null, which ExcerptDef.getMacroName replaces with the
     * macro id.
     */
    private String getNameIdentifier(MacroDefinition macroDef) {
        String nameIdentifier;
        if ("calnetor-smart-template".equals(macroDef.getName()) || "calnetor-smart-excerpt".equals(macroDef.getName())) {
            nameIdentifier = MacroUtils.getParameter(macroDef, "name");
            if (StringUtils.isNotBlank(nameIdentifier)) {
                return nameIdentifier;
            }
        }

        String bodyText = macroDef.getBodyText();
        if (StringUtils.isNotBlank(bodyText)) {
            nameIdentifier = bodyText.substring(0, Math.min(10, bodyText.length())) + "...";
        } else {
            nameIdentifier = null;
        }

        return nameIdentifier;
    }

    /**
     * These setters replace the collaborators given to the constructor.
     */
    public void setPageManager(PageManager pageManager)
    {
        this.pageManager = pageManager;
    }

    public void setPageTemplateManager(PageTemplateManager pageTemplateManager)
    {
        this.pageTemplateManager = pageTemplateManager;
    }

    public void setXhtmlUtils(XhtmlContent xhtmlUtils)
    {
        this.xhtmlUtils = xhtmlUtils;
    }

    public void setUserMacroLibraryManager(UserMacroLibraryManager userMacroLibraryManager)
    {
        this.userMacroLibraryManager = userMacroLibraryManager;
    }


    public void setPermissionManager(PermissionManager permissionManager)
    {
        this.permissionManager = permissionManager;
    }

    /**
     * Only "template", in any case, maps to TEMPLATE. Null, blank and any other text map to PAGE,
     * and CONTENT is never returned.
     */
    public TemplateExcerptSource asSource(String type)
    {
        if (StringUtils.isNotBlank(type) && type.equalsIgnoreCase(TemplateExcerptSource.TEMPLATE.name())) {
            return TemplateExcerptSource.TEMPLATE;
        } else {
            return TemplateExcerptSource.PAGE;
        }
    }

    /**
     * With nothing stored, this writes the four built-in macro types as defaults and returns them;
     * otherwise it reads the stored XML. The smart excerpt type is added to the returned list when
     * absent, but that addition is not saved. The defaults are wrapped in an ArrayList, so callers
     * such as removeType and saveOrUpdateType can edit the result in place.
     */
    public List<ExcerptDefType> loadSupportedTypes()
    {
        Object supportedTypes = appSettingsManager.getValue(EXCERPT_REF_TYPES_CONFIGS);

        if (supportedTypes == null) {
            List<ExcerptDefType> excerptDefTypes = new ArrayList<>(Arrays.asList(ExcerptDefType.TYPE_SMART_EXCERPT, ExcerptDefType.TYPE_PANEL, ExcerptDefType.TYPE_EXCERPT, ExcerptDefType.TYPE_SMART_TEMPLATE));

            // Storing the defaults makes later calls take the stored-XML branch.
            saveTypesToBandana(excerptDefTypes);

            return excerptDefTypes;
        } else {
            // The stored value is read through toString and deserialized as a list of
            // ExcerptDefType.
            List<ExcerptDefType> excerptDefTypes = (List<ExcerptDefType>) xStream.fromXML(supportedTypes.toString());

            if (!containsExcerptDefType(excerptDefTypes, ExcerptDefType.TYPE_SMART_EXCERPT)) {
                excerptDefTypes.add(ExcerptDefType.TYPE_SMART_EXCERPT);
            }

            return excerptDefTypes;
        }
    }

    /**
     * Compares macro names only, with two nulls counting as equal. Display names are ignored.
     */
    private boolean containsExcerptDefType(List<ExcerptDefType> excerptDefTypes, ExcerptDefType excerptDefType)
    {
        for (ExcerptDefType defType: excerptDefTypes) {
            if (StringUtils.equals(defType.getMacroName(), excerptDefType.getMacroName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Serializes the whole list and overwrites the value previously stored under the same key.
     */
    private void saveTypesToBandana(List<ExcerptDefType> excerptDefTypes) {
        String xml = xStream.toXML(excerptDefTypes);
        appSettingsManager.setValue(EXCERPT_REF_TYPES_CONFIGS, xml);
    }

    /**
     * Matches the macro name exactly and case-sensitively, unlike the ignore-case matching in
     * loadContents. Returns null for a blank name or when nothing matches. Loading may first store
     * the defaults.
     */
    public ExcerptDefType loadType(String macroName)
    {
        List<ExcerptDefType> excerptDefTypes = loadSupportedTypes();

        if (StringUtils.isNotBlank(macroName)) {
            for (ExcerptDefType defType: excerptDefTypes) {
                if (macroName.equals(defType.getMacroName())) {
                    return defType;
                }
            }
        }

        return null;
    }

    /**
     * Removes every entry with that macro name and saves. A removed smart excerpt type stays out
     * only in storage, since loadSupportedTypes adds it back to every list it returns.
     */
    public void removeType(String macroName)
    {
        if (StringUtils.isNotBlank(macroName)) {
            List<ExcerptDefType> defTypes = loadSupportedTypes();
            defTypes.removeIf(defType -> macroName.equals(defType.getMacroName()));
            saveTypesToBandana(defTypes);
        }
    }

    /**
     * Replaces any entry with the same macro name by a new one appended at the end, so updating a
     * type moves it to the end of the list. macroName must be non-null because the filter
     * dereferences it.
     */
    public void saveOrUpdateType(String name, String macroName)
    {
        List<ExcerptDefType> defTypes = loadSupportedTypes();
        defTypes.removeIf(defType -> macroName.equals(defType.getMacroName()));
        defTypes.add(new ExcerptDefType(name, macroName));

        saveTypesToBandana(defTypes);
    }
}
