/*
 * Renders and resolves a form field whose stored value is the id of an entry in another form,
 * picked through a chain of dependent dropdowns. SmartClassifier parses the field's "values"
 * setting into a page id, a form name and an ordered list of classifier field names. asHtml uses
 * these to load that form's entries (or the preset ones) and field definitions, and may sort the
 * entries. It then emits one select per classifier field, plus a hidden input and a hidden JSON
 * data set that client-side scripts filter against. For display, export and validation,
 * tryToLoadChosenValue looks the stored id up again and joins the captions of its classifier
 * fields with " > ".
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryValueReference;
import com.calnetor.confluence.plugins.confiforms.model.SortingType;
import com.calnetor.confluence.plugins.confiforms.service.FieldProperty;
import com.calnetor.confluence.plugins.confiforms.service.RequestCacheableStorageManager;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.util.ComparatorFactory;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SmartClassifierEntryDef extends RegEntryDef implements SmartClassifierDefType {

    /**
     * Null means asHtml keeps entries in storage order; when set, its reverse flag picks one
     * direction for every sort key.
     */
    private SortingType sort;
    /**
     * When non-null, asHtml uses these entries instead of loading them from storage.
     */
    private List<RegEntry> presetEntries;

    protected SmartClassifierEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    @Override
    public String getType() {
        return "smartclass";
    }

    /**
     * Supplies sort keys to ComparatorFactory for either a RegEntry or another object, resolving
     * the named field through the given definitions.
     */
    public static class RegEntryValueExtractor implements ComparatorFactory.ValueExtractor {
        private final List<RegEntryDef> defs;
        private final boolean withProbing;
        private final UserServiceContext userServiceContext;

        public RegEntryValueExtractor(List<RegEntryDef> defs, boolean withProbing, UserServiceContext userServiceContext) {
            this.defs = defs;
            this.withProbing = withProbing;
            this.userServiceContext = userServiceContext;
        }

        @Override
        public Object getValue(Object obj, String fieldName) {
            RegEntryDef def = RegEntryDef.findDefinition(defs, fieldName);
            // Objects that are not RegEntry are resolved against a fresh empty RegEntry, so
            // lookups have an entry to work with.
            String fieldValue = obj instanceof RegEntry ? ValueFinder.lookupFieldValue((RegEntry) obj, fieldName, def, defs, userServiceContext, true, false) : ValueFinder.findFieldValue(new RegEntry(), defs, obj, fieldName, def, userServiceContext, true, false);
            if (def instanceof ConvertableToNumeric && !FieldProperty.create(fieldName).isComplex() && GeneralUtils.isNumber(fieldValue)) {
                return ((ConvertableToNumeric)def).toNumeric(fieldValue, true);
            }
            if (def != null && def.isFile()) {
                return FileRegEntryDef.getAttachmentName(fieldValue);
            }
            if (def != null && def.isAutoField() && obj instanceof RegEntry) {
                return ((RegEntry)obj).getValueForExport(fieldName, defs,userServiceContext);
            }
            if (def != null && def.getType().equals("status") && !ValueFinder.isComplexFieldName(fieldName)) {
                return def.getValueForExport(fieldValue);
            }

            return withProbing ? tryAsNumberOrAsIs(fieldValue) : fieldValue;
        }
    }

    /**
     * Turns a number-like string into a Long when it parses as one, else into a Double. For
     * example "42" gives Long 42 and "4.5" gives Double 4.5. A string that NumberUtils accepts but
     * neither parser does, and any non-numeric string, comes back unchanged.
     */
    public static Object tryAsNumberOrAsIs(String fv) {
        if (NumberUtils.isNumber(fv)) {
            try {
                return Long.parseLong(fv);
            } catch (Exception e) {
                try {
                    return Double.parseDouble(fv);
                } catch (Exception e1) {
                    return fv;
                }
            }
        }
        return fv;
    }

    @Override
    public void presetValues(List<RegEntry> entries) {
        // A null list is stored as an empty list, so asHtml then shows no options rather than
        // falling back to storage.
        this.presetEntries = entries == null ? new ArrayList<RegEntry>() : entries;
    }

    @Override
    protected String asHtml(String value) {
        SmartClassifier cl = SmartClassifier.createClassifier(getValues().get("values"));
        Page page = (Page) userServiceContext.getPageManager().getPage(cl.getPageId());
        // The entries are sorted in place below, so a preset list passed to presetValues is
        // reordered for its owner as well.
        List<RegEntry> entries = presetEntries == null ? new RequestCacheableStorageManager(userServiceContext.getStorageManager()).findAll(page, cl.getFormName()).getEntries() : presetEntries;

        List<RegEntryDef> defs = new ArrayList<RegEntryDef>();

        // If the definitions cannot be read, defs stays empty. Labels are then omitted, and
        // captions fall back to each entry's own export value.
        try {
            defs.addAll(MacroUtils.findFieldDefs(new DefaultConversionContext(page.toPageContext()), cl.getFormName(), page.getBodyAsString(), userServiceContext));
        } catch (Exception e) {}

        if (sort != null) {
            String[] classifierFieldNames = prepareForSorting(cl, userServiceContext);
            // The first attempt compares probed numeric keys. If that comparator throws, the list
            // is sorted again using plain string keys.
            try {
                Collections.sort(entries, ComparatorFactory.getComparator(classifierFieldNames, getOrdering(cl, sort.isReverse()), new RegEntryValueExtractor(defs,true,userServiceContext)));
            } catch (Exception e) {
                Collections.sort(entries, ComparatorFactory.getComparator(classifierFieldNames, getOrdering(cl, sort.isReverse()), new RegEntryValueExtractor(defs,false,userServiceContext)));
            }
        }

        StringBuilder html = new StringBuilder();
        List<String> prevClassifierFieldNames = new ArrayList<String>();
        String[] classifierFieldNames = cl.getClassifierFieldNames();

        // Each select depends on the fields before it. prevClassifierFieldNames grows by one field
        // per pass, and getOptions filters on all but the current field.
        for (int i = 0; i < classifierFieldNames.length; i++) {
            String classifierFieldName = classifierFieldNames[i];
            if (html.length() > 0) {
                html.append("<br/>");
            }
            String nextClassifierFieldName = (i + 1) < classifierFieldNames.length ? classifierFieldNames[(i + 1)] : null;
            prevClassifierFieldNames.add(classifierFieldName);

            // Labels appear only when there are two or more classifier fields. With no chosen
            // value, every select after the first starts hidden. Each select except the last calls
            // filterClassifierChoices on change to refill the next one; the last calls
            // setClassifierValue.
            html.append(classifierFieldNames.length > 1 ? getLabelFor(classifierFieldName, defs, (StringUtils.isBlank(value) && i > 0)  ) : "").append("<select ").append(getCssAsStyle(css)).append(" data-classifiers=\"").append(GeneralUtils.encodeBase64String(getDependentOfClassifierFieldNames(prevClassifierFieldNames))).append("\"").append(" style=\"margin-top:5px;").append((StringUtils.isBlank(value) && i > 0 ? "display:none" : "")).append("\"").append(nextClassifierFieldName != null ? " onchange=\"filterClassifierChoices('" +name+ "','" + classifierFieldName + "','" + nextClassifierFieldName + "', this.form)\" " : " onchange=\"setClassifierValue('" + name + "','" + classifierFieldName + "', this.form)\" ").append(" class=\"select\" name=\"").append(name).append("_").append(classifierFieldName).append("\" id=\"i_").append(name).append("_").append(classifierFieldName).append("\">").append(getOptions(entries, classifierFieldName, value, prevClassifierFieldNames,defs)).append("</select> ");
        }

        // The hidden input carries the field's real name and receives the chosen entry id; the
        // selects are named name_field so they stay separate from it.
        html.append("<input ").append(getCssAsStyle(css)).append(" data-type=\"smart-classifier\" type=\"hidden\"  id=\"i_" + name + "\" data-id=\"i_").append(name).append("Holder\" name=\"").append( name).append("\"").append(" title=\"").append(title).append("\"").append(value != null && !value.trim().isEmpty() ? " value=\"" + GeneralUtils.escapeXml(value) + "\"" : "").append("/>");
        // The JSON of every entry's classifier values, captions and ids is placed in a hidden
        // span, escaped so it can sit inside the markup.
        html.append("<span id=\"i_").append(name).append("HolderJSON\" style=\"display:none\">").append(GeneralUtils.escapeXml(getDataSetAttribute(entries, classifierFieldNames, defs), true)).append("</span>");
        html.append("<span id=\"i_").append(name).append("_span\" style=\"display:none; color:green\" alt=\"Successfully selected\" title=\"Successfully selected\" class=\"aui-icon cf-field-icon cf-field-icon-classifier aui-icon-small aui-iconfont-success\"></span>");
        html.append("<span id=\"i_").append(name).append("_span_error\" style=\"display:none; color:red\" alt=\"Continue to select options\" title=\"Continue to select options\" class=\"aui-icon cf-field-icon cf-field-icon-classifier aui-icon-small aui-iconfont-error\"></span>");
        return html.toString();
    }

    /**
     * Expands each classifier field into the dotted key used for sorting. For example, with fields
     * "country,city", where city is a smart classifier over "region,town", the result is country,
     * city.region, city.town. A smart def gives name.referencedField. Fields whose page cannot be
     * found are dropped.
     */
    private String[] prepareForSorting(SmartClassifier smartClassifier, UserServiceContext userServiceContext) {
        List<String> names = new ArrayList<String>();

        String[] classifierFieldNames = smartClassifier.getClassifierFieldNames();
        if (classifierFieldNames != null) {
            for (String name : classifierFieldNames) {
                AbstractPage abstractPage = userServiceContext.getPageManager().getAbstractPage(smartClassifier.getPageId());
                if (abstractPage != null) {
                    List<RegEntryDef> defs = new ArrayList<RegEntryDef>();

                    try {
                        // A failed definition lookup leaves defs empty, so the field is sorted by
                        // its plain name.
                        defs.addAll(MacroUtils.findFieldDefs(new DefaultConversionContext(new PageContext(abstractPage)), smartClassifier.getFormName(), abstractPage.getBodyAsString(), userServiceContext,true));
                    } catch (Exception e) {}

                    RegEntryDef def = RegEntryDef.findDefinition(defs, name);
                    if (def != null && def.getClass().equals(SmartClassifierEntryDef.class)) {
                        SmartClassifier cl = SmartClassifier.createClassifier(def.getValues().get("values"));
                        String[] subNames = cl.getClassifierFieldNames();
                        for (String sname : subNames) {
                            names.add(name + "." + sname);
                        }
                    } else if (def != null && def.isSmartDef()) {
                        RegEntryValueReference smartDefRef = def.getSmartDefRef();
                        String fieldName = smartDefRef.getFieldName();
                        names.add(name + "." + fieldName);
                    } else {
                        names.add(name);
                    }
                }
            }
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * Returns an empty string when the field has no definition. The label's for attribute matches
     * the id given to the select in asHtml.
     */
    private String getLabelFor(String classifierFieldName, List<RegEntryDef> defs, boolean hide) {
        RegEntryDef def = RegEntryDef.findDefinition(defs, classifierFieldName);
        if (def == null) {
            return "";
        }
        return "<label style=\"width:140px;" + (hide ? "display:none" : "display: block;") + "\" id=\"i_labelfor_" + name + "_" + classifierFieldName + "\" for=\"i_" + name + "_" + classifierFieldName + "\">" + tryAsLink(def.getTitle()) + "</label>";
    }

    /**
     * Builds one flag per classifier field, all set to the same direction; for example, three
     * fields with reverse true give {true, true, true}.
     */
    private boolean[] getOrdering(SmartClassifier classifier, boolean reverse) {
        boolean[] ordering = new boolean[classifier.getClassifierFieldNames().length];
        for (int i = 0; i < classifier.getClassifierFieldNames().length; i++) {
            ordering[i] = reverse;
        }
        return ordering;
    }

    /**
     * For example, ["country","city"] becomes [{"name":"country"},{"name":"city"}]. asHtml then
     * Base64-encodes it into data-classifiers.
     */
    private String getDependentOfClassifierFieldNames(List<String> fieldNames) {
        JSONArray jsonArray = new JSONArray();
        if (!fieldNames.isEmpty()) {
            for (String fieldName : fieldNames) {
                jsonArray.put(new JSONObject()
                        .put("name", fieldName));
            }
        }
        return jsonArray.toString();
    }

    /**
     * Returns an empty string, not "[]", when there are no entries. Each object holds the raw
     * value and a field_caption for every classifier field, plus the entry id. For example:
     * {"country":"FR","country_caption":"France","id":"..."}.
     */
    private String getDataSetAttribute(List<RegEntry> entries, String[] classifierFieldNames, List<RegEntryDef> defs) {
        if (entries == null || entries.size() == 0) {
            return "";
        }

        JSONArray jsonArray = new JSONArray();

        for (RegEntry entry: entries) {
           JSONObject jsonObject = new JSONObject();

            for (int i = 0; i < classifierFieldNames.length; i++) {
                String classifierFieldName = classifierFieldNames[i];

                jsonObject.put(classifierFieldName, entry.getFieldValue(classifierFieldName) );

                RegEntryDef def = RegEntryDef.findDefinition(defs, classifierFieldName);
                String fieldCaption = def != null ?  def.getValueForExport(entry.getFieldValue(classifierFieldName)) : entry.getValueForExport(classifierFieldName,defs,userServiceContext);
                jsonObject.put(classifierFieldName + "_caption", fieldCaption );
            }
            jsonObject.put("id",entry.getId()) ;
            jsonArray.put(jsonObject);
        }
        return jsonArray.toString();
    }

    /**
     * Builds the options for one select. An entry is offered only if it agrees with the chosen
     * entry on every earlier field in classifierFieldNames. Equal caption and value pairs collapse
     * into one option, kept in the order first seen, which is the sorted order when sorting ran.
     */
    private String getOptions(List<RegEntry> entries, String fieldName, String entryId, List<String> classifierFieldNames,List<RegEntryDef> defs) {
        StringBuilder sb = new StringBuilder();
        String entryValue = null;
        RegEntry selectedEntry = null;
        // The loop does not stop at the first match, so if ids repeat, the last matching entry
        // becomes the selection.
        if (StringUtils.isNotBlank(entryId)) {
            for (RegEntry entry: entries) {
                if (entry.getId().equals(entryId)) {
                    selectedEntry = entry;
                }
            }
        }

        Set<Dropdown> uniqueValues = new LinkedHashSet<>();
        for (RegEntry entry: entries) {
            String fieldValue = entry.getFieldValue(fieldName);
            RegEntryDef def = RegEntryDef.findDefinition(defs, fieldName);
            String fieldCaption = def != null ?  def.getValueForExport(fieldValue) : entry.getValueForExport(fieldName, defs, userServiceContext);

            if (StringUtils.isNotBlank(entryId) && entry.getId().equals(entryId)) {
                entryValue = fieldValue;
            }

            if (matchesTheSelected(entry, fieldName, selectedEntry, classifierFieldNames)) {
                uniqueValues.add(new Dropdown(fieldCaption, fieldValue));
            }
        }

        // A leading empty option lets the select show that nothing has been chosen yet.
        sb.append("<option></option>");

        for (Dropdown dd : uniqueValues) {
            sb.append("<option ").append(dd.getValue() != null && dd.getValue().equals(entryValue) ? " selected=\"selected\" " : "").append(" value=\"").append(GeneralUtils.escapeXml(dd.getValue())).append("\">").append(GeneralUtils.escapeXml(dd.getCaption())).append("</option>");
        }
        return sb.toString();
    }

    public void setSort(SortingType sort) {
        this.sort = sort;
    }

    public SortingType getSort() {
        return sort;
    }

    /**
     * Holds one option's caption and value. Equality and hashing use both, so the same value under
     * two captions gives two options; ordering compares captions only.
     */
    static class Dropdown implements Comparable {
        private String value;
        private String caption;

        Dropdown(String caption, String value) {
            this.caption = caption;
            this.value = value;
        }

        String getCaption() {
            return caption;
        }

        String getValue() {
            return value;
        }

        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Dropdown dropdown = (Dropdown) o;

            if (caption != null ? !caption.equals(dropdown.caption) : dropdown.caption != null) return false;
            return value != null ? value.equals(dropdown.value) : dropdown.value == null;

        }

        public int hashCode() {
            int result = value != null ? value.hashCode() : 0;
            result = 31 * result + (caption != null ? caption.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return new StringBuilder()
                    .append("Dropdown{")
                    .append("caption='").append(caption).append('\'')
                    .append(", value='").append(value).append('\'')
                    .append('}')
                    .toString();
        }

        @Override
        public int compareTo(Object o) {
            return getCaption().compareTo(((Dropdown)o).getCaption());
        }
    }

    /**
     * Skips fieldName and requires every other listed field to be equal to the chosen entry's
     * value. With no chosen entry, or a null field value, the exception path returns false. So
     * with no selection the first select lists all values and later ones list none.
     */
    private static boolean matchesTheSelected(RegEntry entry, String fieldName, RegEntry selectedEntry, List<String> classifierFieldNames) {
        boolean matches = true;
        for (String classifierField: classifierFieldNames) {
            if (!classifierField.equals(fieldName)) {
                try {
                    if (!entry.getFieldValue(classifierField).equals(selectedEntry.getFieldValue(classifierField))) {
                        matches = false;
                    }
                } catch (Exception e) {
                    matches = false;
                }
            }
        }
        return  matches;
    }

    @Override
    protected String asReadOnlyHtml(String value, String cssStyle, boolean withDescriptionAsTooltip) {
        String toShow = tryToLoadChosenValue(value, false);
        // A blank stored value renders nothing. Otherwise the resolved " > " path is escaped and
        // shown in a span.
        return value != null && value.trim().length() != 0  ? ("<span " + getCssAsStyleAndClasses(cssStyle) + getTooltip(withDescriptionAsTooltip) + " id=\"i_sel_" + name + "\">" + GeneralUtils.escapeXml(toShow) + "</span>") : "";
    }

    @Override
    public String getValueForExport(String value) {
        return tryToLoadChosenValue(value,  false);
    }

    /**
     * Resolves an entry id into a path such as "Europe > France > Paris", skipping blank captions.
     * The direct flag is passed on to findById. If any step throws, the text built so far is
     * returned, which may be empty or partial.
     */
    private String tryToLoadChosenValue(String value, boolean direct) {
        StringBuilder sb = new StringBuilder();
        try {
            if (StringUtils.isNotBlank(value)) {
                SmartClassifier cl = SmartClassifier.createClassifier(getValues().get("values"));
                Page page = (Page) userServiceContext.getPageManager().getPage(cl.getPageId());
                if (page != null) {
                    RegEntry entry = new RequestCacheableStorageManager(userServiceContext.getStorageManager()).findById(page, cl.getFormName(), value, direct);
                    if (entry != null) {
                        List<RegEntryDef> defs = MacroUtils.findFieldDefs(new DefaultConversionContext(page.toPageContext()), cl.getFormName(), page.getBodyAsString(), userServiceContext, true);
                        String[] classifierFieldNames = cl.getClassifierFieldNames();
                        for (String classifierFieldName: classifierFieldNames) {
                            RegEntryDef def = RegEntryDef.findDefinition(defs, classifierFieldName);

                            String fieldCaption = "";

                            // For a smart def, the caption is read through its referenced field.
                            // Otherwise it is read as this field's name followed by the classifier
                            // field name.
                            if (def != null && def.isSmartDef()) {
                                fieldCaption = ValueFinder.lookupFieldValue(entry, classifierFieldName + "." + def.getSmartDefRef().getFieldName(), def, defs, userServiceContext, true, true);
                            } else {
                                fieldCaption = ValueFinder.lookupFieldValue(entry, name + "." + classifierFieldName, def, defs, userServiceContext, true, true);
                            }

                            // When the lookup finds nothing, the caption falls back to the
                            // definition's export form of the raw value, or to the entry's own
                            // export value if there is no definition.
                            if (StringUtils.isBlank(fieldCaption)) {
                                fieldCaption = def != null ?  def.getValueForExport(entry.getFieldValue(classifierFieldName)) : entry.getValueForExport(classifierFieldName,  defs, userServiceContext);
                            }
                            if (StringUtils.isNotBlank(fieldCaption)) {
                                if (sb.length() > 0) {
                                    sb.append(" > ");
                                }
                                sb.append(fieldCaption);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return sb.toString();
    }

    public static class SmartClassifier {

        /**
         * Stays 0 when the setting carries no page id that can be read.
         */
        private long pageId;
        private String formName;
        private String[] classifierFieldNames;

        public String[] getClassifierFieldNames() {
            // Never returns null, so callers can loop over the result without a check.
            return classifierFieldNames == null ? new String[] {} : classifierFieldNames;
        }

        /**
         * Yields null when no field names are set, because the index error or null dereference is
         * caught.
         */
        private String getLastFieldName() {
            try {
                return classifierFieldNames[classifierFieldNames.length - 1];
            } catch (Exception e) {
                return null;
            }
        }

        public String getFormName() {
            return formName;
        }

        public long getPageId() {
            return pageId;
        }


        /**
         * Two formats are read. "[123:Orders]a,b" gives page 123, form Orders and fields a and b.
         * "[123|Orders|a,b]" gives the same, with the text between the first and last characters
         * split on "|". A non-numeric id in the colon form leaves page 0 and a null form but still
         * sets the fields. With fewer than three "|" parts, only the page and form are set. Input
         * not starting with "[" yields an empty classifier.
         */
        public static SmartClassifier createClassifier(String values) {
            SmartClassifier smartClassifier = new SmartClassifier();
            if (values != null && values.startsWith("[")) {
                int endOfMeta = values.indexOf("]");
                if (endOfMeta > -1) {
                    String[] pageIdAndFormName = values.substring(1,endOfMeta).split(":");
                    if (pageIdAndFormName.length == 2 ) {
                        if (GeneralUtils.isLongNumber(pageIdAndFormName[0])) {
                            smartClassifier.pageId = Long.parseLong(pageIdAndFormName[0]);
                            smartClassifier.formName = pageIdAndFormName[1];
                        }
                        String substring = values.substring(endOfMeta + 1);
                        smartClassifier.classifierFieldNames = StringUtils.isBlank(substring) ? new String[] {} : substring.split(",");
                    } else {
                        String[] classifierConfig = StringUtils.splitByWholeSeparatorPreserveAllTokens(values.substring(1, values.length()-1), "|");
                        // [<page id>|<form name>|<classifier field names>]
                        if (classifierConfig.length > 2) {
                            smartClassifier.pageId = NumberUtils.toLong(classifierConfig[0], 0);
                            smartClassifier.formName = classifierConfig[1];
                            smartClassifier.classifierFieldNames = StringUtils.isBlank(classifierConfig[2]) ? new String[] {} : classifierConfig[2].split(",");
                        } else if (classifierConfig.length > 0) {
                            smartClassifier.pageId = NumberUtils.toLong(classifierConfig[0], 0);
                            smartClassifier.formName = classifierConfig.length > 1 ? classifierConfig[1] : "";
                        }
                    }
                }
            }
            return smartClassifier;
        }

        public RegEntryValueReference toRegEntryValueReference() {
            // The field names are joined with commas and trimmed, through asRaw, so " a, b"
            // becomes "a,b".
            return new RegEntryValueReference(String.valueOf(pageId), formName, asRaw(classifierFieldNames), true, "ASC", "");
        }

        @SuppressWarnings("Duplicates")
        private String asRaw(String[] fieldNames) {
            StringBuilder sb = new StringBuilder();
            if (fieldNames != null) {
                for (String fieldName: fieldNames) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(fieldName.trim());
                }
            }
            return sb.toString();
        }
    }

    @Override
    public boolean isValid(String value) {
        String labelValue = tryToLoadChosenValue(value,  true);
        return validation == null ||   "[unique]".equals(validation) ||
                (value != null && Pattern.compile(validation.replace("[unique]",""), Pattern.CASE_INSENSITIVE).matcher(value).matches()) ||
                (StringUtils.isNotBlank(labelValue) && Pattern.compile(validation.replace("[unique]",""), Pattern.CASE_INSENSITIVE).matcher(labelValue).matches());

    }

    @Override
    public int getHeight() {
        Map<String, String> values = getValues();
        if (values != null) {
            SmartClassifier cl = SmartClassifier.createClassifier(values.get("values"));
            if (cl.getClassifierFieldNames() != null && cl.getClassifierFieldNames().length > 0) {
                return 25 + (cl.getClassifierFieldNames().length * 55);
            }
        }
        return 140;
    }
}
