/*
 * Shows a select value as an AUI lozenge whose colour class depends on the option's position among
 * the non-blank option ids. Editing is inherited unchanged from the select field.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * A drop-down whose value is shown as a status lozenge. The options' position picks the colour:
 * the first is the default grey, then "current", "success", "moved", "error", "complete".
 */
public class StatusRegEntryDef extends SelectRegEntryDef {

    /**
     * The first entry is empty and gives the plain lozenge. The six entries are reused in a cycle
     * for later positions.
     */
    private static final String[] LOZENGES = {"", "aui-lozenge-current", "aui-lozenge-success", "aui-lozenge-moved", "aui-lozenge-error", "aui-lozenge-complete"};

    public StatusRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css,
                             String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip) {
        if (StringUtils.isBlank(value)) {
            return "";
        }
        List<String> ids = new ArrayList<>(getValues().keySet());
        // Blank ids, such as an empty choice, are removed so that the first real option is
        // position 0.
        ids.removeIf(StringUtils::isBlank);
        // A value that is not among the options gives -1, which is clamped to 0 (grey). With
        // options a, b, c, the value "c" is position 2 and gets aui-lozenge-success. A seventh
        // option is position 6, and 6 % 6 = 0 gives grey again.
        int position = Math.max(0, ids.indexOf(value));
        // A value with no matching option is shown as itself.
        String label = getValues().containsKey(value) ? getValues().get(value) : value;
        return "<span " + getTooltip(withDescriptionAsTooltip) + getCssAsStyleAndClasses(css) + " id=\"i_sel_" + name + "\"><span class=\"aui-lozenge "
                + LOZENGES[position % LOZENGES.length] + "\">" + GeneralUtils.xssOWASPSafe(label) + "</span></span>";
    }

    @Override
    public String getType() {
        return FIELD_DEF_TYPE_STATUS;
    }
}
