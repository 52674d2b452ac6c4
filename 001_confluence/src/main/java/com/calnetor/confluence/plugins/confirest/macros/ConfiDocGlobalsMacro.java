/*
 * With vars set to "*", renders the global-variables editor template, and only administrators get
 * the globals list and edit rights. For any other vars value, returns the raw value of the first
 * loaded global whose name equals it and that the current user is permitted to see. If there is no
 * such global, it returns an empty string.
 */
package com.calnetor.confluence.plugins.confirest.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.calnetor.confluence.plugins.confirest.config.rest.ConfiDocGlobals;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confirest.utils.MacroUtils;
import com.calnetor.confluence.plugins.confirest.utils.PerformanceTrackingVelocityRenderer;

import java.util.List;
import java.util.Map;

/**
 * Macro renders the global variables editor or the value of a single global variable
 * 
 */
public class ConfiDocGlobalsMacro extends AbstractConfiDocMacro
{
  /**
   * ConfiDocTableMacro is in this same package, so the path resolves to the macros folder's
   * view-globals.vm.
   */
  static final String TEMPLATE_NAME_GLOBALS = ConfiDocTableMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/view-globals.vm";
  
  public String execute(Map<String, String> params, String body, ConversionContext conversionContext) throws MacroExecutionException
  {
    // Globals are loaded on every call, including for non-administrators who never see them.
    final List<ConfiDocGlobals> globals = confiDocConfigManager.loadGlobals();
    final String varName = params.get("vars");
    if ("*".equals(varName))
    {
      final Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
      if (isHasAdministrativeAccess())
      {
        context.put("globals", globals);
        context.put("canEdit", true);
      }
      else
      {
        // Non-administrators get only this message and canEdit false, and the globals list is kept
        // out of the template context.
        context.put("errorMessage", "Only users with administrative permissions could alter and define global variables");
        context.put("canEdit", false);
      }
      return PerformanceTrackingVelocityRenderer.getRenderedTemplate(TEMPLATE_NAME_GLOBALS, context);
    }
    else
    {
      final String username = AuthenticatedUserThreadLocal.getUsername();
      for (ConfiDocGlobals g : globals)
      {
        // The name match is exact and case-sensitive, and a null vars matches nothing. Permission
        // is checked per variable, so among duplicate names the first permitted one in load order
        // wins.
        if (g.getName().equals(varName) && MacroUtils.isPermitted(g, userAccessor, username))
        {
          // The stored value is returned as-is, without template rendering.
          return g.getValue();
        }
      }
    }
    return "";
  }

  @Override
  public Macro.BodyType getBodyType()
  {
    return Macro.BodyType.NONE;
  }
  
  @Override
  public Macro.OutputType getOutputType()
  {
    return Macro.OutputType.INLINE;
  }

  @Override
  protected String getViewType()
  {
    return "globals";
  }

}
