/*
 * Renders a CSS-rules template for one field when entries from the page context match a filter
 * condition. The css and condition values come from macro parameters. The data, formHash, config
 * and isTable values come from the page-context params. Both execute entry points reach the same
 * executeToStream path. Filtering runs on the object returned by ConfiDocData.createCopy, not on
 * the one held in the page params. Output is empty when css, condition or formHash is missing, or
 * when no entry matches, and any exception is logged and rendered as an error view.
 */
package com.calnetor.confluence.plugins.confirest.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.content.render.xhtml.Streamables;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.macro.StreamableMacro;
import com.atlassian.confluence.macro.StreamableMacroAdapter;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.calnetor.confluence.plugins.confirest.config.ConfiDocConfig;
import com.calnetor.confluence.plugins.confirest.model.ConfiDocData;
import com.calnetor.confluence.plugins.confiforms.model.CssStyleRule;
import com.calnetor.confluence.plugins.confirest.utils.ConfiDocLogger;
import com.calnetor.confluence.plugins.confirest.utils.FieldViewer;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confirest.utils.PerformanceTrackingVelocityRenderer;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Macro renders CSS rules for a field when the data matches a condition
 * 
 */
public class ConfiDocFieldCSSRulesMacro extends AbstractConfiDocMacro implements StreamableMacro
{
	public static final String MACRO_NAME = "confidoc-field-css";
	/**
	 * The package name with dots turned into slashes, plus the macro name and ".vm", gives a
	 * classpath path ending in macros/confidoc-field-css.vm.
	 */
	static final String TEMPLATE_CONFIFORMS_CSS = ConfiDocFieldCSSRulesMacro.class.getPackage().getName().replaceAll("\\.", "/") + "/" + MACRO_NAME + ".vm";

	@Override
	@RequiresFormat(Format.Storage)
	public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException
	{
		// Routes the String-based call through the streaming method so both entry points share one
		// rendering path.
		return StreamableMacroAdapter.executeFromStream(this, parameters, body, conversionContext);
	}
	
	@Override
	@RequiresFormat(Format.Storage)
	public Streamable executeToStream(Map<String, String> params, Streamable macroBody, ConversionContext conversionContext) throws MacroExecutionException
	{
		Map<String, Object> context = GeneralUtils.createDefaultVelocityContext();
		String condition = params.get("condition");
		String fieldName = params.get("fieldName");
		String css = params.get("css");
		// css and condition are both required, and missing either returns empty output before the
		// page context is read.
		if (StringUtils.isEmpty(css))
		{
			return Streamables.empty();
		}
		if (StringUtils.isEmpty(condition))
		{
			return Streamables.empty();
		}
		Map<Object, Object> pageParams = conversionContext.getPageContext().getParams();
		try
		{
			ConfiDocData passedData = (ConfiDocData)pageParams.get("data");
			final ConfiDocData data = passedData == null ? ConfiDocData.createEmpty() : ConfiDocData.createCopy(passedData);

			String formHash = (String) pageParams.get("formHash");
			ConfiDocConfig config = (ConfiDocConfig)pageParams.get("config");
			if (config != null)
			{
				// This runs before the formHash check, so it is called whenever a config is
				// present, even if rendering stops afterwards.
				showFieldsAvailableInPreview(conversionContext, context, data, config);
			}
			if (StringUtils.isEmpty(formHash) || data == null)
			{
				return Streamables.empty();
			}
			// The filter narrows data to matching entries, using a loader built for the action
			// page id, and the matches are read right after.
			data.filter(condition, createLoader(getActionPageId(conversionContext)));
			List matches = data.getAsList();
			context.put("entries", matches);
			if (matches.isEmpty())
			{
				return Streamables.empty();
			}
			context.put("formHash", formHash);
			if (StringUtils.isNotBlank(fieldName))
			{
				// Spaces become underscores, so "Due date" turns into "Due_date". A null name
				// stays null, and fieldNameAsClass is then left unset.
				fieldName = fieldName.replaceAll(" ", "_");
			}
			context.put("fieldName", fieldName);
			if (fieldName != null)
			{
				context.put("fieldNameAsClass", GeneralUtils.prepareCfField(fieldName));
			}
			// A missing isTable gives false. Otherwise Boolean.valueOf on its string form is true
			// only for "true", ignoring case.
			context.put("isTable", (Boolean)(pageParams.get("isTable") == null ? false : Boolean.valueOf(pageParams.get("isTable").toString())));
			context.put("css", CssStyleRule.createRules(css));
			context.put("fieldViewer", new FieldViewer(xhtmlUtils, conversionContext, Collections.emptyList()));
			return PerformanceTrackingVelocityRenderer.renderTemplate(TEMPLATE_CONFIFORMS_CSS, context);
		}
		catch (Exception e)
		{
			// The failure is logged and returned as a rendered error instead of being thrown, so
			// the rest of the page still renders.
			ConfiDocLogger.log("Error message: " + e.getMessage(), e);
			final Map<String, Object> errorContext = MacroUtils.defaultVelocityContext();
			return renderError(errorContext, e.getMessage(), e);
		}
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
		return "css-rules";
	}

}
