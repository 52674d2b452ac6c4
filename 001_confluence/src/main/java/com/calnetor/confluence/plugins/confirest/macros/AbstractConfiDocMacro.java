/*
 * Provides the shared groundwork for the plugin's macros: injected Confluence services, classpath
 * template paths, error rendering, page resolution, parameter parsing and per-user permission
 * checks. loadConfig fetches a configuration from the data factory and verifyPermissions checks it
 * against the current user. initCommon fills a caller-supplied Velocity context, and later steps
 * such as showFieldsAvailableInPreview and renderError add to that same map. Failures are passed
 * to handleMacroExceptions, which picks a message by exception kind and hands it to renderError
 * and the error template. getDataFactory copies the outbound whitelist into the factory each time
 * it is called.
 */
package com.calnetor.confluence.plugins.confirest.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.calnetor.confluence.plugins.confirest.ConfiDocConfigManager;
import com.calnetor.confluence.plugins.confirest.ConfiDocDataFactory;
import com.calnetor.confluence.plugins.confirest.config.ConfiDocConfig;
import com.calnetor.confluence.plugins.confirest.model.ConfiDocData;
import com.calnetor.confluence.plugins.confirest.model.ConfiDocField;
import com.calnetor.confluence.plugins.confirest.model.ConfiDocPage;
import com.calnetor.confluence.plugins.confirest.utils.ConfiDocException;
import com.calnetor.confluence.plugins.confirest.utils.ConfiDocLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confirest.utils.MacroUtils;
import com.calnetor.confluence.plugins.confirest.utils.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confirest.utils.RegEntryHelperLoader;
import com.calnetor.confluence.servlet.ConfigParam;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractConfiDocMacro implements Macro
{
    /**
     * Template paths turn the package name into a classpath directory, so this one resolves to
     * com/calnetor/confluence/plugins/confirest/macros/errors.vm. Moving the class to another
     * package moves where every template is looked up.
     */
    static final String ERROR_TEMPLATE_NAME = AbstractConfiDocMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/errors.vm";
    /**
     * Built by the same package-to-path rule as the error template, so this and the next two
     * constants end in config-params.vm, local-config.vm and attachments.vm under the same
     * directory.
     */
    public static final String CONFIG_PARAMS_TEMPLATE_NAME = AbstractConfiDocMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/config-params.vm";
    public static final String LOCAL_CONN_TEMPLATE_NAME = AbstractConfiDocMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/local-config.vm";
    public static final String ATTACHMENTS_TEMPLATE_NAME = AbstractConfiDocMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/attachments.vm";
    /**
     * The service fields are filled by Spring injection, and the public setters below can replace
     * them. Every helper that uses a service reads it from these fields when it runs.
     */
    @ComponentImport
    protected PageManager pageManager;
    @ComponentImport
    protected FormatConverter formatConverter;
    @ComponentImport
    protected XhtmlContent xhtmlUtils;
    @ComponentImport
    protected UserAccessor userAccessor;
    @ComponentImport
    protected PermissionManager permissionManager;
    /**
     * Private, so outside callers reach the factory only through getDataFactory, which also pushes
     * the whitelist into it.
     */
    @Autowired
    private ConfiDocDataFactory dataFactory;
    @Autowired
    protected ConfiDocConfigManager confiDocConfigManager;
    @ComponentImport
    private FormatSettingsManager formatSettingsManager;
    @ComponentImport
    private LocaleManager localeManager;
    @ComponentImport
    private TimeZoneManager timeZoneManager;
    @ComponentImport
    private I18NBeanFactory i18NBeanFactory;
    @ComponentImport
    WikiStyleRenderer wikiStyleRenderer;
    @ComponentImport
    OutboundWhitelist outboundWhitelist;

    public void setConfiDocConfigManager(final ConfiDocConfigManager confiDocConfigManager) {
        this.confiDocConfigManager = confiDocConfigManager;
    }

    public void setOutboundWhitelist(final OutboundWhitelist outboundWhitelist) {
        this.outboundWhitelist = outboundWhitelist;
    }

    public void setFormatSettingsManager(final FormatSettingsManager formatSettingsManager) {
        this.formatSettingsManager = formatSettingsManager;
    }

    public void setLocaleManager(final LocaleManager localeManager) {
        this.localeManager = localeManager;
    }

    public void setTimeZoneManager(final TimeZoneManager timeZoneManager) {
        this.timeZoneManager = timeZoneManager;
    }

    public void setI18NBeanFactory(final I18NBeanFactory i18NBeanFactory) {
        this.i18NBeanFactory = i18NBeanFactory;
    }

    public void setWikiStyleRenderer(final WikiStyleRenderer wikiStyleRenderer) {
        this.wikiStyleRenderer = wikiStyleRenderer;
    }

    /**
     * Builds a new loader on every call from the services held in this macro plus the given page
     * id. Nothing is cached, so changes made through the setters apply to the next loader.
     */
    protected RegEntryHelperLoader createLoader(final long pageId) {
        return new RegEntryHelperLoader(pageManager, xhtmlUtils, formatSettingsManager, localeManager, timeZoneManager, i18NBeanFactory, userAccessor, wikiStyleRenderer, confiDocConfigManager, pageId);
    }

    /**
     * Any failure along the chain, such as a context with no page context or no entity, yields 0.
     * 0 therefore stands for "no resolvable page".
     */
    public static long getActionPageId(final ConversionContext conversionContext) {
        try {
            return conversionContext.getPageContext().getEntity().getId();
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Never returns null. With no entity in the context, a fresh blank Page object is returned
     * instead.
     */
    public ContentEntityObject getCurrentPage(final ConversionContext conversionContext) {
        return conversionContext.getEntity() == null ?  new Page() : conversionContext.getEntity();
    }

    public void setDataFactory(ConfiDocDataFactory dataFactory) {
        this.dataFactory = dataFactory;
    }

    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    /**
     * Stack traces are appended only when debug logging is on, and the cause's trace follows when
     * there is one. The message goes into the caller's context map under errorHtml, so that map is
     * changed as a side effect.
     */
    protected Streamable renderError(Map<String, Object> context, String error, Throwable e) {
        ConfiDocLogger.log("Rendering error message, with error = " + error + " to client...");
        if (ConfiDocLogger.isDebugEnabled()) {
            String exceptionStackTrace = getExceptionStackTrace(e);
            if (StringUtils.isNotBlank(exceptionStackTrace)) {
                error += "<h2>Exception stacktrace:</h2><p>";
                error += exceptionStackTrace + "</p>";
                if ((e != null) && (e.getCause() != null)) {
                    error += "<p>Caused by: </p>";
                    error += getExceptionStackTrace(e.getCause());
                }
            }
        }
        // A null message becomes the literal text "unknown error".
        context.put("errorHtml", (error == null) ? "unknown error" : error);
        return PerformanceTrackingVelocityRenderer.renderTemplate(ERROR_TEMPLATE_NAME, context);
    }

    private String getExceptionStackTrace(Throwable e) {
        final StringWriter writer = new StringWriter();
        if (e != null) {
            e.printStackTrace(new PrintWriter(writer));
            StackTraceElement[] stackTrace = e.getStackTrace();
            if (stackTrace != null) {
                for (StackTraceElement aStackTrace : stackTrace) {
                    writer.append(String.valueOf(aStackTrace.getLineNumber())).append(" : ").append(aStackTrace.getClassName()).append(" ").append(aStackTrace.getMethodName()).append(" <br/>");
                }
            }
        }
        return writer.toString();
    }

    /**
     * Logs the failure, then checks the cases in order and stops at the first match. For a
     * ConfiDocException it checks the connection, permissions, missing-resource and
     * unsupported-format flags. Next come UnknownHostException, IllegalArgumentException and
     * SocketTimeoutException, and anything else is reported as "Unexpected error". A
     * ConfiDocException with none of its flags set falls through to these later cases.
     */
    protected Streamable handleMacroExceptions(Map<String, Object> context, String serviceId, ConfiDocConfig config, Throwable e) throws MacroExecutionException {
        ConfiDocLogger.log("Error rendering macro. " + (StringUtils.isEmpty(serviceId) ? "" : "Configuration: " + (config != null ? config.getName() : "id=" + serviceId)), e);
        if (e instanceof ConfiDocException) {
            ConfiDocException crex = (ConfiDocException) e;
            if (crex.isConnection()) {
                // For the flagged cases, the configuration name comes from the exception's own
                // config rather than from the config parameter.
                return renderError(context, "There is a problem connecting to resource: " + crex.getConfig().getName() + getAdditionalInfo(crex), e);
            }
            if (crex.isPermissions()) {
                return renderError(context, "You don't have sufficient permissions to connect to resource: " + crex.getConfig().getName() + getAdditionalInfo(crex), e);
            }
            if (crex.isResourceMissing()) {
                // For a missing resource, the configuration URL is shown in the "id =" slot.
                return renderError(context, "Page/BlogPost (id =" + crex.getConfig().getUrl() + ") not found: " + crex.getConfig().getName() + getAdditionalInfo(crex), e);
            }
            if (crex.isUnsupportedFormat()) {
                return renderError(context, "Data could not be parsed, format is not supported. Supported data formats are: CSV, XML, RSS, JSON. " + crex.getConfig().getName() + getAdditionalInfo(crex), e);
            }
        }
        if (e instanceof UnknownHostException) {
            return renderError(context, "Unknown host: " + e.getMessage() + " for configuration: " + (config != null ? config.getName() : "id=" + serviceId), e);
        }
        if (e instanceof IllegalArgumentException) {
            // The text is the exception's message, else its cause's message, else empty, followed
            // by the config name or "id=" plus serviceId. For example, "Page 'X' not found in
            // space ABC" with config null and serviceId "7" gives "Page 'X' not found in space ABC
            // for configuration: id=7".
            return renderError(context, (e.getMessage() == null ? (e.getCause() != null ? e.getCause().getMessage() : "") : e.getMessage()) + " for configuration: " + (config != null ? config.getName() : "id=" + serviceId), e);
        }
        if (e instanceof SocketTimeoutException) {
            return renderError(context, "Connection socket timeout: " + (e.getMessage() == null ? (e.getCause() != null ? e.getCause().getMessage() : "") : e.getMessage()) + " for configuration: " + (config != null ? config.getName() : "id=" + serviceId), e);
        }
        return renderError(context, "Unexpected error " + (e.getMessage() == null ? (e.getCause() != null ? e.getCause().getMessage() : "") : e.getMessage()) + " for configuration: " + (config != null ? config.getName() : "id=" + serviceId), e);
    }

    /**
     * Only a super user gets the underlying message, appended in brackets. Everyone else gets an
     * empty suffix. The user is looked up from the name held in the request thread's
     * AuthenticatedUserThreadLocal.
     */
    private String getAdditionalInfo(ConfiDocException crex) {
        String username = AuthenticatedUserThreadLocal.getUsername();
        return userAccessor.isSuperUser(userAccessor.getUser(username)) ? " [Original message: " + crex.getOriginalMessage() + "]" : "";
    }

    /**
     * Reads the factory field directly rather than through getDataFactory, so the whitelist is not
     * copied into the factory here.
     */
    protected ConfiDocConfig loadConfig(String configId) throws IOException {
        ConfiDocConfig config = dataFactory.getConfig(configId);
        ConfiDocLogger.log("Loaded configuration for configId = " + configId + " config = " + config);
        return config;
    }

    public void setXhtmlUtils(XhtmlContent xhtmlUtils) {
        this.xhtmlUtils = xhtmlUtils;
    }

    public void setFormatConverter(FormatConverter formatConverter) {
        this.formatConverter = formatConverter;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    /**
     * Decides which page's content the macro reads. A title in "SPACE:Title" form overrides the
     * spaceKey parameter. The split limit of 2 keeps any further colons in the title, so "DOC:A:B"
     * gives space DOC and title "A:B".
     */
    protected ConfiDocPage getConfiDocPage(Map<String, String> params, ConversionContext conversionContext) {
       String pageTitle = params.get("pageTitle");
       String spaceKey = params.get("spaceKey");
       if ((pageTitle != null) && pageTitle.contains(":")) {
          String[] spaceAndTitle = pageTitle.split(":", 2);
          spaceKey = spaceAndTitle[0];
          pageTitle = spaceAndTitle[1];
       }
       // With no space key, the key of the current entity is used. Anything that is neither a Page
       // nor a Comment is handled as a Draft, and any other entity gives no space key.
       if (StringUtils.isEmpty(spaceKey)) {
            spaceKey = (conversionContext.getEntity()) instanceof AbstractPage ?
                  ((AbstractPage) conversionContext.getEntity()).getSpaceKey() :
                  (conversionContext.getEntity()) instanceof Comment ? ((Comment) conversionContext.getEntity()).getSpaceKey() :
                  (conversionContext.getEntity()) instanceof Draft ? ((Draft) conversionContext.getEntity()).getDraftSpaceKey() : null;
       }

       // With no title, the current entity's body is used, converted to storage format. If
       // conversion fails, the unconverted body is used instead. With no entity at all, the body
       // is an empty string.
       if (StringUtils.isBlank(pageTitle)) {
          String body = "";
          if (conversionContext.getEntity() != null) {
             try {
                body = formatConverter.convertToStorageFormat(conversionContext.getEntity().getBodyAsString(), conversionContext.getPageContext());
             } catch (XhtmlException e) {
                body = conversionContext.getEntity().getBodyAsString();
             }
          }
          return new ConfiDocPage(conversionContext.getEntity(), body);

      } else {
            // A named page that cannot be found raises IllegalArgumentException.
            // handleMacroExceptions then shows that message text followed by the configuration.
            Page foundPage = pageManager.getPage(spaceKey, pageTitle);
            if (foundPage == null) {
                throw new IllegalArgumentException("Page '" + pageTitle + "' not found in space " + spaceKey);
            }
            // The body is read from the latest version, so a title match that points to an older
            // version still yields the current content.
            AbstractPage page = foundPage.getLatestVersion();
            return new ConfiDocPage(page, page.getBodyAsString());
        }
    }

    /**
     * Does nothing unless the output type is "preview". In preview it adds the discovered fields,
     * the config, the raw data passed through GeneralUtils.xssSafe, and the element count to the
     * context.
     */
    protected void showFieldsAvailableInPreview(ConversionContext conversionContext, Map<String, Object> context, ConfiDocData data, ConfiDocConfig config) throws Exception {
        if ("preview".equals(conversionContext.getPageContext().getOutputType())) {
            context.put("fieldsAvailable", extractFields(data));
            context.put("config", config);
            context.put("rawOutputHtml", GeneralUtils.xssSafe(data.toOriginal()));
            context.put("elementsCount", data.size());
        }
    }

    /**
     * Wraps the text in the storage markup of Confluence's code macro, with line numbers on. The
     * text sits inside a CDATA section.
     */
    String renderInCodeMacro(String data) {
        return "<ac:macro ac:name=\"code\"><ac:parameter ac:name=\"theme\">Confluence</ac:parameter><ac:parameter ac:name=\"linenumbers\">true</ac:parameter><ac:plain-text-body><![CDATA[" + data + "]]></ac:plain-text-body></ac:macro>";
    }

    /**
     * Sorts the discovered fields by name, ignoring case, so "id", "Name", "age" come out as age,
     * id, Name.
     */
    protected List<ConfiDocField> extractFields(ConfiDocData data) {
        List<ConfiDocField> fields = MacroUtils.autoDiscoverFields(data);
        if (!fields.isEmpty()) {
            fields.sort((confiDocField, confiDocField2) -> confiDocField.getName().compareToIgnoreCase(confiDocField2.getName()));
        }
        return fields;
    }

    /**
     * Parses entries of the form "[name]value" separated by ";". For example,
     * "[city]Oslo;[zip]0150" with registered {city, zip} gives {city=Oslo, zip=0150}. Entries that
     * start with no registered bracketed name are dropped, and a repeated name keeps its last
     * value. Values cannot contain ";", and a blank input gives an empty map.
     */
    public static Map<String, String> getUserParams(String paramsValues, String[] registeredParams) {
        Map<String, String> userParams = new LinkedHashMap<>();
        if (StringUtils.isNotBlank(paramsValues)) {
            String[] paramsAndValues = paramsValues.split(";");
            for (String paramsAndValue : paramsAndValues) {
                for (String registeredParam : registeredParams) {
                    if (paramsAndValue.startsWith("[" + registeredParam + "]")) {
                        // Adding 2 to the name length skips both brackets, so only the text after
                        // "]" is kept.
                        userParams.put(registeredParam, paramsAndValue.substring(registeredParam.length() + 2));
                    }
                }
            }
        }
        return userParams;
    }

    /**
     * Creates one ConfigParam per configured name, each with an empty value. The
     * database-connection flag is taken from the config.
     */
    protected List<ConfigParam> getConfigParams(ConfiDocConfig config) {
        String[] paramNames = config.getParams();
        List<ConfigParam> configParams = new ArrayList<>();
        for (String name : paramNames) {
            configParams.add(new ConfigParam(name, "", config != null && config.isDatabaseConnection()));
        }
        return configParams;
    }

    protected boolean isHasAdministrativeAccess() {
        return MacroUtils.isHasAdministrativeAccess(userAccessor, permissionManager);
    }

    /**
     * Checks run only when the config has restrictions and the user lacks administrative access.
     * The restrictions are a comma-separated list, trimmed, that may hold both usernames and group
     * names, and matching either one grants access. For example, "alice, devs" admits bob when he
     * is in group devs. An anonymous user, whose username is null, is always refused with a
     * PERMISSIONS ConfiDocException.
     */
    protected void verifyPermissions(ConfiDocConfig config) {
        String username = AuthenticatedUserThreadLocal.getUsername();
        if (config.hasRestrictions() && !isHasAdministrativeAccess()) {
            boolean restricted = true;
            if (username != null) {
                String[] restrictions = config.getRestrictions().split(",");
                List<String> groups = userAccessor.getGroupNamesForUserName(username);
                for (String restriction : restrictions) {
                    if (restriction.trim().equals(username)) {
                        restricted = false;
                    }
                    for (String group : groups) {
                        if (restriction.trim().equals(group)) {
                            restricted = false;
                        }
                    }
                }
            }
            if (restricted) {
                throw new ConfiDocException(null, config, ConfiDocException.Type.PERMISSIONS);
            }
        }
    }

    protected void initCommon(Map<String, String> params, Map<String, Object> context, String serviceId, ConfiDocConfig config, String body, long actionPageId) throws MacroExecutionException {
       String elementId = params.get("elementId");
       // A blank elementId is accepted, and any other value must be letters and digits only.
       if (StringUtils.isNotBlank(elementId) && !StringUtils.isAlphanumeric(elementId)) {
          throw new MacroExecutionException("Element ID: '" + elementId + "' must be alphanumeric (no spaces, only letters and numbers)");
       }
       context.put("formNameHash", MacroUtils.getFormHash(serviceId, elementId));
      // Boolean.valueOf(String) is true only for "true" in any case, and null gives false. Lookup
      // is therefore offered only when it is enabled and the config defines at least one
      // parameter.
      Boolean enableLookup = Boolean.valueOf(params.get("enableLookup"));
      List<ConfigParam> configParams = getConfigParams(config);
      context.put("enableLookup", enableLookup != null && enableLookup && configParams.size() > 0);
      context.put("configParams", configParams);
      context.put("lookupBtnLabel", StringUtils.isEmpty(params.get("lookupBtnLabel")) ? "Fetch" :  params.get("lookupBtnLabel"));
      String lookupLabels = params.get("lookupLabels");
      Map<String, String> userParams = getUserParams(params.get("values"), config.getParams());

      // Each parameter receives the value the user entered, or null if none was given. It then
      // tries to take its label from lookupLabels.
      for (ConfigParam configParam : configParams) {
         configParam.setValue(userParams.get(configParam.getName()));
         configParam.tryToSetLabel(lookupLabels, configParam.getName());
      }

      context.put("viewType", getViewType());
      context.put("config", config);
      // The context receives a signature of the macro body, computed by MacroUtils.signature.
      context.put("bodyHash", MacroUtils.signature(body));
      context.put("actionPageId", actionPageId);
    }

    /**
     * The value returned here is put into the context as viewType by initCommon.
     */
    protected abstract String getViewType();

   /**
    * Returns a Streamable, so no work happens until writeTo is called. It then finds the
    * confidoc-field-css macros in the body and sets data, config, formHash and isTable as
    * page-context params before rendering them. Each macro is converted to view format and
    * appended in order. The params stay on the shared page context afterwards.
    */
   protected Streamable applyCSSRules(final String body, final ConversionContext conversionContext, final ConfiDocData data, final ConfiDocConfig config, final String formHash, final boolean isTable) {
       return new Streamable() {
           @Override
           public void writeTo(Writer writer) {
               try {
                   List<MacroDefinition> cssStyles = MacroUtils.getMacroDefinitions("confidoc-field-css", body, xhtmlUtils, conversionContext);
                   PageContext pageContext = conversionContext.getPageContext();
                   pageContext.addParam("data", data);
                   pageContext.addParam("config", config);
                   pageContext.addParam("formHash", formHash);
                   pageContext.addParam("isTable", isTable);
                   for (MacroDefinition macroDef : cssStyles) {
                       try {
                           writer.append(MacroUtils.convertStorageToView(xhtmlUtils, MacroUtils.toMacroXhtml(macroDef), conversionContext));
                       } catch (Exception e) {
                           // a failing CSS rule is skipped
                       }
                   }
               } catch (XhtmlException e) {
                   // no CSS rules are written when the body cannot be parsed
               }
           }
       };
   }

    /**
     * When a whitelist is injected, it is set on the factory at every call. The same factory
     * instance is always returned.
     */
    public ConfiDocDataFactory getDataFactory() {
        if (outboundWhitelist != null) {
            dataFactory.setOutboundWhitelist(outboundWhitelist);
        }
        return dataFactory;
    }
}
