/*
 * Describes how one field or column of a ConfiForms view is shown: its name (which may hold a
 * "label:expression" pair), CSS, output format, filter, rules for empty or matching values,
 * restrictions, and whether it stands for an edit or view control. Static factories build
 * instances from plain names, string arrays, RegEntryDef lists, or entry-control settings. A
 * derived string key and a "complex" flag are computed from the mutable settings. Setters that
 * change name, label or hideIfEmpty rebuild the key, and setName also recomputes the flag.
 * RegEntryViewer lists can be checked for a field whose root name matches a definition.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import com.calnetor.confluence.plugins.confiforms.model.types.ActionButtonDef;
import com.calnetor.confluence.plugins.confiforms.model.types.EnrollRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.VotingMultiUserSelectRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ConfiFormField {
    private final String messageToShowWhenEmpty;
    private String name;
    private String labelOverride;
    private String outputFormat;
    private String filter;

    private final String css;

    private boolean hideIfEmpty;
    private final String hideIfMatches;
    private final boolean reverse;
    private boolean complex;

    /**
     * Three states: null is an ordinary field, TRUE an edit control, and FALSE a view control.
     * Only the second constructor can set it, and it is final afterward.
     */
    private final Boolean entryControl;
    private boolean editDisabled = false;
    private boolean withTooltip = false;

    private final String viewRestrictions;

    public static final String EDIT_CONTROL_NAME = "edit_control";
    public static final String VIEW_CONTROL_NAME = "view_control";

    /**
     * Built by setKey from name, outputFormat, css, hideIfEmpty and labelOverride. Filter,
     * restrictions and entryControl do not affect it.
     */
    private String _key;

    public ConfiFormField(String name, String css, boolean hideIfEmpty, String outputFormat, String filter,
                          String messageToShowWhenEmpty, String viewRestrictions, String hideIfMatches,
                          boolean reverse, boolean withTooltip) {
        this.name = name;
        this.css = css;
        this.hideIfEmpty = hideIfEmpty;
        this.messageToShowWhenEmpty = messageToShowWhenEmpty;
        this.entryControl = null;
        this.outputFormat = outputFormat;
        this.filter = filter;
        this.viewRestrictions = viewRestrictions;
        this.hideIfMatches = hideIfMatches;
        this.reverse = reverse;
        // The key is built only after every part it uses has been assigned. In this constructor
        // labelOverride is still null, so the key ends in the text "null".
        this.setKey();
        // Computed from getName, so for an expression name it is the label part before the colon
        // that is tested.
        this.complex = ValueFinder.isComplexFieldName(this.getName());
        this.withTooltip = withTooltip;
    }

    public ConfiFormField(String name, String css, String label, boolean hideIfEmpty, Boolean entryControl,
                          String outputFormat, String filter, String messageToShowWhenEmpty, String viewRestrictions,
                          String hideIfMatches, boolean reverse, boolean withTooltip) {
        this.name = name;
        this.css = css;
        this.labelOverride = label;
        this.hideIfEmpty = hideIfEmpty;
        this.messageToShowWhenEmpty = messageToShowWhenEmpty;
        this.entryControl = entryControl;
        this.outputFormat = outputFormat;
        this.filter = filter;
        this.viewRestrictions = viewRestrictions;
        this.hideIfMatches = hideIfMatches;
        this.reverse = reverse;
        this.setKey();
        this.complex = ValueFinder.isComplexFieldName(this.getName());
        this.withTooltip = withTooltip;
    }

    /**
     * Makes a plain field with every optional setting null or false and no entry-control role.
     */
    public static ConfiFormField create(String fieldName) {
        return new ConfiFormField(fieldName, null, false, null, null, null, null,
                null, false, false);
    }

    /**
     * Matches the definition's name against each viewer field's root name, the part before the
     * first dot. For example, a field "address.city" counts as present for a definition named
     * "address". Viewers whose field is null are skipped, and a null list or definition gives
     * false.
     */
    public static boolean hasFieldFor(List<RegEntryViewer> fields, RegEntryDef def) {
        if (fields != null && def != null) {
            for (RegEntryViewer viewer : fields) {
                if (viewer.getField() != null && def.getName().equals(viewer.getField().extractRootName())) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    public boolean isWithTooltip() {
        return this.withTooltip;
    }

    public boolean isEditDisabled() {
        return this.editDisabled;
    }

    public void setEditDisabled(boolean editDisabled) {
        this.editDisabled = editDisabled;
    }

    public String getViewRestrictions() {
        return this.viewRestrictions;
    }

    private void setKey() {
        // Plain concatenation with no separators, and null parts print as "null". For example,
        // name "a" with everything else null and hideIfEmpty false gives "anullnullfalsenull".
        this._key = this.name + this.outputFormat + this.css + this.hideIfEmpty + this.labelOverride;
    }

    /**
     * A default width applies only when no CSS is set. Tooltip fields and view controls get 60px,
     * and edit controls get 170px. The tooltip check comes first, so an edit control with a
     * tooltip also gets 60px. Ordinary fields with blank CSS return the stored value, which may be
     * null or whitespace.
     */
    public String getCss() {
        if (StringUtils.isBlank(this.css)) {
            if (this.isViewControl() || this.isWithTooltip()) {
                return "min-width:60px;width:60px;text-align: center;";
            }

            if (this.isEditControl()) {
                return "min-width:170px;width:170px;text-align: center;";
            }
        }

        return this.css;
    }

    public boolean isHideIfEmpty() {
        return this.hideIfEmpty;
    }

    public String getName() {
        // When isExpression holds, the text before the first colon is returned. For example,
        // "Total:price*qty" yields "Total", while the raw name is returned otherwise.
        return this.isExpression() ? this.getLabelFromExpression() : this.name;
    }

    public boolean isEntryControl() {
        return this.entryControl != null;
    }

    public boolean isEditControl() {
        // Relies on the three-state entryControl: TRUE means edit control and FALSE means view
        // control.
        return this.isEntryControl() && Boolean.TRUE.equals(this.entryControl);
    }

    public boolean isViewControl() {
        return this.isEntryControl() && Boolean.FALSE.equals(this.entryControl);
    }

    public String getOutputFormat() {
        return this.outputFormat;
    }

    /**
     * Equality compares only hideIfEmpty, css, outputFormat and the raw name. Two fields that
     * differ only in label, filter or control role are therefore equal even though their keys
     * differ. hashCode uses the same four values.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            ConfiFormField that = (ConfiFormField)o;
            return this.hideIfEmpty != that.hideIfEmpty ? false : (this.css != null ? this.css.equals(that.css) : that.css == null) && (this.outputFormat != null ? this.outputFormat.equals(that.outputFormat) : that.outputFormat == null) && (this.name != null ? this.name.equals(that.name) : that.name == null);
        } else {
            return false;
        }
    }

    public int hashCode() {
        int result = this.name != null ? this.name.hashCode() : 0;
        result = 31 * result + (this.css != null ? this.css.hashCode() : 0);
        result = 31 * result + (this.outputFormat != null ? this.outputFormat.hashCode() : 0);
        result = 31 * result + (this.hideIfEmpty ? 1 : 0);
        return result;
    }

    public void setLabelOverride(String label) {
        this.labelOverride = label;
        this.setKey();
    }

    public String getKey() {
        return this._key;
    }

    public String toString() {
        return "ConfiFormField{name='" + this.name + '\'' + ", outputFormat='" + this.outputFormat + '\'' + ", css='" + this.css + '\'' + ", hideIfEmpty='" + this.hideIfEmpty + '\'' + ", labelOverride='" + this.labelOverride + '\'' + '}';
    }

    public boolean isExpression() {
        return GeneralUtils.isExpression(this.name);
    }

    public String getAsExpression() {
        return this.isExpression() ? this.getExpression() : this.getName();
    }

    /**
     * Returns the part before the first colon whether or not the name counts as an expression. A
     * name without a colon comes back whole.
     */
    public String getLabel() {
        return this.getLabelFromExpression();
    }

    public String getLabelFromExpression() {
        int pos = this.name.indexOf(":");
        if (pos > -1) {
            return this.name.substring(0, pos);
        } else {
            return this.name;
        }
    }

    /**
     * Splits at the first colon only, so "Total:a:b" gives "a:b". Without a colon the whole name
     * is returned.
     */
    private String getExpression() {
        int pos = this.name.indexOf(":");
        if (pos > -1) {
            return this.name.substring(pos + 1);
        } else {
            return this.name;
        }
    }

    public String getNameOnly() {
        return this.getExpression();
    }

    /**
     * Each array element becomes a field with an empty label, no control role, and empty strings
     * in place of null settings.
     */
    public static List<ConfiFormField> toFields(String[] fieldsInExport) {
        List<ConfiFormField> fields = new ArrayList();

        for (String field : fieldsInExport) {
            fields.add(new ConfiFormField(field, null, "", false, null,
                    "", "", "", "", "", false, false));
        }

        return fields;
    }

    public static Collection<ConfiFormField> toFields(List<RegEntryDef> defs) {
        return toFields(defs, false, "", false);
    }

    public static ConfiFormField toField(RegEntryDef def) {
        // Wraps the definition in a one-element list and reuses the list conversion. The iterator
        // always has exactly one element to return.
        return toFields(Collections.nCopies(1, def), false, "", false).iterator().next();
    }

    public static ConfiFormField toField(RegEntryDef def, boolean hideIfEmpty, String hideIfMatches, boolean reverse) {
        return toFields(Collections.nCopies(1, def), hideIfEmpty, hideIfMatches, reverse).iterator().next();
    }

    public static Collection<ConfiFormField> toFields(List<RegEntryDef> defs, boolean hideIfEmpty) {
        return toFields(defs, hideIfEmpty, "", false);
    }

    /**
     * Each definition's name, CSS and restriction settings are carried over, and output format and
     * filter stay empty. Action buttons, voting multi-user selects and enroll definitions get an
     * empty label; every other type uses its title.
     */
    public static Collection<ConfiFormField> toFields(List<RegEntryDef> defs, boolean hideIfEmpty, String hideIfMatches, boolean reverse) {
        List<ConfiFormField> fields = new ArrayList();

        for (RegEntryDef def : defs) {
            String title = def.getTitle();
            if (def instanceof ActionButtonDef || def instanceof VotingMultiUserSelectRegEntryDef || def instanceof EnrollRegEntryDef) {
                title = "";
            }

            fields.add(new ConfiFormField(def.getName(), def.getCss(), title, hideIfEmpty,
                    null, "", "", "", def.getRestrictionsSettings(), hideIfMatches,
                    reverse, false));
        }

        return fields;
    }

    public boolean hasCss() {
        return StringUtils.isNotBlank(this.css);
    }

    public static ConfiFormField createEntryControl(boolean editControl, String css, String label,
                                                    String viewRestrictions, String hideIfMatches, boolean reverse,
                                                    boolean compactOrSingleOption) {
        // A null label becomes an empty string, so hasLabelOverride reports false for both cases.
        label = StringUtils.isEmpty(label) ? "" : label;
        // The name is the literal edit_control or view_control value, and the control role follows
        // editControl. compactOrSingleOption is stored as withTooltip, which also selects the 60px
        // default CSS.
        return new ConfiFormField(editControl ? "edit_control" : "view_control", css, label, false,
                Boolean.valueOf(editControl), "", "", "", viewRestrictions,
                hideIfMatches, reverse, compactOrSingleOption);
    }

    public void setName(String name) {
        this.name = name;
        this.setKey();
        // Recomputed on every rename, because both the key and the complex flag depend on the
        // name.
        this.complex = ValueFinder.isComplexFieldName(this.getName());
    }

    /**
     * Returns the text before the first dot, so "a.b.c" gives "a". A name without a dot is
     * returned unchanged.
     */
    public String extractRootName() {
        String fieldName = this.name;
        if (fieldName.indexOf('.') > -1) {
            int dotpos = fieldName.indexOf('.');
            if (dotpos > -1) {
                return fieldName.substring(0, dotpos);
            }
        }

        return fieldName;
    }

    public String getLabelOverride() {
        return this.labelOverride;
    }

    public boolean hasLabelOverride() {
        return StringUtils.isNotBlank(this.labelOverride);
    }

    public String getNameFlattened() {
        // Dots, spaces and parentheses in the display name each become an underscore. For example,
        // "Sum(a.b)" becomes "Sum_a_b_".
        return this.getName().replaceAll("\\.", "_").replaceAll(" ", "_").replaceAll("\\)", "_").replaceAll("\\(", "_");
    }

    public String getNameFlattenedAndCleaned() {
        // Applies to the flattened name, so the final trim is what changes its result.
        return StringUtils.replace(StringUtils.replace(this.getNameFlattened(), "(", ""), ")", "").trim();
    }

    public boolean isSimple() {
        return !this.isComplex();
    }

    public boolean isComplex() {
        return this.complex;
    }

    public String getMessageToShowWhenEmpty() {
        return this.messageToShowWhenEmpty;
    }

    public boolean hasDefaultValueMessage() {
        return StringUtils.isNotBlank(this.messageToShowWhenEmpty);
    }

    public String getHideIfMatches() {
        return this.hideIfMatches;
    }

    public boolean isReverse() {
        return this.reverse;
    }

    public void setHideIfEmpty(boolean hideIfEmpty) {
        this.hideIfEmpty = hideIfEmpty;
        // hideIfEmpty is part of the key, so the key is rebuilt here as well.
        this.setKey();
    }

    public String getFilter() {
        return this.filter;
    }

    public String getFilterEncoded() {
        // A blank filter yields an empty string; any other filter is Base64-encoded through
        // MacroUtils.
        return StringUtils.isBlank(this.filter) ? "" : MacroUtils.base64Encode(this.filter);
    }
}
