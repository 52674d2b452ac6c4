/*
 * Describes one selectable excerpt source. The source is either a whole page or one macro inside
 * it, and it is identified by a type, a macro id and an optional readable label. create parses a
 * stored id string, and getId writes it back. getMacroName builds the label shown to users, and
 * the selected flag is plain mutable state for the caller.
 */
package com.calnetor.confluence.plugins.smarttemplates.model;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ExcerptDef
{
    private ExcerptDefType type;
    private String macroId;
    private String nameIdentifier; // label of the referenced macro, e.g. its "name" parameter or the beginning of its body text

    private boolean selected;

    public ExcerptDef(ExcerptDefType type, String nameIdentifier, String macroId)
    {
        this.type = type;
        this.nameIdentifier = nameIdentifier;
        this.macroId = macroId;
    }


    /**
     * Matching ignores case, and the first type in the list that matches wins. The id keeps its
     * original case: "Panel#Ab1" with macro name "panel" gives macro id "Ab1". Blank or unmatched
     * input yields the page type with a null id and a null label.
     */
    public static ExcerptDef create(String excerpt, List<ExcerptDefType> types)
    {
        if (StringUtils.isNotBlank(excerpt)) {
            for (ExcerptDefType t: types) {
                if (excerpt.toLowerCase().startsWith(t.getMacroName().toLowerCase() + "#")) {
                    return new ExcerptDef(t, null, excerpt.substring((t.getMacroName().toLowerCase() + "#").length()));
                }
            }
        }

        return new ExcerptDef(ExcerptDefType.TYPE_PAGE, null, null);
    }

    public String getMacroName() {
        // Falls back to the macro id when no label is set, giving for example "Panel (abc)".
        return type.getName() + " (" + (nameIdentifier == null ? macroId : nameIdentifier) + ")";
    }

    public String getTypeName()
    {
        return type.getName();
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public ExcerptDefType getType()
    {
        return type;
    }

    public String getMacroId()
    {
        return macroId;
    }

    /**
     * Inverse of create: a panel def with macro id "abc" gives "panel#abc", and the page type gives "".
     */
    public String getId()
    {
        return type.isPageType() ? "" : type.getMacroName().toLowerCase() + "#" + macroId;
    }

    public boolean hasMacroId()
    {
        return StringUtils.isNotBlank(macroId);
    }

    public boolean isPageType()
    {
        return type.isPageType();
    }

    public boolean matchesName(String name) {
        return nameIdentifier != null && nameIdentifier.equals(name);
    }
}
