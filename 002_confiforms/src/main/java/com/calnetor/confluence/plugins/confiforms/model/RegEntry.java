/*
 * Holds one form record: the standard fields (id, createdBy, ownedBy, created, recordId) sit in
 * their own members, and the user fields sit in an ordered name-to-string map. The factory methods
 * build entries from one key/value, a map, a JSON object or a preset parameter string. The map,
 * JSON and preset paths go through the private setFieldValue, which sends id-like keys to the id
 * and ownedBy to the owner list. Reads start at getFieldValue, which checks the map first and then
 * the standard and pseudo names. getAdvancedFieldValue adds per-definition behaviour (formula,
 * auto number, hidden default, section title) before handing off to ValueFinder, and the CSV
 * helpers build export rows and headers from these reads. An entry counts as unsaved while its id
 * is blank, and tempId is its reference until then.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.calnetor.confluence.plugins.confiforms.AbstractConfiFormMacro;
import com.calnetor.confluence.plugins.confiforms.ConfiFormFieldDefinitionMacro;
import com.calnetor.confluence.plugins.confiforms.action.SaveAction;
import com.calnetor.confluence.plugins.confiforms.model.types.AutoRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.FormulaRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.HiddenRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiOwnerRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiUserSelectRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.PasswordRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.SectionRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.model.types.TextRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.FieldProperty;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.service.db.WSMapping;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.Parameters;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Generic form entry: the standard fields (id, createdBy, ownedBy, created,
 * recordId) plus a map of field name to field value.
 */
public class RegEntry implements Serializable {

    /**
     * createFromPreset calls this once for each preset value, after the placeholders are replaced;
     * whatever it returns is stored in place of the value.
     */
    public static interface RegEntryValueTransformer {
        public String onValue(String fieldName, String value);
    }

    /**
     * setFieldValue also accepts this key and its all-lowercase form "entryid" as the entry id.
     */
    public final static String REGFORM_ENTRY_ID = "entryId";
    public final static String REGENTRY_ID_FOR_TEMPLATE = "REGENTRY_ID_IN_TEMPLATE_TO_REPLACE";
    /**
     * SimpleDateFormat pattern for getDateCreatedFormatted, and the fallback when
     * getDateCreatedFormattedAs gets a blank pattern.
     */
    public final static String FORMAT= "yyyy-MM-dd HH:mm";
    /**
     * processValue puts this in for the [user.name] and [user.fullName] placeholders when no user
     * is given.
     */
    public static final String ANONYMOUS_USER = "Anonymous";
    /**
     * Built from getAllStandardFields, so unlike getSystemFields it includes recordId. It can be
     * filled before the SF_ constants below because they are compile-time constants that are
     * inlined into the array.
     */
    public static final LinkedHashSet<String> SYSTEM_FIELDS_SET = new LinkedHashSet<String>(Arrays.asList(getAllStandardFields()));

    /**
     * A blank or null id makes isUnsaved true, and createFromMap and createFromJson then derive an
     * id from a signature.
     */
    protected String id = ""; // empty until the entry has an id
    /**
     * XStream does not write this field, so an entry read back through XStream has a null tempId
     * and getTempIdOrId returns null while its id is blank.
     */
    @XStreamOmitField
    protected String tempId; // temporary reference for entries that have no id yet
    /**
     * Zero means no record number yet: hasRecordIdSet is false and auto-number fields read as an
     * empty string.
     */
    protected int recordId;
    /**
     * Comma-separated usernames; isOwnedBy trims each part, but getOwnedByList and addOwner keep
     * the parts as written.
     */
    protected String ownedBy;
    protected String createdBy;
    /**
     * Milliseconds since the epoch; the date getters treat zero or less as having no creation
     * time.
     */
    protected long created;
    /**
     * Insertion order is kept, which getFieldValueByIndex, asJSON and expandAsString depend on.
     */
    protected Map<String, String> fields = new LinkedHashMap<String, String>(); // field->value map of field name to values

    public static final String SF_ID = "id";
    /**
     * getFieldValue returns this name as its own value when no map field has the name.
     */
    public static final String SF_FUNC = "_func";
    public static final String SF_META = "meta";
    public static final String SF_RECORD_ID = "recordId";
    public static final String SF_CREATED_BY = "createdBy";
    public static final String SF_OWNED_BY = "ownedBy";
    public static final String SF_CREATED_WHEN = "created";

    /**
     * The new entry has an empty id and so is unsaved, and the random tempId lets callers refer to
     * it before it gets an id.
     */
    public RegEntry() {
        tempId = UUID.randomUUID().toString();
    }

    /**
     * Used by createCopy; the copy's tempId is the id, not the source's tempId.
     */
    RegEntry(String id) {
        this.id = id;
        this.tempId = id;
    }

    /**
     * The id is trimmed, so an id of only whitespace leaves the entry unsaved.
     */
    public static RegEntry createRegEntryWithId(String entryId) {
        RegEntry regEntry = new RegEntry();
        regEntry.setId(GeneralUtils.unnullify(entryId).trim());
        return regEntry;
    }

    /**
     * A null name adds nothing, and the result is then an empty unsaved entry.
     */
    public static RegEntry createFromKeyValue(String name, String value) {
        RegEntry regEntry = new RegEntry();
        regEntry.addFieldValue(name, value);
        return regEntry;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    /**
     * Keeps the caller's map itself, so later changes the caller makes to it show up in this
     * entry.
     */
    public void setFields(Map<String, String> fields) {
        this.fields = fields;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Unique identifier for entry
     */
    public String getId() {
        return id;
    }

    /**
     * Returns the live map; getRaw gives a read-only view of the same map.
     */
    public Map<String, String> getFields() {
        return fields;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    /**
     * Null names are dropped, while null values are stored and replace any earlier value under
     * that name.
     */
    public void addFieldValue(String name, String value) {
        if (name != null) {
            fields.put(name, value);
        }
    }

    /**
     * An id of only whitespace also counts as unsaved.
     */
    public boolean isUnsaved() {
        return this.id == null || this.id.trim().isEmpty();
    }

    public boolean isSaved() {
        return !isUnsaved();
    }

    /**
     * Null when created is zero or negative.
     */
    public Date getDateCreated() {
        return getCreated() > 0 ? new Date(getCreated()) : null;
    }

    public String getDateCreatedFormatted() {
        return getDateCreatedFormattedAs(FORMAT);
    }

    /**
     * A new formatter is built on each call because SimpleDateFormat is not thread-safe. For
     * example, format "dd.MM.yyyy" gives "05.03.2020" for a time on that day, and the result is ""
     * when created is not set.
     */
    public String getDateCreatedFormattedAs(String format) {
        return getCreated() > 0 ? new SimpleDateFormat(StringUtils.isEmpty(format) ? FORMAT : format).format(getDateCreated()) : "";
    }

    /**
     * Exact, case-sensitive match; an entry with a null createdBy never matches.
     */
    public boolean isCreatedBy(String username) {
        return createdBy != null && createdBy.equals(username);
    }

    /**
     * Each comma-separated owner is trimmed before the exact comparison, so ownedBy "alice, bob"
     * matches "bob". If no owner matches, an unsaved entry still counts as owned by any non-blank
     * username.
     */
    public boolean isOwnedBy(String username) {
        if (StringUtils.isNotBlank(username) && ownedBy != null) {
            String[] owners = ownedBy.split(",");
            for (String owner : owners) {
                if (owner.trim().equals(username)) {
                    return true;
                }
            }
        }
        return isUnsaved() && StringUtils.isNotBlank(username);
    }

    /**
     * Joins the JSON lookup of each non-blank, trimmed owner into one JSON array text; a blank or
     * null ownedBy gives "[]".
     */
    public String getOwnedByAsJson() {
        StringBuilder sb = new StringBuilder();

        if (StringUtils.isNotBlank(ownedBy)) {
            String[] usernamesArray = ownedBy.split(",");

            for (String uname : usernamesArray) {
                if (StringUtils.isNotBlank(uname)) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(MultiUserSelectRegEntryDef.userToJSONLookup(uname.trim(), null));
                }
            }
        }

        return "[" + sb.toString() + "]";
    }

    /**
     * Get user that this entry is owned by or associated with
     */
    public String getOwnedBy() {
        return ownedBy;
    }

    public void setOwnedBy(String ownedBy) {
        this.ownedBy = ownedBy;
    }

    public int getRecordId() {
        return recordId;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    /**
     * Value for a particular field, by name.
     */
    public String getFieldValue(String name) {
        // A map key wins over the standard names below, even when its stored value is null.
        if (fields.containsKey(name)) {
            return fields.get(name);
        }

        // Any exception in the fallbacks below, for example while building the JSON, gives an
        // empty string instead of propagating.
        try {
            if (SF_FUNC.equals(name)) {
                return SF_FUNC;
            } else if (SF_ID.equals(name)) {
                return this.id;
            } else if (SF_OWNED_BY.equals(name)) {
                return this.ownedBy;
            } else if (SF_CREATED_BY.equals(name)) {
                return this.createdBy;
            } else if (SF_CREATED_WHEN.equals(name)) {
                // Raw milliseconds as text, which is "0" when unset; "dateCreatedFormatted" gives
                // the readable form.
                return String.valueOf(this.created);
            } else if ("dateCreatedFormatted".equals(name)) {
                return getDateCreatedFormatted();
            } else if (SF_RECORD_ID.equals(name)) {
                return String.valueOf(this.recordId);
            } else if (SF_META.equals(name)) {
                return getMeta();
            } else if ("_asJSON".equals(name)) {
                // JSON indented by two spaces, with the user fields nested under "fields".
                return asJSON().toString(2);
            } else {
                // Names the entry does not know read as an empty string, never null.
                return "";
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Read-only, but it is a view of the live map, so later field changes show through it.
     */
    public Map<String, Object> getRaw() {
        return Collections.unmodifiableMap(fields);
    }

    /**
     * A "_previousState." prefix is removed and the name trimmed. A definition then matches by
     * exact name or as the part before a dot, so "address.city" finds the definition "address".
     * The first match in list order wins, and null definitions or null names are skipped.
     */
    public static RegEntryDef findRegEntryDef(String name, List<RegEntryDef> fieldDefs) {
        if (null == fieldDefs || StringUtils.isBlank(name)) {
            return null;
        }

        if (name.startsWith("_previousState.")) {
            name = name.substring("_previousState.".length());
        }

        final String trimmedName = name.trim();

        for (RegEntryDef def : fieldDefs) {
            if (null == def || null == def.getName()) {
                continue;
            }

            if (def.getName().equals(trimmedName) || trimmedName.startsWith(def.getName() + ".")) {
                return def;
            }
        }

        return null;
    }

    /**
     * HTML with newline separators; a null createdBy or ownedBy is shown as "Anonymous". The two
     * methods that follow give the same data on one line, with and without HTML.
     */
    public String getMeta() {
        return ("<b>" + "Id:" + "</b> " + getId() +
                "\n<b>" + "Created:" + "</b> " + getDateCreatedFormatted() +
                "\n<b>" + "Created by:" + "</b> " + (getCreatedBy() == null ? "Anonymous" : GeneralUtils.unnullify(getCreatedBy())) +
                "\n<b>" + "Owned by:" + "</b> " + (getOwnedBy() == null ? "Anonymous" : GeneralUtils.unnullify(getOwnedBy())));
    }

    public String getMetaInlineHtml() {
        return ("<b>" + "id:" + "</b> " + getId() +
                " <b>" + "Created on:" + "</b> " + getDateCreatedFormatted() +
                " <b>" + "Created by:" + "</b> " + (getCreatedBy() == null ? "Anonymous" : GeneralUtils.unnullify(getCreatedBy())) +
                " <b>" + "Owned by:" + "</b> " + (getOwnedBy() == null ? "Anonymous" : GeneralUtils.unnullify(getOwnedBy())));
    }

    public String getMetaInline() {
        return ("id:" + getId() +
                " Created on: " + getDateCreatedFormatted() +
                " Created by: " + (getCreatedBy() == null ? "Anonymous" : GeneralUtils.unnullify(getCreatedBy())) +
                " Owned by: " + (getOwnedBy() == null ? "Anonymous" : GeneralUtils.unnullify(getOwnedBy())));
    }

    /**
     * True for map keys, for the standard names, and for the all-lowercase form of a standard
     * name, so "createdby" or "recordid" also match. Map keys match only exactly.
     */
    public boolean hasField(final String field) {
        Set<String> sf = new LinkedHashSet<String>(Arrays.asList(getAllStandardFields()));

        if (!sf.contains(field) && !fields.containsKey(field)) {
            for (String key : sf) {
                if (key.toLowerCase().equals(field)) {
                    return true;
                }
            }

            return false;
        }

        return true;
    }

    /**
     * List of field names that are system generated and
     * cannot be used by the user
     */
    public static String[] getSystemFields() {
        // Leaves out recordId, unlike getAllStandardFields, so isSystemReserved does not reserve
        // it.
        return new String[]{
                SF_ID, SF_CREATED_BY, SF_OWNED_BY, SF_CREATED_WHEN
        };
    }

    /**
     * A new array on each call, so callers may change it without affecting other callers.
     */
    public static String[] getAllStandardFields() {
        return new String[]{
                SF_ID, SF_CREATED_BY, SF_OWNED_BY, SF_CREATED_WHEN, SF_RECORD_ID
        };
    }

    /**
     * True when there is no owner list at all. Otherwise the creator must be listed, or the entry
     * must be unsaved with a non-blank createdBy, through the fallback in isOwnedBy.
     */
    public boolean isOwnedByCreator() {
        return ownedBy == null || isOwnedBy(createdBy);
    }

    /**
     * Returns one export value per column. The definition for each column comes from defs, then
     * from the system definitions, then a plain text definition. Names that ValueFinder treats as
     * complex are looked up by ValueFinder; others go through getAdvancedFieldValue and then the
     * definition's export formatting.
     */
    public List<String> toCSV(List<RegEntryDef> defs, String[] fieldsInExport, UserServiceContext userServiceContext) {
        List<String> csvValues = new ArrayList<String>();
        if (fieldsInExport == null || fieldsInExport.length == 0) {
            // With no explicit export list, the columns are the definition names only; the
            // standard fields are not added here.
            for (String field : RegEntryDef.asFieldNames(defs)) {

                RegEntryDef def = RegEntryDef.findDefinition(defs, field);
                if (def == null) {
                    def = RegEntryDef.fromSystemDefinition(field, userServiceContext);
                }
                if (def == null) {
                    def = TextRegEntryDef.create(field).setUserServiceContext(userServiceContext);
                }

                String value = ValueFinder.isComplexFieldName(field) ?
                    ValueFinder.lookupFieldValue(this, field, def, defs, userServiceContext, ValueFinder.isFieldWithCollectionOperation(field), true) :
                    def.getValueForExport(getAdvancedFieldValue(field, def, defs, userServiceContext));
                csvValues.add(value);
            }
        } else {
            for (String fn : fieldsInExport) {
                String root = ValueFinder.extractRoot(fn);
                // Keeps one value for each requested name: a column whose root is neither a field
                // nor a standard name gives "", unless its root is an auto-number field, whose
                // value comes from recordId rather than the map.
                if (!hasField(root) && !(RegEntryDef.findDefinition(defs, root) instanceof AutoRegEntryDef)) {
                    csvValues.add("");
                } else {
                    RegEntryDef def = RegEntryDef.findDefinition(defs, root);
                    if (def == null) {
                        def = RegEntryDef.fromSystemDefinition(root, userServiceContext);
                    }
                    if (def == null) {
                        def = TextRegEntryDef.create(root).setUserServiceContext(userServiceContext);
                    }
                    String value = ValueFinder.isComplexFieldName(fn) ?
                    ValueFinder.lookupFieldValue(this, fn, def, defs, userServiceContext, ValueFinder.isFieldWithCollectionOperation(fn), true) :
                    def.getValueForExport(getAdvancedFieldValue(fn, def, defs, userServiceContext));
                    csvValues.add(value);
                }
            }
        }

        return csvValues;
    }

    /**
     * findRegEntryDef resolves "_previousState." prefixes and dotted names to the root definition.
     * The value is returned without the definition's export formatting.
     */
    public String getValueForExport(String fieldName, List<RegEntryDef> defs, UserServiceContext userServiceContext) {
        return getAdvancedFieldValue(fieldName, findRegEntryDef(fieldName, defs), defs, userServiceContext);
    }

    public static String[] getStandardFields() {
        return new String[]{
                "id",
                "createdBy",
                "ownedBy",
                "created",
        };
    }

    @Override
    public String toString() {
        // Compact, single-line JSON of asJSON.
        return asJSON().toString();
    }

    /**
     * org.json drops a key whose value is put as null, so a null createdBy or ownedBy is missing
     * from the result rather than written as null.
     */
    public JSONObject asJSON() {
        JSONObject j = new JSONObject();
        j.put(SF_ID, getId());
        j.put(SF_CREATED_BY, getCreatedBy());
        j.put(SF_OWNED_BY, getOwnedBy());
        j.put(SF_CREATED_WHEN, getCreated());
        j.put(SF_RECORD_ID, getRecordId());

        JSONObject fieldsJSON = new JSONObject();
        j.put("fields", fieldsJSON);
        for(Map.Entry<String, String> entry : fields.entrySet()) {
            fieldsJSON.put(entry.getKey(), entry.getValue());
        }

        return j;
    }

    /**
     * Builds text of the words in the entry, separated by spaces: creator, owners, id, each field
     * value, then each non-blank auto-number value. Password fields are skipped only when defs is
     * given, a null field value is written as the text "null", and trim removes the outer spaces.
     */
    public String expandAsString(List<RegEntryDef> defs, UserServiceContext userServiceContext) {
        StringBuilder asString = new StringBuilder(createdBy == null ? "" : createdBy)
                .append(" ")
                .append(ownedBy == null ? "" : ownedBy)
                .append(" ");

        asString.append(id).append(" ");

        if (fields != null && !fields.isEmpty()) {
            asString.append(" ");

            for (Map.Entry<String, String> e : fields.entrySet()) {
                RegEntryDef def = defs == null ? null : RegEntryDef.findDefinition(defs, e.getKey());
                if (def instanceof PasswordRegEntryDef) {
                    continue;
                }

                asString.append(e.getValue()).append(" ");
            }
        }

        if (defs != null) {
            for (RegEntryDef def : defs) if (def instanceof AutoRegEntryDef) {
                String value = getAdvancedFieldValue(def.getName(), def, defs, userServiceContext);
                if (StringUtils.isNotBlank(value)) {
                    asString.append(value).append(" ");
                }
            }
        }

        return asString.toString().trim();
    }

    /**
     * Null becomes ""; escapeCsv wraps values that contain commas, quotes or line breaks in quotes
     * and doubles any inner quotes.
     */
    private static String appendValue(String value) {
        return value == null ? "" : StringEscapeUtils.escapeCsv(value);
    }

    /**
     * The set drops repeated names, so a name given twice in fieldsInExport gives one header.
     * columnHeaders replaces labels by position; for example, headers ["A"] with fields [x, y]
     * give "A" and then the label found for y.
     */
    public String[] asCSVHeader(List<RegEntryDef> defs, String[] fieldsInExport, String[] columnHeaders) {
        Set<String> header = new LinkedHashSet<String>();
        if (fieldsInExport == null || fieldsInExport.length == 0) {
            header.addAll(Arrays.asList(getAllStandardFields()));
            header.addAll(RegEntryDef.asFieldNames(defs));
        } else {
            Collections.addAll(header, fieldsInExport);
        }

        String[] headerValues = new String[header.size()];
        int i = 0;
        for (String value : header) {
            String label = columnHeaders != null && columnHeaders.length > i ?
                    columnHeaders[i] : findLabel(value, defs);

            headerValues[i++] = appendValue(label);
        }
        return headerValues;
    }

    /**
     * One comma-joined header line with the trailing comma removed; an empty set gives "".
     */
    public static String createCSVHeader(List<RegEntryDef> defs, Set<String> header) {
        StringBuilder h = new StringBuilder();
        for (String value : header) {
            h.append(appendValue(findLabel(value, defs))).append(",");
        }
        return removeTrailing(h.toString());
    }

    /**
     * Find name to be display for the column in the CSV export.
     * The name is the title of the definition if defined
     */

    public static String findLabel(String name, List<RegEntryDef> defs) {
        // defs must not be null, because it is iterated directly. The definition title is used
        // first, then the standard field's display name, else the raw name.
        for (RegEntryDef def : defs) {
            if (def.getName().equals(name)) {
                return def.getTitle();
            }
        }

        Map<String, RegEntryDef.StandardField> standardTypes = RegEntryDef.getStandardTypes();
        RegEntryDef.StandardField standardField = standardTypes.get(name);
        if (standardField != null) {
            return standardField.getName();
        }

        return name;
    }

    /**
     * Removes a single trailing comma only.
     */
    private static String removeTrailing(String value) {
        if (value != null && value.endsWith(",")) {
            return value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * Same as the full form with forExpression set to true.
     */
    public String getAdvancedFieldValue(String fieldName, RegEntryDef def, List<RegEntryDef> fieldDefs, UserServiceContext userServiceContext) {
        return getAdvancedFieldValue(fieldName, def, fieldDefs, userServiceContext, true);
    }

    public String getAdvancedFieldValue(String fieldName, RegEntryDef def, List<RegEntryDef> fieldDefs, UserServiceContext userServiceContext, boolean forExpression) {

        if (def != null) {
            def.resetShowAsText();
        }

        FieldProperty fieldProperty = FieldProperty.create(fieldName);
        // Formula fields reuse the stored value unless it is missing or blank, or the definition
        // asks for a new calculation.
        if (def instanceof FormulaRegEntryDef) {
            Object calculated = getOriginalFieldValue(fieldProperty.getRootName(), fieldDefs);
            if (calculated == null || StringUtils.isBlank(calculated.toString()) || ((FormulaRegEntryDef) def).requiresReCalculation(fieldDefs))
            {
                // This cache is shared by key generation and expression evaluation within this
                // call only.
                Map<String, String> cacheForKeys = new HashMap<String, String>();

                String keyFields = ((FormulaRegEntryDef) def).getKey();
                String expression = ((FormulaRegEntryDef) def).getExpression();

                Collection<ConfiFormField> keys = SaveAction.asConfiFormFields(keyFields);
                String key = AbstractConfiFormMacro.generateEntryKey(keys, this, fieldDefs, userServiceContext, cacheForKeys);
                ConfiLogger.log("Calculating expression " + expression + " for field = " + fieldProperty.getRootName() + " for entry id = " + id);
                // The expression is evaluated with a one-element list that holds only this entry.
                calculated = AbstractConfiFormMacro.calculateExpression(expression, this, key, keys, Collections.nCopies(1, this), fieldDefs, userServiceContext, cacheForKeys);

                // toPlainString avoids exponent notation, so a result of 1E+3 becomes "1000"; a
                // null result becomes "".
                calculated = calculated == null ? "" : ((calculated instanceof BigDecimal) ? ((BigDecimal) calculated).toPlainString() : calculated).toString();
            } else {
                calculated = (calculated instanceof BigDecimal) ? ((BigDecimal) calculated).toPlainString() : calculated;
                calculated = calculated.toString();
            }

            // For a dotted name the rest of the path is looked up inside the calculated value
            // instead of inside the stored fields.
            if (fieldProperty.isComplex()) {
                return ValueFinder.findFieldValue(this, fieldDefs, calculated, fieldProperty.getRemaining(),
                        def, userServiceContext,
                        ValueFinder.isFieldWithCollectionOperation(fieldName), forExpression);
            }

            return calculated.toString();
        }

        // Only plain names take the shortcuts below; complex names always go to ValueFinder.
        if (!fieldProperty.isComplex()) {
            if (def instanceof AutoRegEntryDef) {
                // An unset record number (zero) reads as an empty string.
                return getRecordId() == 0 ? "" : String.valueOf(getRecordId());
            }

            if (def instanceof HiddenRegEntryDef) {
                String root = ValueFinder.extractRoot(fieldName);
                String fieldValue = this.getFieldValue(root);
                // The hidden default applies only when the stored value is blank; otherwise the
                // lookup falls through to ValueFinder.
                if (StringUtils.isBlank(fieldValue)) {
                    return ((HiddenRegEntryDef) def).getValue();
                }
            }

            if (def instanceof SectionRegEntryDef) {
                return def.getTitle();
            }
        }

        return ValueFinder.lookupFieldValue(this, fieldName, def, fieldDefs, userServiceContext,
                ValueFinder.isFieldWithCollectionOperation(fieldName), forExpression);
    }

    /**
     * A simpler lookup without formulas or ValueFinder. Unlike getAdvancedFieldValue, the
     * hidden-field check uses the full name rather than its root.
     */
    public String getFieldValue(String fieldName, RegEntryDef def) {
        if (def instanceof AutoRegEntryDef) {
            return getRecordId() == 0 ? "" : String.valueOf(getRecordId());
        }

        if (def instanceof HiddenRegEntryDef) {
            String fieldValue = this.getFieldValue(fieldName);
            return StringUtils.isBlank(fieldValue)? ((HiddenRegEntryDef) def).getValue() : fieldValue;
        }

        if (def instanceof SectionRegEntryDef) {
            return def.getTitle();
        }

        return this.getFieldValue(fieldName);
    }

    public boolean isByAnonymous() {
        // Only a null creator counts as anonymous; an empty string does not.
        return createdBy == null;
    }

    public void removeField(String fieldName) {
        fields.remove(fieldName);
    }

    public Object getOriginalFieldValue(String field, List<RegEntryDef> defs) {
        // On a working copy, "_previousState" returns the earlier entry object instead of a
        // string.
        if ("_previousState".equals(field) && this instanceof WorkingCopyRegEntry) {
            return ((WorkingCopyRegEntry) this).getPreviousState();
        }

        RegEntryDef def = RegEntryDef.findDefinition(defs, field);

        // The class check is exact, so a subclass of AutoRegEntryDef reads from the field map. An
        // unset record number gives "0" here, not "" as in getAdvancedFieldValue.
        String value = def != null && def.getClass().equals(AutoRegEntryDef.class) ?
                String.valueOf(recordId) : getFieldValue(field);
        // The definition turns the stored string into its own value form; without a definition the
        // string is returned as it is.
        return (def != null) ? def.getOriginalFieldValue(value) : value;
    }

    /**
     * Always builds a plain RegEntry, so a subclass type is not kept, and the field map is copied
     * so that changes to the copy do not reach this entry.
     */
    public RegEntry createCopy() {
        RegEntry regEntry = new RegEntry(id);
        regEntry.recordId = this.recordId;
        regEntry.ownedBy = ownedBy;
        regEntry.createdBy = createdBy;
        regEntry.created = created;
        regEntry.fields = new LinkedHashMap<String, String>(fields);
        return regEntry;
    }

    public static boolean isSystemReserved(String fieldName) {
        return isSystemReserved(fieldName, true);
    }

    /**
     * Strict mode ignores case, so "ID" is reserved when strict but not otherwise; recordId is
     * never reserved.
     */
    public static boolean isSystemReserved(String fieldName, boolean strict) {
        for (String f : getSystemFields()) {
            if (strict ? f.equalsIgnoreCase(fieldName) : f.equals(fieldName)) {
                return true;
            }
        }
        return false;
    }

    public static RegEntry createFromMap(Map<String, String> keyAndValue) {
        return createFromMap(keyAndValue, true);
    }

    /**
     * If there is no id, i.e. regEntry is UnSaved, we write signature of the
     * params for id so it could be saved later.
     */
    public static RegEntry createFromMap(Map<String, String> keyAndValue, boolean generateIdIfMissing) {
        // Names are not validated. Each key is stored as given and again without underscores, so
        // "first_name" fills both "first_name" and "firstname", and "entry_id" also sets the id. A
        // null map gives an unsaved entry with no derived id.
        RegEntry regEntry = new RegEntry();
        if (keyAndValue != null) {
            for (Map.Entry<String, String> entry : keyAndValue.entrySet()) {
                String fieldName = entry.getKey();
                setFieldValue(regEntry, fieldName, entry.getValue(), false);
                if (fieldName.contains("_")) {
                    fieldName = fieldName.replaceAll("_", "");
                    setFieldValue(regEntry, fieldName, entry.getValue(), false);
                }
            }

            if (generateIdIfMissing && regEntry.isUnsaved()) {
                // The id is a signature of the whole input map, so the same map always gives the
                // same id.
                regEntry.setId(MacroUtils.signature(keyAndValue));
            }
        }
        return regEntry;
    }

    public static RegEntry createFromJson(JSONObject jsonObject, WSMapping mapping) {
        // The entry keeps the source JSON object, and its fields are then filled from the object's
        // keys.
        RegEntry regEntry = new WsBackedRegEntry(jsonObject);
        if (jsonObject != null) {

            // get all fieldNames and values from JSON
            for (Iterator<String> keys = jsonObject.keys(); keys.hasNext(); ) {
                String key = keys.next();

                Object o = jsonObject.get(key);
                if (o instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) o;
                    // An array becomes indexed fields, such as tags[0] and tags[1], and is also
                    // stored again without underscores in the name.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Object v = jsonArray.get(i);
                        String fieldName = key;
                        setFieldValue(regEntry, fieldName + "[" + i + "]", v == null ? "" : v.toString(), false);
                        if (fieldName.contains("_")) {
                            fieldName = fieldName.replaceAll("_", "");
                            setFieldValue(regEntry, fieldName + "[" + i + "]", v == null ? "" : v.toString(), false);
                        }
                    }
                    // Each array overwrites "_index" with its length, so it holds the length of
                    // the last array read.
                    setFieldValue(regEntry, "_index", String.valueOf(jsonArray.length()), false);
                } else {
                    String fieldName = key;
                    setFieldValue(regEntry, fieldName, o == null ? "" : o.toString(), false);
                    if (fieldName.contains("_")) {
                        fieldName = fieldName.replaceAll("_", "");
                        setFieldValue(regEntry, fieldName, o == null ? "" : o.toString(), false);
                    }
                }
            }

            // generate id, if unsaved
            if (regEntry.isUnsaved()) {
                // The id comes from the mapping's id field, then its label field, and then a
                // signature of all keys and values joined together.
                if (mapping != null && mapping.getIdField() != null && regEntry.hasField(mapping.getIdField())) {
                    regEntry.setId(MacroUtils.signature(regEntry.getFieldValue(mapping.getIdField())));
                } else if (mapping != null && mapping.getLabelField() != null && regEntry.hasField(mapping.getLabelField())) {
                    regEntry.setId(MacroUtils.signature(regEntry.getFieldValue(mapping.getLabelField())));
                }

                if (regEntry.isUnsaved()) {
                    StringBuilder sb = new StringBuilder();
                    for (Iterator<String> keys = jsonObject.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        Object o = jsonObject.get(key);
                        sb.append(key).append(o);
                    }
                    regEntry.setId(MacroUtils.signature(sb.toString()));
                }
            }
        }
        return regEntry;
    }

    /**
     * A blank owner list counts as having no owner.
     */
    public boolean hasOwner() {
        return StringUtils.isNotBlank(getOwnedBy());
    }

    public boolean isHasOwner() {
        return hasOwner();
    }

    /**
     * Parts are not trimmed, and an empty ownedBy gives one empty element because String.split
     * returns the whole string when there is no comma.
     */
    public String[] getOwnedByList() {
        return ownedBy == null ? new String[0] : ownedBy.split(",");
    }

    /**
     * Get field value by field index which is in order they are added
     *
     * @param index of the field
     * @return value of the field
     */
    public String getFieldValueByIndex(int index) {
        // Walks the map in insertion order; a negative or too large index gives "".
        if (fields != null) {
            int i = 0;
            for (Map.Entry<String, String> entry : fields.entrySet()) {
                if (index == i) {
                    return entry.getValue();
                }
                i++;
            }
        }
        return "";
    }

    /**
     * Duplicates are dropped and order is kept, with the new user added last: "alice,bob" plus
     * "carol" gives "alice,bob,carol", and adding "bob" changes nothing. Names are not trimmed, so
     * " bob" and "bob" count as different.
     */
    public void addOwner(String username) {
        if (StringUtils.isNotBlank(username)) {
            Set<String> owners = new LinkedHashSet<String>(Arrays.asList(getOwnedByList()));
            owners.add(username);
            StringBuilder sb = new StringBuilder();
            for(String owner : owners) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(owner);
            }
            ownedBy = sb.toString();
        }
    }

    /**
     * The map returned contains the entry fields together with the standard fields.
     */
    public Map<String, String> toMap() {
        LinkedHashMap<String, String> entryData = new LinkedHashMap<String, String>(getFields()); // copy of map so we can add standard fields to it
        // Standard values are written after the copy, so they override map keys with the same
        // names while those keys keep their first position.
        entryData.put(SF_CREATED_BY, createdBy);
        entryData.put(SF_OWNED_BY, ownedBy);
        entryData.put(SF_RECORD_ID, String.valueOf(recordId));
        entryData.put(SF_CREATED_WHEN, String.valueOf(created));
        entryData.put(SF_ID, id);

        return entryData;
    }

    public void resetTempId() {
        // After this, getTempIdOrId returns null for an entry that has no id.
        this.tempId = null;
    }

    public boolean isSameId(String id) {
        // Surrounding whitespace is ignored on both sides of the comparison.
        return GeneralUtils.unnullify(getId()).trim().equals(GeneralUtils.unnullify(id).trim());
    }

    public boolean hasRecordIdSet() {
        return recordId > 0;
    }

    public static RegEntry createFromPreset(String presetValues, UserFromEntry user, RegEntryValueTransformer transformer) {
        // A blank preset gives an empty unsaved entry.
        if (StringUtils.isBlank(presetValues)) {
            return new RegEntry();
        }

        final RegEntry regEntry = new RegEntry();
        final Parameters parameters = Parameters.parse(presetValues);
        for (Map.Entry<String, String> parameterEntry : parameters.getParameters().entrySet()) {
            String fieldName = parameterEntry.getKey();
            String val = parameterEntry.getValue();
            String value = processValue(val, user);
            if (transformer != null) {
                value = transformer.onValue(fieldName, value);
            }
            // This overload validates names: invalid names are silently dropped and valid ones are
            // stored under their root name.
            setFieldValue(regEntry, fieldName, value);
        }
        return regEntry;
    }

    /**
     * The literal "[empty]" stores an empty string. With validation only "id", "entryId" and
     * "entryid" set the id; without it any case of "id" does. Only the exact key "ownedBy" goes to
     * the owner list, and any exception while adding another field drops that field silently.
     */
    private static void setFieldValue(RegEntry regEntry, String fieldName, String value, boolean validateName) {
        if ("[empty]".equals(value)) {
            value = "";
        }
        if (SF_ID.equals(fieldName)
                || REGFORM_ENTRY_ID.equals(fieldName)
                || REGFORM_ENTRY_ID.toLowerCase().equals(fieldName)
                || (!validateName && "id".equalsIgnoreCase(fieldName))
                ) {
            regEntry.setId(GeneralUtils.unnullify(value).trim());
        } else if (SF_OWNED_BY.equals(fieldName)) {
            regEntry.setOwnedBy(MultiOwnerRegEntryDef.prepareValue(value));
        } else {
            try {
                if (validateName) {
                    ConfiFormFieldDefinitionMacro.validateName(ValueFinder.extractRoot(fieldName), false);
                }

                if (validateName) {
                    regEntry.addFieldValue(ValueFinder.extractRoot(fieldName), value);
                } else {
                    regEntry.addFieldValue(fieldName, value);
                }
            } catch (Exception ignored) {
                // simply ignore non valid field names
            }
        }
    }

    private static void setFieldValue(RegEntry regEntry, String fieldName, String value) {
        setFieldValue(regEntry, fieldName, value, true);
    }

    /**
     * value must not be null. Replacements are quoted so that "$" or "\" in user data are taken as
     * text; [now] becomes the current time in milliseconds.
     */
    private static String processValue(String value, UserFromEntry user) {
        return value
                .replaceAll("\\[user.name\\]", quote(user != null ? user.getUsername() : ANONYMOUS_USER))
                .replaceAll("\\[user.fullName\\]", quote(user == null ? ANONYMOUS_USER : user.getFullName()))
                .replaceAll("\\[now\\]", String.valueOf(System.currentTimeMillis()))
                .replaceAll("\\[user.email\\]", quote(user == null ? "" : user.getEmail()));
    }

    private static String quote(String replacement) {
        return replacement == null ? null : Matcher.quoteReplacement(replacement);
    }

    /**
     * The merger decides how each field of the other entry is applied to this one. The owner list
     * is replaced only when the other entry has one, and id, creator, created time and record
     * number are left as they are. A null entry changes nothing.
     */
    public RegEntry merge(RegEntry anotherEntry, FieldValueMerger fieldValueMerger) {
        if (anotherEntry != null) {
            final Map<String, String> anotherEntryFields = anotherEntry.getFields();
            for (Map.Entry<String, String> keyValue : anotherEntryFields.entrySet()) {
                fieldValueMerger.prepareValue(this, keyValue.getKey(), keyValue.getValue());
            }
            if (anotherEntry.getOwnedBy() != null) {
                this.setOwnedBy(anotherEntry.getOwnedBy());
            }
        }
        return this;
    }

    public String getOwnedByName() {
        return getOwnedBy();
    }

    public String getCreatedByName() {
        return getCreatedBy();
    }

    public boolean hasChanged() {
        return hasChanged(null);
    }

    /**
     * This class reports no change for any property.
     */
    public boolean hasChanged(String property) {
        return false;
    }

    public String getTempIdOrId() {
        // Returns the id once it is non-blank, otherwise the temporary reference, which can be
        // null.
        return StringUtils.isBlank(id) ? tempId : id;
    }
}
