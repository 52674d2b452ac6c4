/*
 * Defines a kind of excerpt source by a display name and the macro name it matches, with fixed
 * constants for the page and the built-in macros. A blank macro name marks the page type.
 * Instances are also built from stored settings, and their two fields are what the settings
 * manager serializes to XML.
 */
package com.calnetor.confluence.plugins.smarttemplates.model;

import org.apache.commons.lang.StringUtils;

public class ExcerptDefType implements Comparable<ExcerptDefType>
{
    public static final ExcerptDefType TYPE_PAGE = new ExcerptDefType("Page", null);
    public static final ExcerptDefType TYPE_PANEL = new ExcerptDefType("Panel", "panel");
    public static final ExcerptDefType TYPE_EXCERPT = new ExcerptDefType("Excerpt", "excerpt");
    public static final ExcerptDefType TYPE_SMART_TEMPLATE = new ExcerptDefType("Smart Template", "calnetor-smart-template");
    public static final ExcerptDefType TYPE_SMART_EXCERPT = new ExcerptDefType("Smart Excerpt", "calnetor-smart-excerpt");

    String name;
    String macroName;

    private ExcerptDefType()
    {
    }

    public ExcerptDefType(String name, String macroName)
    {
        this.name = name;
        this.macroName = macroName;
    }

    public String getName()
    {
        return name;
    }

    public String getMacroName()
    {
        return macroName;
    }

    @Override
    public String toString()
    {
        return "ExcerptDefType{" +
                "name='" + name + '\'' +
                ", macroName='" + macroName + '\'' +
                '}';
    }

    public boolean isPageType()
    {
        // Among the constants, only TYPE_PAGE has a null macro name, so only it counts as the page
        // type.
        return StringUtils.isBlank(getMacroName());
    }

    public static ExcerptDefType createEmpty()
    {
        return new ExcerptDefType();
    }

    @Override
    public int compareTo(ExcerptDefType anotherType) {
        // A null argument sorts before this one, and a null own name compares as the empty string.
        if (anotherType == null) {
            return 1;
        }
        String name = getName();
        return (name == null ? "" : name).compareTo(anotherType.getName());
    }

    public boolean isSmartTemplatesMacro()
    {
        // Compares by macro name only, so a user-defined type that reuses either smart macro name
        // also qualifies.
        return StringUtils.equals(getMacroName(), ExcerptDefType.TYPE_SMART_TEMPLATE.getMacroName()) ||
                StringUtils.equals(getMacroName(), ExcerptDefType.TYPE_SMART_EXCERPT.getMacroName());
    }
}
