/*
 * Shows its rich-text body only when the current entry, a JSONObject stored under "entry" in the
 * page params, satisfies a condition. With type "asFilter", context variables are substituted into
 * the condition, which then filters a one-entry ConfiDocData. Any other type evaluates the
 * condition as a Velocity #if expression over the entry, user, page, request and related objects.
 * The reverse parameter flips the outcome. A shown body gets context variables applied and is
 * converted from storage to view format. In preview the macro is re-emitted as its own storage
 * markup instead of being evaluated.
 */
package com.calnetor.confluence.plugins.confirest.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.content.render.xhtml.Streamables;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.macro.StreamableMacro;
import com.atlassian.confluence.macro.StreamableMacroAdapter;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.web.context.StaticHttpContext;
import com.calnetor.confluence.plugins.confirest.model.ConfiDocData;
import com.calnetor.confluence.plugins.confirest.model.ConfiDocField;
import com.calnetor.confluence.plugins.confirest.utils.AppActionContext;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confirest.utils.MacroUtils;
import com.calnetor.confluence.plugins.confirest.utils.PerformanceTrackingVelocityRenderer;
import com.calnetor.confluence.plugins.confirest.utils.RegEntryHelperLoader;
import com.calnetor.confluence.plugins.confirest.utils.ValueFinder;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Macro renders its body only when the current entry matches a condition
 * 
 */
public class ConfiDocIfMatchesMacro extends AbstractConfiDocMacro implements StreamableMacro
{
  public static final String MACRO_NAME = "confidoc-ifmatches";

  @Override
  @RequiresFormat(Format.Storage)
  public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException
  {
    return StreamableMacroAdapter.executeFromStream(this, parameters, body, conversionContext);
  }
  
  @Override
  @RequiresFormat(Format.Storage)
  public Streamable executeToStream(Map<String, String> params, Streamable macroBody, ConversionContext conversionContext) throws MacroExecutionException
  {
    // The body is read once because it is needed for preview markup, field lookup and the final
    // output.
    String body = Streamables.writeToString(macroBody);
    if ("preview".equals(conversionContext.getPageContext().getOutputType()))
    {
      // In preview the macro is written back as a plain-text macro definition, so the editor keeps
      // it intact rather than showing an evaluated result.
      return Streamables.from(MacroUtils.toMacroXhtml(MacroUtils.createPlainTextMacroDefinition(MACRO_NAME, body, "", params)));
    }
    final ContentEntityObject contentObject = conversionContext.getEntity();    
    try
    {
      Map<Object, Object> pageParams = conversionContext.getPageContext().getParams();
      final JSONObject entry = (JSONObject)pageParams.get("entry");
      // The fields found in the body serve both the condition's variable substitution and the
      // body's substitution at the end.
      final List<ConfiDocField> fields = MacroUtils.findFields(conversionContext, body, xhtmlUtils, false);
      String type = params.get("type");
      String condition = params.get("condition");
      boolean reverse = Boolean.parseBoolean(params.get("reverse"));
      final boolean inline = !"BLOCK".equalsIgnoreCase(GeneralUtils.unnullify(params.get("atlassian-macro-output-type")));
      // Starts as true, so a blank condition or a missing entry shows the body unless reverse is
      // set.
      boolean satisfies = true;
      RegEntryHelperLoader loader = createLoader(getActionPageId(conversionContext));
      if (StringUtils.isNotBlank(condition) && entry != null)
      {
        boolean asFilter = "asFilter".equals(type);
        if (asFilter)
        {
          // Variables are replaced before filtering, so the condition compares against actual
          // entry values.
          condition = ValueFinder.applyContextDataVars(condition, entry, fields, loader);
          final ConfiDocData confiDocData = ConfiDocData.create(entry);
          confiDocData.filter(condition, loader);
          // The single entry matches when the filter leaves the data non-empty.
          satisfies = !confiDocData.isEmpty();
        }
        else
        {
          // Fully qualified because the plugin's own MacroUtils is imported under the same simple
          // name.
          final Map<String, Object> context = com.atlassian.confluence.renderer.radeox.macros.MacroUtils.defaultVelocityContext();
          context.put("entry", entry);
          context.put("user", AuthenticatedUserThreadLocal.get());
          context.put("page", contentObject);
          context.put("generalUtil", new GeneralUtil());
          context.put("res", AppActionContext.getResponse());
          context.put("req", new StaticHttpContext().getActiveRequest());
          context.put("action", AppActionContext.getAction());
          // renderContext and space are added only when the entity supports them, so a condition
          // using them on other content sees them unset.
          if (contentObject != null)
          {
              context.put("renderContext", contentObject.toPageContext());
          }
          if (contentObject instanceof AbstractPage)
          {
              context.put("space", ((AbstractPage)contentObject).getSpace());
          }        
          condition = PerformanceTrackingVelocityRenderer.prepareVelocityTemplateBody(condition);
          // The condition is wrapped as "#if(cond) true #end". For example, $entry.status ==
          // "done" renders " true " when it holds, which is trimmed and parsed as true. Otherwise
          // the result is blank and gives false.
          String rendered = PerformanceTrackingVelocityRenderer.getRenderedContent("#if(" + condition + ") true #end", context);
          satisfies = StringUtils.isNotBlank(rendered) && Boolean.parseBoolean(rendered.trim());
        }
      }
      // Reverse is applied after both modes and the default, so with no condition and reverse=true
      // the body is hidden.
      if (reverse)
      {
        satisfies = !satisfies;
      }
      if (satisfies)
      {
        // Substitution is done only when the body will actually be shown.
        body = ConfiDocListMacro.applyContextVariables(xhtmlUtils, loader, body, fields, entry, conversionContext);
      }
      return Streamables.from(satisfies ? MacroUtils.convertStorageToView(xhtmlUtils, body, conversionContext) : "");
    }
    catch (Exception e)
    {
      // Errors are rendered into the page rather than thrown.
      return renderError(com.atlassian.confluence.renderer.radeox.macros.MacroUtils.defaultVelocityContext(), e.getMessage(), e);
    }
  }

  @Override
  protected String getViewType()
  {
    return "if-matches";
  }

  @Override
  public Macro.BodyType getBodyType()
  {
    // A rich-text body lets the macro wrap arbitrary page content that is shown or hidden as a
    // whole.
    return Macro.BodyType.RICH_TEXT;
  }
  
  @Override
  public Macro.OutputType getOutputType()
  {
    return Macro.OutputType.INLINE;
  }

}
