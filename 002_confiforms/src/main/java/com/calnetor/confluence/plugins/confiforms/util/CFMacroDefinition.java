/*
 * Parses Confluence storage-format XML with jsoup's XML parser into one definition per
 * ac:structured-macro element. Each definition holds the macro's name, macro id, direct
 * parameters, body and the element's full markup. parse can keep only named macros and skip those
 * nested under given stop macros. Callers read parameters through the trimmed, default-aware
 * getters, export them with toJSON, or change one with setParameter, which updates both the
 * parameter map and the stored markup.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class CFMacroDefinition
{
	String bodyText;
	protected String name;
	protected String macroId;

	String storageFormat;

	/**
	 * A LinkedHashMap keeps parameters in document order for toJSON and toString.
	 */
	protected Map<String, String> parameters = new LinkedHashMap<>();

	CFMacroDefinition()
	{
	}

	/**
	 * can be used for the empty result
	 *
	 * @return empty definition
	 */
	public static CFMacroDefinition createEmpty()
	{
		return new CFMacroDefinition();
	}

	public static List<CFMacroDefinition> parse(String storageFormat)
	{
		// An empty name array means every macro element is returned.
		return parse(storageFormat, new String[0], null);
	}

	public static List<CFMacroDefinition> parse(String storageFormat, String macroName)
	{
		return parse(storageFormat, new String[] { macroName }, null);
	}

	/**
	 * Stop macros are only checked when macroNames is non-empty; with no names, every macro is
	 * returned, nested or not. Nested macros are also returned as definitions of their own, in
	 * document order.
	 */
	public static List<CFMacroDefinition> parse(String storageFormat, String[] macroNames, String[] stopMacros)
	{
		List<CFMacroDefinition> defs = new ArrayList<>();
		// Blank input yields an empty list, never null.
		if (StringUtils.isNotBlank(storageFormat))
		{
			Document document = Jsoup.parse(storageFormat, "", Parser.xmlParser());
			Elements macroElements = document.getElementsByTag("ac:structured-macro");
			for (Element element : macroElements)
			{
				String name = element.attr("ac:name");
				//If we have parent which must not be handled, we skip processing
				if(macroNames == null || macroNames.length == 0
						|| (ArrayUtils.contains(macroNames, name)
						&& !hasParentOfMacro(element, stopMacros))) {
					CFMacroDefinition def = createCFMacroDefinition(element, name);
					defs.add(def);
				}
			}
		}
		return defs;
	}

	/**
	 *
	 * @param definitions - definitions list from CFMacroDefinition.parse()
	 * @param macroId - id of the macro
	 * @return definition from list if macro id matches
	 */
	public static CFMacroDefinition findByMacroId(List<CFMacroDefinition> definitions, String macroId) {
		for (CFMacroDefinition definition : definitions) {
			// A null macroId never matches, and the first matching definition wins.
			if(macroId != null && macroId.equals(definition.getMacroId())) {
				return definition;
			}
		}
		return null;
	}

	private static boolean hasParentOfMacro(Element element, String[] macroNames)
	{
		if(element != null && macroNames != null) {
			// Walks every ancestor, not just the direct parent. Example: with stop macro "b", a
			// macro two levels inside a "b" body still returns true. A null stop list returns
			// false.
			Set<String> macroNamesToCheck = new HashSet<>(Arrays.asList(macroNames));
			Element parent = element.parent();
			while (parent != null)
			{
				if(parent.hasAttr("ac:name") && macroNamesToCheck.contains(parent.attr("ac:name"))){
					return true;
				}
				parent = parent.parent();
			}
			return false;
		}
		return false;
	}

	static CFMacroDefinition createCFMacroDefinition(Element element, String name)
	{
		CFMacroDefinition def = new CFMacroDefinition();
		def.name = name;
		def.macroId = element.attr("ac:macro-id");
		// A rich-text body takes precedence over a plain-text one, and the first matching
		// descendant is used. A plain-text body is wrapped in CDATA so its markup stays literal
		// text. With neither, bodyText stays null.
		Elements elementsByTag = element.getElementsByTag("ac:rich-text-body");
		if (!elementsByTag.isEmpty())
			def.bodyText = ContentUtils.fixStorageFormat(elementsByTag.iterator().next().html());
		else
		{
			elementsByTag = element.getElementsByTag("ac:plain-text-body");
			if (!elementsByTag.isEmpty())
				def.bodyText = "<![CDATA[" + ContentUtils.fixStorageFormat(elementsByTag.iterator().next().html()) + "]]>";
		}
		// Only direct children are scanned, so parameters of nested macros do not end up in this
		// definition.
		List<Node> children = element.childNodes();
		for (Node c : children)
		{
			if (c instanceof Element)
			{
				Element e = (Element) c;
				if ("ac:parameter".equals(e.tagName()))
				{
					def.parameters.put(e.attr("ac:name"), getParameterValue(e));
				}
			}
		}
		// Holds the whole element, including any nested macros.
		def.storageFormat = ContentUtils.fixStorageFormat(element.toString());
		return def;
	}

	/**
	 * When the parameter wraps a resource element carrying ri:content-title, the value is
	 * "SPACE:Title", or just "Title" without a space key. Example: ri:space-key="DOC" and
	 * ri:content-title="Home" give "DOC:Home". Otherwise the value is the element's text.
	 */
	private static String getParameterValue(Element e)
	{
		if (e.children().size() > 0
				&& e.child(0).children().size() > 0
				&& e.child(0).child(0).hasAttr("ri:content-title"))
		{
			String spaceKey = "";
			if (e.child(0).child(0).hasAttr("ri:space-key"))
				spaceKey = e.child(0).child(0).attr("ri:space-key") + ":";
			return spaceKey + e.child(0).child(0).attr("ri:content-title");
		}
		else
			return e.text();
	}

	public String getParameter(String parameterName)
	{
		String parameterValue = parameters.get(parameterName);
		// An absent or blank value gives "", and any other value is trimmed, so "  x " gives "x".
		return StringUtils.isBlank(parameterValue) ? "" : parameterValue.trim();
	}

	/**
	 * The first listed name that is present wins, even if its value is blank, which returns ""
	 * rather than defaultValue.
	 */
	public String getParameter(String[] parameterNames, String defaultValue)
	{
		for (String parameterName : parameterNames)
		{
			if (hasParameter(parameterName))
				return getParameter(parameterName);
		}
		return defaultValue;
	}

	public String getParameter(String parameterName, String defaultValue)
	{
		// A parameter that is present but blank returns "", not defaultValue.
		return hasParameter(parameterName) ? getParameter(parameterName) : defaultValue;
	}

	public String getName()
	{
		return name;
	}

	public String getBodyText()
	{
		return bodyText;
	}

	public String getMacroId()
	{
		return macroId;
	}

	public String getStorageFormat()
	{
		return storageFormat;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		CFMacroDefinition that = (CFMacroDefinition) o;

		if (bodyText != null ? !bodyText.equals(that.bodyText) : that.bodyText != null) return false;
		if (storageFormat != null ? !storageFormat.equals(that.storageFormat) : that.storageFormat != null)
			return false;
		if (name != null ? !name.equals(that.name) : that.name != null) return false;
		if (macroId != null ? !macroId.equals(that.macroId) : that.macroId != null) return false;
		return parameters != null ? parameters.equals(that.parameters) : that.parameters == null;
	}

	@Override
	public int hashCode()
	{
		int result = storageFormat != null ? storageFormat.hashCode() : 0;
		result = 31 * result + (bodyText != null ? bodyText.hashCode() : 0);
		result = 31 * result + (name != null ? name.hashCode() : 0);
		result = 31 * result + (macroId != null ? macroId.hashCode() : 0);
		result = 31 * result + (parameters != null ? parameters.hashCode() : 0);
		return result;
	}

	@Override
	public String toString()
	{
		return "CFMacroDefinition{" +
				"name='" + name + '\'' +
				", macroId='" + macroId + '\'' +
				", parameters=" + parameters +
				", bodyText='" + bodyText + '\'' +
				", storageFormat='" + storageFormat + '\'' +
				'}';
	}

	public boolean hasParameter(String name)
	{
		return parameters.containsKey(name);
	}

	public Map<String, String> getParameters()
	{
		// Returns the live map; writing to it directly leaves storageFormat unchanged, unlike
		// setParameter.
		return parameters;
	}

	/**
	 * Produces {"name":..., "parameters":{"p":{"value":v}}, "body":...}, with body left out when
	 * blank.
	 */
	public JSONObject toJSON()
	{
		JSONObject storageMacroJSON = new JSONObject();
		storageMacroJSON.put("name", name);
		if(!storageMacroJSON.has("parameters")) {
			storageMacroJSON.put("parameters", new JSONObject());
		}

		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			String parameterName = entry.getKey();
			storageMacroJSON.getJSONObject("parameters")
				.put(parameterName, new JSONObject().put("value", entry.getValue()));
		}
		if (StringUtils.isNotBlank(bodyText)) {
			storageMacroJSON.put("body", bodyText);
		}
		return storageMacroJSON;
	}

	public boolean isMacro(String macroName)
	{
		// A blank macroName never matches.
		return StringUtils.isNotBlank(macroName) && macroName.equals(getName());
	}

	public void setParameter(String parameterName, String value)
	{
		this.parameters.put(parameterName, value);
		storageFormat = StorageFormatHelper.updateParameter(storageFormat, parameterName, value);
	}
}
