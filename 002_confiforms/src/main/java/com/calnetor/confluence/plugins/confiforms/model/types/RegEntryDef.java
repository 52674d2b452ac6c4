/*
 * Defines the shared base for form field definitions. Each subclass supplies its type key and its
 * HTML rendering. This class holds the common settings (name, title, validation pattern, CSS, view
 * and edit restrictions) and an ordered id-to-label option map. The static factory fromParameters
 * turns a macro parameter map into a concrete subclass, and it reuses the generic parameters
 * values, extras, separator, extracontext and mapping with a different meaning for each type. For
 * options taken from another form, a database or a web service, the factory attaches a
 * ValuesLoader, which getValues runs once and merges into the option map. Static helpers parse
 * "[id=label|...]" strings and page/form/field reference specs, build option labels from stored
 * entries, and split CSS text into inline styles and class names.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.calnetor.confluence.plugins.confiforms.model.CssStyleRule;
import com.calnetor.confluence.plugins.confiforms.model.DbConnReference;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryValueMultiReference;
import com.calnetor.confluence.plugins.confiforms.model.RegEntryValueReference;
import com.calnetor.confluence.plugins.confiforms.model.SortingType;
import com.calnetor.confluence.plugins.confiforms.model.WsConnReference;
import com.calnetor.confluence.plugins.confiforms.service.CacheableJiraConnectionManager;
import com.calnetor.confluence.plugins.confiforms.service.FieldProperty;
import com.calnetor.confluence.plugins.confiforms.service.RequestCacheableStorageManager;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.service.ValueFinder;
import com.calnetor.confluence.plugins.confiforms.service.db.JSONResult;
import com.calnetor.confluence.plugins.confiforms.service.db.WSMapping;
import com.calnetor.confluence.plugins.confiforms.util.ComparatorFactory;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;
import com.calnetor.confluence.plugins.confiforms.util.ValueLookupHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Cloneable so that copy() can use Object.clone. That clone is shallow, so every field
 * reference is shared between original and copy except the option map, which copy() replaces with
 * its own LinkedHashMap.
 */
public abstract class RegEntryDef implements Cloneable {

	/**
	 * Marker inside the validation string. isUniqueValue only tests that the marker is present,
	 * and isValidByRegExp removes it before compiling the rest as a regular expression, so
	 * "[unique]\\d+" is matched as "\\d+".
	 */
	public static final String UNIQUE = "[unique]";
	public static final String REQUIRED = "[required]";
	/**
	 * In a css setting, each semicolon-separated segment that begins with this prefix names a CSS
	 * class and every other segment is an inline style. For example, "color:red;class:big" yields
	 * style "color:red;" and class "big".
	 */
	public static final String CSS_CLASS_PREFIX = "class:";

	protected String name;
	protected String title;
	protected String description;
	protected String placeholder;
	/**
	 * The empty default only lasts until the main constructor runs, which overwrites it with the
	 * given value even when that value is null.
	 */
	protected String css = "";
	/**
	 * Regular expression the whole value must match, optionally containing the [unique] marker;
	 * null means every value passes isValidByRegExp.
	 */
	protected String validation;
	protected String validationMessage;
	/**
	 * Holds the comma-separated view and edit restriction lists; getRestrictions and
	 * getEditRestrictions split them on commas.
	 */
	protected Restrictions restrictions;
	protected boolean required;
	/**
	 * Filled from the "controlledVocabulary" macro parameter by the factory.
	 */
	protected boolean strictValidation = false;
	private boolean tracksChanges;
	private boolean readOnly = false;

	/**
	 * Set by forceToShowAsText and cleared by resetShowAsText; read through isShowAsTextValue.
	 */
	private boolean showAsTextValue = false;

	/**
	 * True once the option map has been loaded or set explicitly. getValues runs valuesLoader only
	 * while this is false, and copy() carries the flag over to the clone.
	 */
	boolean initialized = false;

	/**
	 * Null for fields whose options are fixed. When set, getValues calls it on first access to
	 * fill the option map.
	 */
	ValuesLoader valuesLoader = null;

	/**
	 * Maps stored id to display label. The LinkedHashMap keeps insertion order, which is the order
	 * options are shown and serialized; the empty key "" may be added as a blank first option.
	 */
	private Map<String, String> values = new LinkedHashMap<String, String>();

	/**
	 * The string constants that follow are the type keys; fromParametersInternal compares the
	 * "type" macro parameter against them to choose the subclass.
	 */
	public static final String FIELD_DEF_TYPE_ID = "id";
	public static final String FIELD_DEF_TYPE_META = "meta";
	public static final String FIELD_DEF_TYPE_TEXT = "text";
	public static final String FIELD_DEF_TYPE_NUMBER = "number";
	public static final String FIELD_DEF_TYPE_NUMBER_HIDDEN= "numberhidden";
	public static final String FIELD_DEF_TYPE_PASSWORD = "password";
	public static final String FIELD_DEF_TYPE_MASKEDTEXT = "maskedtext";
	public static final String FIELD_DEF_TYPE_TIMESTAMP = "timestamp";
	public static final String FIELD_DEF_TYPE_TEXTAREA = "textarea";
	public static final String FIELD_DEF_TYPE_STORAGE_FORMAT = "storageformat";
	public static final String FIELD_DEF_TYPE_LINK = "link";
	public static final String FIELD_DEF_TYPE_FILE = "file";
	public static final String FIELD_DEF_TYPE_ATTACHMENT_PICKER = "attachment";
	public static final String FIELD_DEF_TYPE_SELECT = "select";
	public static final String FIELD_DEF_TYPE_SELECT2 = "select2";
	public static final String FIELD_DEF_TYPE_SEC_GROUP_SELECT2 = "securitygroup";
	public static final String FIELD_DEF_TYPE_SEC_GROUP_MULTI = "securitygroupmulti";
	public static final String FIELD_DEF_TYPE_DYNAMICSELECT = "dynamicselect";
	public static final String FIELD_DEF_TYPE_DYNAMICMULTILABEL = "dynamicmultilabel";
    public static final String FIELD_DEF_TYPE_CONFLUENCEMULTILABEL = "confluencemultilabel";
	public static final String FIELD_DEF_TYPE_SMART_SELECT = "smartselect";
	public static final String FIELD_DEF_TYPE_SMART_SELECT2 = "smartselect2";
	public static final String FIELD_DEF_TYPE_SMART_MULTI_SELECT = "smartmultiselect";
	public static final String FIELD_DEF_TYPE_SMART_CHECKBOX = "smartcheckbox";
	public static final String FIELD_DEF_TYPE_SMART_RADIO = "smartradio";
	public static final String FIELD_DEF_TYPE_DB_DYNAMICSELECT = "dbdynamicselect";
	public static final String FIELD_DEF_TYPE_DB_DYNAMICMULTILABEL = "dbdynamicmultilabel";
	public static final String FIELD_DEF_TYPE_DB_SELECT = "dbselect";
	public static final String FIELD_DEF_TYPE_DB_SELECT2 = "dbselect2";
	public static final String FIELD_DEF_TYPE_DB_MULTI_SELECT = "dbmultiselect";
	public static final String FIELD_DEF_TYPE_DB_CHECKBOX = "dbcheckbox";
	public static final String FIELD_DEF_TYPE_DB_RADIO = "dbradio";
	public static final String FIELD_DEF_TYPE_DB_SMART_CLASS = "dbsmartclass";
	public static final String FIELD_DEF_TYPE_WS_DYNAMICSELECT = "wsdynamicselect";
	public static final String FIELD_DEF_TYPE_WS_DYNAMICMULTILABEL = "wsdynamicmultilabel";
	public static final String FIELD_DEF_TYPE_WS_SELECT = "wsselect";
	public static final String FIELD_DEF_TYPE_WS_SELECT2 = "wsselect2";
	public static final String FIELD_DEF_TYPE_WS_MULTI_SELECT = "wsmultiselect";
	public static final String FIELD_DEF_TYPE_WS_CHECKBOX = "wscheckbox";
	public static final String FIELD_DEF_TYPE_WS_RADIO = "wsradio";
	public static final String FIELD_DEF_TYPE_SMART_CLASS = "smartclass";
	public static final String FIELD_DEF_TYPE_USER = "user";
	public static final String FIELD_DEF_TYPE_USER_SIMPLE = "usersimple";
	public static final String FIELD_DEF_TYPE_PAGE = "page";
	public static final String FIELD_DEF_TYPE_JIRA_ISSUE = "jira";
	public static final String FIELD_DEF_TYPE_INSIGHT_OBJECT = "insight";
	public static final String FIELD_DEF_TYPE_INSIGHT_OBJECT_SELECT = "insightselect";
	public static final String FIELD_DEF_TYPE_INSIGHT_OBJECT_MULTI = "multiinsight";
	public static final String FIELD_DEF_TYPE_JIRA_ISSUE_MULTI = "multijira";
	public static final String FIELD_DEF_TYPE_JIRA_JQL = "jql";
	public static final String FIELD_DEF_TYPE_SMART_MULTI_ROW = "smartmultirow";
	public static final String FIELD_DEF_TYPE_SMART_CONFI_QUERY = "smartconfiquery";
	public static final String FIELD_DEF_TYPE_CHECKBOX = "checkbox";
	public static final String FIELD_DEF_TYPE_DATE = "date";
	public static final String FIELD_DEF_TYPE_ENROLL = "enroll";
	public static final String FIELD_DEF_TYPE_DATETIME = "datetime";
	public static final String FIELD_DEF_TYPE_DATETIME_INTERVAL = "datetimeinterval";
	public static final String FIELD_DEF_TYPE_SIMPLEDATE = "simpledate";
	public static final String FIELD_DEF_TYPE_CHECKBOX_GROUP = "checkbox_group";
	public static final String FIELD_DEF_TYPE_RADIO_GROUP = "radio_group";
	public static final String FIELD_DEF_TYPE_STATUS = "status";
	public static final String FIELD_DEF_TYPE_MULTI = "multi";
	public static final String FIELD_DEF_TYPE_MULTIPAGE = "multipage";
	public static final String FIELD_DEF_TYPE_MULTI_USER = "multiuser";
    public static final String FIELD_DEF_TYPE_MULTI_OWNER = "multiowner";
	public static final String FIELD_DEF_TYPE_VOTING = "voting";
	public static final String FIELD_DEF_TYPE_VERSION = "version";
	public static final String FIELD_DEF_TYPE_AUTO = "auto";
	public static final String FIELD_DEF_TYPE_CALCULATED = "calc";
	public static final String FIELD_DEF_TYPE_FORMULA = "formula";
	public static final String FIELD_DEF_TYPE_CANVAS = "canvas";
	public static final String FIELD_DEF_TYPE_WYSIWYG = "wysiwyg";
	public static final String FIELD_DEF_TYPE_HIDDEN = "hidden";
	public static final String FIELD_DEF_TYPE_READ_ONLY = "read_only";
	public static final String FIELD_DEF_TYPE_INFOPANEL = "infopanel";
	public static final String FIELD_DEF_TYPE_HIDDEN_HTML = "hiddenhtml";
	public static final String FIELD_DEF_TYPE_SECTION = "section";
	public static final String FIELD_DEF_TYPE_AUTOPAGE = "autopage";
	public static final String FIELD_DEF_TYPE_IPADDRESS = "ip";
	public static final String FIELD_DEF_TYPE_AUTO_LINK = "autolink";
	public static final String FIELD_DEF_TYPE_HTML = "html";

	public static final String FIELD_DEF_TYPE_CONTROLS_HOLDER = "holder";
	public static final String FIELD_DEF_TYPE_ACTION_BUTTON = "action_button";
	public static final String FIELD_DEF_TYPE_CAPTCHA = "captcha";
	public static final String FIELD_DEF_TYPE_CURRENCY = "currency";
	public static final String FIELD_DEF_TYPE_COMMENT = "comment";
	public static final String FIELD_DEF_TYPE_TIME = "time";
	public static final String FIELD_DEF_TYPE_PERSIANDATE = "persiandate";
	public static final String FIELD_DEF_TYPE_MARKDOWN = "markdown";
	public static final String FIELD_DEF_TYPE_WS_OBJECT_REF = "objectRef";
	public static final String FIELD_DEF_TYPE_DB_ROW_REF = "rowRef";
	public static final String FIELD_DEF_TYPE_SPACES = "spaces";

	/**
	 * Built-in record fields keyed by their field name, each with a display label and a type key.
	 * fromSystemDefinition and isStandardField read this map, and getStandardTypes hands out a
	 * copy in this listed order.
	 */
	private static final Map<String, StandardField> standardTypes = new LinkedHashMap<String, StandardField>();
	static {
		standardTypes.put("id", new StandardField("ID", FIELD_DEF_TYPE_ID));
		standardTypes.put("meta", new StandardField("Metadata", FIELD_DEF_TYPE_META));
		standardTypes.put("createdBy", new StandardField("Created By", FIELD_DEF_TYPE_USER_SIMPLE));
		standardTypes.put("ownedBy", new StandardField("Owned By", FIELD_DEF_TYPE_MULTI_OWNER));
		standardTypes.put("created", new StandardField("Created", FIELD_DEF_TYPE_TIMESTAMP));
		standardTypes.put("recordId", new StandardField("Record Id", FIELD_DEF_TYPE_NUMBER));
	}

	/**
	 * Package-private no-argument constructor; it leaves name null and skips the non-blank name
	 * check done by the main constructor.
	 */
	RegEntryDef(){}

	/**
	 * Returns true as soon as any definition is an AutoLinkRegEntryDef; a null or empty list gives
	 * false.
	 */
	public static boolean hasAutolinkDefs( List<RegEntryDef> fieldDefs){
		if( fieldDefs != null ){
			for( RegEntryDef def : fieldDefs ){
				if( def instanceof AutoLinkRegEntryDef ){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Copies each definition through copy(), so every copy gets its own option map. The list
	 * itself is not null-checked.
	 */
	protected static List<RegEntryDef> createCopy( List<RegEntryDef> fieldDefs){
		List<RegEntryDef> defs = new ArrayList<RegEntryDef>();
		for( RegEntryDef def : fieldDefs ){
			defs.add( def.copy() );
		}
		return defs;
	}

	/**
	 * True when any definition has one of the four date type keys tested by isDateField; null list
	 * gives false.
	 */
	public static boolean hasDatePickers( List<RegEntryDef> fieldDefs ){
		if( fieldDefs != null ){
			for( RegEntryDef def : fieldDefs ){
				if( def.isDateField()  ){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Matches by name, not by identity, so a different instance with the same name counts as
	 * present. A def whose name is null never matches.
	 */
	public static boolean hasDef( List<RegEntryDef> defs, RegEntryDef def ){
		if( defs != null && def != null ){
			for( RegEntryDef entryDef : defs ){
				if( def.getName() != null && def.getName().equals(entryDef.getName()) ){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Compares getType() of the concrete subclass against the date, datetime, datetime interval
	 * and Persian date keys.
	 */
	private boolean isDateField() {
		return FIELD_DEF_TYPE_DATE.equals( getType() ) ||  FIELD_DEF_TYPE_DATETIME.equals( getType() )
				|| FIELD_DEF_TYPE_DATETIME_INTERVAL.equals( getType() ) || FIELD_DEF_TYPE_PERSIANDATE.equals( getType() );
	}

	public boolean isCalculated(){
		return false;
	}

	/**
	 * Collections report their element count, anything else the length of its string form, and
	 * null gives 0. For example a list of three users gives 3 and the Integer 1234 gives 4.
	 */
	public int findSize(Object value){
		if(value instanceof Collection){
			return ((Collection)value).size();
		}

		return value == null ? 0 : value.toString().length();
	}

	/**
	 * Returns a fresh LinkedHashMap so callers cannot change the static registry, while keeping
	 * its order.
	 */
	public static Map<String, StandardField> getStandardTypes() {
		return new LinkedHashMap<String, StandardField>(standardTypes);
	}

	public void setCss(String css) {
		this.css = css;
	}

	/**
	 * Reads the option map directly instead of through getValues, so a lazy loader is not
	 * triggered and the result is null until options have been loaded or added.
	 */
	public String lookupLabelById(String id){
		return values.get( id );
	}

	/**
	 * Null becomes an empty string; subclasses may override to change the exported form.
	 */
	public String getValueForExport(String value) {
		return value == null ? "" : value;
	}

	/**
	 * The base accepts every value; subclasses may override to restrict input.
	 */
	public boolean isLegalValue( String value ){
		return true;
	}

	public String getValidationMessage(){
		return this.validationMessage;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isAutoField() {
		return false;
	}

	/**
	 * Looks up a definition by field name through RegEntry.findRegEntryDef.
	 */
	public static RegEntryDef findDefinition(List<RegEntryDef> defs, String field) {
		return RegEntry.findRegEntryDef(field, defs);
	}

	/**
	 * Fixed height of 80; subclasses may override it.
	 */
	public int getHeight(){
		return 80;
	}

	public Object getOriginalFieldValue(String value) {
		return value;
	}

	/**
	 * A validation made only of whitespace counts as none.
	 */
	public boolean hasValidation(){
		return !StringUtils.isBlank(validation);
	}

	/**
	 * Substring test, so the marker can sit anywhere in the validation string, next to a pattern.
	 */
	public boolean isUniqueValue(){
		return validation != null && validation.contains(UNIQUE);
	}

	public boolean hasValidationMessage(){
		return !StringUtils.isBlank(validationMessage);
	}

	/**
	 * Only "created" counts, the one standard field registered with the timestamp type.
	 */
	public static boolean isStandardTimestampField(String fieldName) {
		return "created".equals(fieldName) ;
	}

	/**
	 * Escaping is on by default.
	 */
	public RegEntryDef toTextRegEntryDef(){
		return toTextRegEntryDef(true);
	}

	/**
	 * When this object is exactly a TextRegEntryDef (not a subclass), it is returned itself and
	 * its escapeValue flag is changed in place. Otherwise a new text field is built from the
	 * common settings, and options, smart, database and web-service references are not carried
	 * over.
	 */
	public RegEntryDef toTextRegEntryDef(boolean escapeValue){
		TextRegEntryDef regEntryDef = getClass().equals(TextRegEntryDef.class) ? (TextRegEntryDef)this : new TextRegEntryDef(getName(), getTitle(), getDescriptionRawValue(), getPlaceholder(), isRequired(), getCss(), getValidation(), getValidationMessage(), isStrictValidation(), restrictions);
		regEntryDef.escapeValue = escapeValue;
		return regEntryDef;
	}

	/**
	 * Always builds a new HtmlRegEntryDef from the common settings only; options and source
	 * references are not copied.
	 */
	public RegEntryDef toHtmlRegEntryDef(){
		return new HtmlRegEntryDef(getName(), getTitle(), getDescriptionRawValue(), getPlaceholder(), isRequired(), getCss(), getValidation(), getValidationMessage(), isStrictValidation(), restrictions);
	}

	/**
	 * Set to true by fromSystemDefinition for fields built from the standard field registry.
	 */
	private boolean system;
	/**
	 * Reference to a field of another form; a non-null value makes isSmartDef true. After
	 * addSmartDefRef it may hold a RegEntryValueMultiReference that groups several references.
	 */
	private RegEntryValueReference smartDefRef;
	/**
	 * Set by fromParameters on every def it returns and by setSmartDefRef; loaders and rendering
	 * in subclasses read it for page, storage and user services.
	 */
	public UserServiceContext userServiceContext;

	public void setSystem(boolean system) {
		this.system = system;
	}

	public boolean isSystem() {
		return system;
	}

	public boolean isConvertibleToNumeric(){
		return false;
	}

	public boolean isFormula(){
		return false;
	}

	public boolean isSmartDef(){
		return smartDefRef != null;
	}

	/**
	 * putAll means ids already present get formDef's label and keep their position, while new ids
	 * are appended. formDef's map is read directly, so its loader does not run.
	 */
	public void mergeValues(RegEntryDef formDef) {
		values.putAll( formDef.values );
	}

	public boolean isFilterable(){
		return true;
	}

	/**
	 * Serializes the field settings and source configuration to JSON. The option map is read
	 * directly, so lazily loaded options appear only if getValues has already run.
	 */
	public JSONObject toJSON(){
		JSONObject defJSON = new JSONObject();

		defJSON.put("name", name);
		defJSON.put("title", title);
		defJSON.put("type", getType());
		defJSON.put("description", description);
		defJSON.put("placeholder", placeholder);
		defJSON.put("validation", validation);
		defJSON.put("css", css);
		defJSON.put("validationMessage", validationMessage);
		defJSON.put("required", required);
		defJSON.put("readOnly", readOnly);

		defJSON.put("smartField", isSmartDef());
		defJSON.put("dbField", isDbDef());
		defJSON.put("formula", isFormula());
		defJSON.put("autoField", isAutoField());

		// Options are written twice: as an object under "values" and as an ordered "valuePairs"
		// array of id/value objects, because the array keeps option order while a JSON object need
		// not.
		if(values != null && !values.isEmpty()) {
			defJSON.put("values", values);
			JSONArray valuePairs = new JSONArray();
			// Sortable fields with a sorting type list their pairs in the order given by
			// SelectRegEntryDef.getSortedEntries; the rest keep the map's insertion order.
			if( this instanceof SortableValues &&  ((SortableValues) this).hasSortingType() ) {
				List<Map.Entry<String,String>> entries = SelectRegEntryDef.getSortedEntries(values, ((SortableValues) this).getSort());
				for( Map.Entry<String,String> idAndValue : entries ){
					valuePairs.put(new JSONObject().put("id", idAndValue.getKey() ).put("value", idAndValue.getValue() ));
				}
			} else {
				for (Map.Entry<String, String> entry : values.entrySet()) {
					valuePairs.put(new JSONObject().put("id", entry.getKey()).put("value", entry.getValue()));
				}
			}
			defJSON.put("valuePairs", valuePairs);
		}

		// Smart fields expose the page id, form name and field name of the referenced form field.
		if( isSmartDef() ){
			JSONObject smartDefObj = new JSONObject();

			RegEntryValueReference smartDefRef = getSmartDefRef();
			smartDefObj.put("pageId", smartDefRef.getPageId());
			smartDefObj.put("formName", smartDefRef.getFormName() );
			smartDefObj.put("fieldName", smartDefRef.getFieldName() );

			defJSON.put("smartFieldConfig", smartDefObj);
		}

		// Web-service fields expose their configuration id and service URL.
		if (isWsDef()){
			JSONObject wsDefObj = new JSONObject();

			WsConnReference wsDef = getWsDef();
			wsDefObj.put("wsServiceId", wsDef.getWsConfigId() );
			wsDefObj.put("serviceUrl", wsDef.getServiceUrl() );

			defJSON.put("wsFieldConfig", wsDefObj);
		}

		// Database fields expose their connection id and SQL text or query id.
		if (isDbDef()){
			DbConnReference dbDef = getDbDef();
			JSONObject dbDefObj = new JSONObject();

			dbDefObj.put("connectionId", dbDef.getDbConfigId() );
			dbDefObj.put("sql", dbDef.getSql() );

			defJSON.put("dbFieldConfig", dbDefObj);
		}
		// Both restriction settings are written as empty strings when none are set.
		defJSON.put("viewRestrictions", getRestrictionsSettings());
		defJSON.put("editRestrictions", getEditRestrictionsSettings());

		return defJSON;
	}

	public void resetShowAsText(){
		this.showAsTextValue = false;
	}

	/**
	 * Keeps the list order; null names are copied as null.
	 */
	public static List<String> asFieldNames( List<RegEntryDef> defs ){
		List<String> fieldNames = new ArrayList<String>();
		for( RegEntryDef def : defs ){
			fieldNames.add( def.getName() );
		}
		return fieldNames;
	}

	public boolean isHtml(){
		return false;
	}

	/**
	 * Builds one plain text field per stored field name of the entry, using the name as title and
	 * no restrictions; a null entry gives an empty list.
	 */
	public static List<RegEntryDef> describeAsTextDefs(RegEntry entry) {
		List<RegEntryDef> defs = new ArrayList<RegEntryDef>();

		if ( entry == null ){
			return  defs;
		}

		Map<String, String> fields = entry.getFields();
		for( String fieldName : fields.keySet() ){
			defs.add( new TextRegEntryDef( fieldName, fieldName, "", "", false, "", "", "", false, Restrictions.NO_RESTRICTIONS ) );
		}

		return defs;
	}

	/**
	 * Empties the option map but leaves initialized unchanged, so a loaded field does not reload
	 * afterwards.
	 */
	public void clearValues() {
		if( values != null ) {
			values.clear();
		}
	}

	/**
	 * Reads the map directly; an unloaded lazy field reports false.
	 */
	public boolean hasValues() {
		return values != null && !values.isEmpty();
	}


	/**
	 * Database source for the options; non-null makes isDbDef true.
	 */
	private DbConnReference dbDef;

	/**
	 * Package-private; only the factory attaches database or web-service sources.
	 */
	void setDbDef( DbConnReference dbDef ) {
		this.dbDef = dbDef;
	}

	void setWsDef(WsConnReference wsDef) {
		this.wsDef = wsDef;
	}

	private WsConnReference wsDef;

	public DbConnReference getDbDef() {
		return dbDef;
	}

	public boolean isDbDef() {
		return dbDef != null;
	}

	public WsConnReference getWsDef() {
		return wsDef;
	}

	public boolean isWsDef(){
		return wsDef != null;
	}

	/**
	 * Null is replaced by the shared no-restriction instance, so hasRestrictions and
	 * hasEditRestrictions never meet a null.
	 */
	public void updateRestrictions( Restrictions restrictions ) {
		this.restrictions = restrictions == null ? Restrictions.NO_RESTRICTIONS : restrictions;
	}

	/**
	 * Uses the shared empty instance instead of null.
	 */
	public void clearRestrictions() {
		this.restrictions = Restrictions.NO_RESTRICTIONS;
	}

	/**
	 * A dynamic multi-label field always counts as local, even though it carries a smart
	 * reference. Any other field is local only without a database, web-service or smart source and
	 * when it is not a JiraIssueLoadingDef.
	 */
	public boolean isLocal() {
		return this instanceof  DynamicMultiLabelRegEntryDef || (!isDbDef() && !isWsDef() && !isSmartDef() && !(this instanceof JiraIssueLoadingDef));
	}

	/**
	 * Parsed web-service mapping (result root, id field, label field) kept for web-service backed
	 * fields.
	 */
	private WSMapping WsMapping;

	public void setWsMapping( WSMapping WSMapping ){
		this.WsMapping = WSMapping;
	}

	public WSMapping getWsMapping(){
		return WsMapping;
	}

	/**
	 * Object.clone copies fields shallowly, so the clone receives its own option map to keep
	 * option edits on one from reaching the other.
	 */
	public RegEntryDef copy(){
		try {
			RegEntryDef clone = (RegEntryDef)clone();
			clone.setValuesWithMap( new LinkedHashMap<String, String>(values) );
			// setValuesWithMap forces initialized to true, so the source's flag is restored here.
			// Without this, a copy made before loading would never run its loader.
			clone.initialized = initialized;
			return clone;
		} catch (CloneNotSupportedException e) {
			// Cannot happen while the class implements Cloneable; the checked exception is wrapped
			// so copy() needs no throws clause.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * An existing multi reference just gets the new reference appended. Otherwise the current
	 * reference, even a null one, is wrapped in a new multi reference together with the new one
	 * and stored with this field's user service context.
	 */
	public void addSmartDefRef(RegEntryValueReference smartDefRefToAdd) {
		RegEntryValueReference smartRef = getSmartDefRef();
		if( smartRef instanceof RegEntryValueMultiReference ){
			((RegEntryValueMultiReference)smartRef).addRegEntryValueReference( smartDefRefToAdd );
		} else {
			RegEntryValueMultiReference regEntryValueMultiReference = new RegEntryValueMultiReference( smartRef );
			regEntryValueMultiReference.addRegEntryValueReference(smartDefRefToAdd);
			setSmartDefRef(regEntryValueMultiReference, userServiceContext);
		}
	}

	/**
	 * Immutable registry entry pairing a display label with a type key.
	 */
	public static final class StandardField {
		private final String name;
		private final String type;

		private StandardField(String name, String type) {
			this.name = name;
			this.type = type;
		}

		public String getName() {
			return name;
		}

		/**
		 * Private, but still readable by the enclosing class, which uses it to fill the "type"
		 * parameter in fromSystemDefinition.
		 */
		private String getType() {
			return type;
		}

		@Override
		public String toString() {
			return "StandardField{" +
					"name='" + name + '\'' +
					", type='" + type + '\'' +
					'}';
		}
	}

	/**
	 * Removes options whose id is not in the given set. A null set leaves the map untouched, while
	 * an empty set removes every option.
	 */
	public void removeValuesNotInGivenSet( Set<String> options ){
		if( options != null ) {
			values.entrySet().removeIf(v -> !options.contains(v.getKey()));
		}
	}

	/**
	 * Assigns all settings before checking the name, so a blank or whitespace-only name throws
	 * IllegalArgumentException. A blank title falls back to the name; for example name "age" with
	 * title " " gives title "age".
	 */
	protected RegEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions) {
		this.name = name;
		this.title = title;
		this.description = description;
		this.placeholder = placeholder;
		this.required = required;
		this.css = css;
		this.validation = validation;
		this.validationMessage = validationMessage;
		this.strictValidation = strictValidation;
		this.restrictions = restrictions;
		if( name ==  null || name.trim().isEmpty() ){
			throw new IllegalArgumentException("Entry field name definition is missing");
		}
		if( StringUtils.isBlank( title ) ){
			this.title = name;
		}
	}

	/**
	 * Immutable pair of comma-separated restriction lists, one for viewing and one for editing.
	 */
	public static class Restrictions {
		private final String restrictions;
		private final String editRestrictions;

		/**
		 * Shared instance with empty strings, for which hasRestrictions and hasEditRestrictions
		 * both report false.
		 */
		public static final Restrictions NO_RESTRICTIONS = new Restrictions("","");

		public Restrictions(String restrictions, String editRestrictions) {
			this.restrictions = restrictions;
			this.editRestrictions = editRestrictions;
		}

		public String getEditRestrictions() {
			return editRestrictions;
		}

		public String getRestrictions() {
			return restrictions;
		}

		@Override
		public String toString() {
			return "Restrictions{" +
					"editRestrictions='" + editRestrictions + '\'' +
					", restrictions='" + restrictions + '\'' +
					'}';
		}
	}

	public boolean hasDefaultValues() {
		return this.values != null && !values.isEmpty();
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the part after the first "__" when there is one. "grp__age" gives "age" and
	 * "a__b__c" gives "b". For "age__" the split drops the trailing empty part, leaving one
	 * element, so the name is returned unchanged; "__age" gives "age".
	 */
	public String getNameCleaned() {
		if( StringUtils.isBlank( name ) ){
			return "";
		}
		if( name.contains( "__" ) && name.split("__").length > 1 ){
			return name.split("__")[1];
		} else {
			return name;
		}
	}

	/**
	 * Replaces spaces only, so "my field" becomes "my_field"; other characters are kept.
	 */
	public String getNameClassSafe() {
		return StringUtils.isBlank( name ) ? "" : name.replaceAll(" ", "_" );
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Each subclass returns one of the type key constants; toJSON, isDateField and toString rely
	 * on it.
	 */
	public abstract String getType();

	public String getTitle() {
		return title;
	}

	public String getTitleHtml(){
		return createTitleHtml(title);
	}

	/**
	 * A "label|url" title becomes a link, anything else is escaped text; see tryAsLink.
	 */
	public String createTitleHtml(String label) {
		return tryAsLink(label);
	}

	/**
	 * Replacing the label of an existing id keeps that id's position in the map; a new id is
	 * appended.
	 */
	public void addDefaultValue(String id, String value ){
		this.values.put( id, value );
	}

	public void removeDefaultValue( String id ){
		this.values.remove( id );
	}

	/**
	 * Parses an option string such as "[a=Alpha|b=Beta]" into an ordered id-to-label map. A
	 * leading "true" or "false" flag, as written by the macro editor, is dropped first. Missing
	 * brackets are added. Each pipe-separated part is then split at its first "=". A null input
	 * gives an empty map.
	 */
	public static Map<String, String> fromStringToMap(String values) {
		Map<String,String> valuesMap = new LinkedHashMap<String, String>();
		if ( values != null ){
			//strip out false[] true[]
			if( values.startsWith("true[") ){
				// "true[".length()-1 is 4, so the substring keeps the opening bracket: "true[a=A]"
				// becomes "[a=A]".
				values = values.substring("true[".length()-1);
			}
			if( values.startsWith("false[") ){
				values = values.substring("false[".length()-1);
			}
			// Trimming comes after the flag is removed. A bare "x=1|y=2" is then wrapped as
			// "[x=1|y=2]" by the two checks below.
			values = values.trim();
			if (!values.startsWith("[")) {
				values = "["+values;
			}
			if (!values.endsWith("]")) {
				values += "]";
			}
			//Remove open/close brackets
			if (values.startsWith("[") && values.endsWith("]")) {
				// After the wrapping above both brackets are always present, so this strips
				// exactly one from each end.
				values = values.substring(1, values.length() - 1);
				// "[]" or brackets around whitespace give an empty map.
				if( values.trim().length() == 0 ){
					return valuesMap;
				}
				// The pipe has to be escaped because String.split takes a regular expression.
				String[] val = values.split("\\|");
				for (String aVal : val) {
					if ( StringUtils.isNotBlank( aVal ) ) {
						try{
							// Only the first "=" separates, so "a=b=c" gives id "a" and label
							// "b=c". A part without "=" is skipped, and the id is trimmed while
							// the label keeps its spaces.
							int posForId = aVal.indexOf("=");
							if( posForId > -1 ) {
								valuesMap.put(aVal.substring(0, posForId).trim(), aVal.substring(posForId+1) );
							}
						} catch (Exception e){
							//Do nothing...
						}
					}
				}
			}
		}
		return valuesMap;
	}

	/**
	 * First tries a direct lookup in the option map, without triggering lazy loading. Failing
	 * that, only multi-select fields parse the value itself through MultiValueHolder to get
	 * labels. A blank value, a non-multi field or any exception gives null.
	 */
	public String tryToGetLabelForValue( String value ) {
		String label = ( value != null && values != null && values.containsKey(value) ) ? values.get(value) : null;
		if( label != null ){
			return label;
		}

		//Can be select box which should have value but no labels resolved yet. try to resolve labels...
		try {
			if (!StringUtils.isNotBlank(value) || !this.isMultiSelect()) {
				return null;
			}
			// The second argument is true only for MultiSelectRegEntryDef, not for every field
			// whose isMultiSelect is true.
			MultiValueHolder multiValueHolder = new MultiValueHolder(value, this instanceof MultiSelectRegEntryDef);
			return multiValueHolder.getLabelsAsString();
		} catch (Exception e ){
			return null;
		}
	}

	/**
	 * A null or blank string leaves the map unchanged. With addEmpty, the blank option "" goes in
	 * before the parsed entries, but only when parsing produced at least one option. If "" is
	 * already present it keeps its old position.
	 */
	public RegEntryDef addValuesFromString(String values, boolean addEmpty ) {
		if ( values == null || values.trim().length() == 0 ){
			return this;
		}

		Map<String,String> paramsParsed = fromStringToMap(values);
		if ( !paramsParsed.isEmpty() && addEmpty ){
			this.values.put("", "");
		}

		this.values.putAll(paramsParsed);

		return this;
	}

	/**
	 * Adds parsed options without a blank option.
	 */
	public RegEntryDef addValuesFromString(String values ) {
		return addValuesFromString(values, false );
	}

	/**
	 * Stores the whole string under a single key; a null or blank string is ignored.
	 */
	public RegEntryDef addValuesAsIs(String key, String values ) {
		if ( values == null || values.trim().length() == 0 ){
			return this;
		}

		this.values.put(key, values);

		return this;
	}

	/**
	 * Unlike addValuesFromString, the blank option is added even when the map is null or empty.
	 * getValues relies on this to put the loader's blank option in front of the loaded options.
	 */
	public RegEntryDef addValuesAsIs(Map<String, String> keyAndValues, boolean addEmpty ) {
		if ( addEmpty ){
			this.values.put("", "");
		}

		if( keyAndValues != null ) {
			this.values.putAll(keyAndValues);
		}

		return this;
	}

	/**
	 * Renders the input with no current value.
	 */
	@HtmlSafe
	public final String toHtml(){
		return toHtml(null);
	}

	/**
	 * Wraps the subclass's asHtml output in a span whose id is "i_holdingrow_" followed by the
	 * field name.
	 */
	@HtmlSafe
	public String toHtml(String value){
		return "<span id=\"i_holdingrow_" + name + "\">" + asHtml(value) + "</span>";
	}

	/**
	 * A non-blank description is appended inside the span, after the input markup and as given.
	 */
	@HtmlSafe
	public String toHtml( String value, String description ){
		return "<span id=\"i_holdingrow_" + name + "\">" + asHtml(value) +  (StringUtils.isNotBlank(description) ? description : "") + "</span>";
	}

	@HtmlSafe
	public final String readOnlyAwareToHtml(){
		return readOnlyAwareToHtml(null);
	}

	/**
	 * Read-only fields use the subclass's read-only rendering with the field's own CSS, the others
	 * use toHtml. An exception from either turns into an error message box with the escaped
	 * exception message, so one failing field does not break the rest of the form.
	 */
	@HtmlSafe
	public final String readOnlyAwareToHtml( String value ){
		try {
			return isReadOnly() ? toReadOnlyHtml(value, css) : toHtml(value);
		} catch (Exception e) {
			return "<div class=\"aui-message aui-message-error\" id=\"action-errors-confiform\" style=\"margin-top: 10px;padding-bottom: 10px;\">"+GeneralUtils.xssOWASPSafe(e.getMessage())+"</div>";
		}
	}

	/**
	 * Subclasses return the markup for the editable input given the current value, which may be
	 * null.
	 */
	protected abstract String asHtml(String value);

	@HtmlSafe
	public final String toReadOnlyHtml( String value, String css ){
		return toReadOnlyHtml(value, css, false);
	}

	/**
	 * Final entry point that delegates to the subclass's asReadOnlyHtml.
	 */
	@HtmlSafe
	public final String toReadOnlyHtml( String value, String css, boolean withDescriptionAsTooltip ){
		return asReadOnlyHtml(value, css, withDescriptionAsTooltip);
	}

	@HtmlSafe
	protected abstract String asReadOnlyHtml( String value, String css, boolean withDescriptionAsTooltip );

	/**
	 * Gives a title attribute with the escaped description only when asked and the description is
	 * not blank, otherwise "". The surrounding spaces let it be pasted straight into a tag.
	 */
	protected String getTooltip(boolean withDescriptionAsTooltip) {
		return withDescriptionAsTooltip && isDescriptionSet() ? (" title=\"" + GeneralUtils.xssSafe(description) + "\" ") : "";
	}

	public boolean isDescriptionSet() {
		return StringUtils.isNotBlank( description );
	}

	/**
	 * Unescaped description, used when the field is rebuilt as another type; getDescription below
	 * returns the escaped form.
	 */
	public String getDescriptionRawValue(){
		return description;
	}

	@HtmlSafe
	public String getDescription() {
		return GeneralUtils.xssOWASPSafe(description);
	}

	public boolean isPlaceholderSet() {
		return StringUtils.isNotBlank( placeholder );
	}

	public String getPlaceholder() {
		return placeholder;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	@HtmlSafe
	public String getLabelHtml() {
		return createLabelHtml(title, false);
	}

	/**
	 * The label id "i_labelfor_<name>" and its for attribute "i_<name>" follow the id pattern used
	 * for the field's input element.
	 */
	@HtmlSafe
	public String createLabelHtml(String label, boolean noFloat) {
		return "<label style=\"font-weight:bold\" id=\"i_labelfor_" + name + "\" for=\"i_" + name + "\">" + tryAsLink(label) + getRequiredMark(noFloat) +" </label>";
	}

	/**
	 * noFloat leaves out float:right so the asterisk stays next to the label text. Fields that are
	 * not required get an empty string.
	 */
	public String getRequiredMark(boolean noFloat) {
		return required ? (" <span class=\"cf_required\" style=\"color:red;font-weight: bolder;" + (noFloat ? "" : "float: right;") + "font-size: larger;\"  title=\"required\">* "+"</span>") : "";
	}

	/**
	 * A title of the form "label|url" becomes a link opening in a new tab; for example
	 * "Docs|/wiki/x" gives a link to the sanitized "/wiki/x" with the escaped text "Docs". Only
	 * the first two parts are used. Without a pipe the title is escaped, and a blank title gives
	 * "".
	 */
	String tryAsLink(String title) {
		if( StringUtils.isBlank(title) ){
			return "";
		}

		String[] labelAndLink = title.split("\\|");
		if( labelAndLink.length > 1 ){
			return "<a href=\""+GeneralUtils.sanitizeUrl(labelAndLink[1])+"\" target=\"_blank\">" + GeneralUtils.xssOWASPSafe(labelAndLink[0]) + "</a>";
		} else {
			return GeneralUtils.xssOWASPSafe( title );
		}
	}

	/**
	 * Unless noExtract is set, the name is first reduced to its root with ValueFinder.extractRoot,
	 * so complex names still map to their standard field.
	 */
	public static RegEntryDef fromSystemDefinition(String fieldName, UserServiceContext userServiceContext, boolean noExtract){
		return fromSystemDefinition(noExtract ? fieldName : ValueFinder.extractRoot( fieldName ), userServiceContext, null );
	}

	public static RegEntryDef fromSystemDefinition(String fieldName, UserServiceContext userServiceContext){
		return fromSystemDefinition(fieldName, userServiceContext, false );
	}

	/**
	 * Builds synthetic macro parameters for one of the standard fields and passes them through the
	 * normal factory. For example "createdBy" gets type usersimple and label "Created By", which
	 * yields a SimpleUserRegEntryDef. Names not in the registry return null.
	 */
	public static RegEntryDef fromSystemDefinition(String fieldName, UserServiceContext userServiceContext, String css){
		Map<String, String> macroParameters = new HashMap<String, String>();
		macroParameters.put( "fieldName", fieldName);
		macroParameters.put( "css", css );
		final StandardField standardField = standardTypes.get(fieldName);
		if( standardField == null ){
			return null;
		}
		macroParameters.put( "type", standardField.getType());
		macroParameters.put( "fieldLabel", standardField.getName() );

		// Each of the six standard types has its own factory branch, so passing lazy as false
		// never reaches the unknown-type exception here. The recordId entry needs a non-null
		// context, because the number branch reads its format settings.
		RegEntryDef regEntryDef = fromParameters(macroParameters, userServiceContext, false);
		regEntryDef.setSystem( true );

		return regEntryDef;
	}

	/**
	 * Complex names are reduced to their root before the registry lookup; plain names are looked
	 * up as given.
	 */
	public static boolean isStandardField( String fieldName ){
		if( ValueFinder.isComplexFieldName(fieldName) ){
			return standardTypes.containsKey(ValueFinder.extractRoot( fieldName ));
		}
		return standardTypes.containsKey(fieldName);
	}

	/**
	 * Setting the context here gives every created field a context, including types whose factory
	 * branch does not set one.
	 */
	public static RegEntryDef fromParameters(Map<String, String> macroParameters, UserServiceContext userServiceContext, boolean lazy) {
		RegEntryDef regEntryDef = fromParametersInternal(macroParameters, userServiceContext, lazy);
		if( regEntryDef != null ){
			regEntryDef.userServiceContext = userServiceContext;
		}
		return regEntryDef;
	}

	/**
	 * Maps macro parameters onto a concrete definition. The type keys are checked in sequence, and
	 * the first match configures and returns its subclass. The generic parameters values, extras,
	 * separator, extracontext and mapping carry a different meaning in each branch.
	 */
	private static RegEntryDef fromParametersInternal(Map<String, String> macroParameters, UserServiceContext userServiceContext, boolean lazy) {
		// Logs every parameter of each field created, which helps trace configuration problems.
		ConfiLogger.log("Creating field: " + GeneralUtils.dumpParameters(macroParameters));
		String type = macroParameters.get("type");
		// A missing or empty type is treated as a text field.
		if(type == null || StringUtils.isEmpty(type)){
			type = "text";
		}
		String name =  macroParameters.get("fieldName");
		String title = macroParameters.get("fieldLabel");

		String values = macroParameters.get("values");
		String separator = macroParameters.get("separator");
		String extraContext = macroParameters.get("extracontext");
		String extras = macroParameters.get("extras");
		String mapping = macroParameters.get("mapping");

		String description= macroParameters.get("fieldDescription");
		String placeholder= macroParameters.get("fieldPlaceholder");
		String validation = macroParameters.get("validation");
		// The validation message is escaped once here, at creation time.
		String validationMessage = GeneralUtils.xssOWASPSafe(macroParameters.get("validationMessage"));
		boolean required = Boolean.parseBoolean(macroParameters.get("required"));
		String css = macroParameters.get("css");
		String restrictions = macroParameters.get("restrictions");
		String editRestrictions = macroParameters.get("editRestrictions");
		boolean strictValidation = Boolean.parseBoolean(macroParameters.get("controlledVocabulary"));

		// The name is checked before any branch runs, and the error message lists every parameter
		// of the broken definition.
		if(name == null || name.trim().isEmpty()){
			throw new IllegalArgumentException("Name for the field definition ["+toEntryDefinition(macroParameters)+"] is missing");
		}

		// A values string starting with "true" carries a flag that each type reads in its own way,
		// for example a time picker, horizontal layout or a hidden space key. "true[a=A]" becomes
		// "[a=A]" with the flag set, while a bare "true" is kept as is and also sets the flag.
		boolean trackChanges = false;
		if( values != null && values.startsWith("true") ){
			if( !values.equals("true") ) {
				values = values.substring("true".length());
			}
			trackChanges = true;
		}

		// A "false" prefix is removed the same way but leaves the flag off. The test is a plain
		// prefix check, so for example "falsey" becomes "y".
		if (values != null && values.startsWith("false") ) {
			if( !values.equals("false") ){
				values = values.substring("false".length());
			}
		}

		if( FIELD_DEF_TYPE_TEXT.equals(type) ) {
			return new TextRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
		}

		if( FIELD_DEF_TYPE_ID.equals(type) ) {
			return new IDRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
		}

		if( FIELD_DEF_TYPE_META.equals(type) ) {
			return new MetaDataRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
		}

		// Only this branch checks the context for null before reading its format settings and
		// locale manager. extracontext selects the user's time zone.
		if( FIELD_DEF_TYPE_TIMESTAMP.equals(type) ) {
			TimestampTextRegEntryDef def = new TimestampTextRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			def.setFormatSettingsManager( userServiceContext != null ? userServiceContext.getFormatSettingsManager() : null );
			def.setInUserTimeZone( Boolean.parseBoolean( extraContext ) );
			def.setLocaleManager( userServiceContext != null ? userServiceContext.getLocaleManager() : null );
			def.userServiceContext = userServiceContext;
			return def;
		}

		// separator set to "true" chooses the interval variant, extras switches on Persian
		// numerals, and the values flag enables the time picker. Both variants read the context
		// without a null check.
		if( FIELD_DEF_TYPE_PERSIANDATE.equals(type) ) {
			if( Boolean.parseBoolean( separator ) ){
				PersianIntervalRegEntryDef def = new PersianIntervalRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
				def.setFormatSettingsManager( userServiceContext.getFormatSettingsManager() );
				def.setUsePersianNumbers( Boolean.parseBoolean( extras ) );
				def.setWithTimePicker( trackChanges );
				def.userServiceContext = userServiceContext;
				return def;
			} else {
				PersianCalendarRegEntryDef def = new PersianCalendarRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
				def.setFormatSettingsManager(userServiceContext.getFormatSettingsManager());
				def.setUsePersianNumbers(Boolean.parseBoolean(extras));
				def.setWithTimePicker(trackChanges);
				def.userServiceContext = userServiceContext;
				return def;
			}
		}

		if( FIELD_DEF_TYPE_TEXTAREA.equals(type) ) {
			return new TextAreaRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
		}

		if( FIELD_DEF_TYPE_STORAGE_FORMAT.equals(type) ) {
			StorageFormatEntryDef storageFormatEntryDef = new StorageFormatEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			storageFormatEntryDef.userServiceContext = userServiceContext;
			return storageFormatEntryDef;
		}

		// The OWASP policy is applied unless extras is "true".
		if( FIELD_DEF_TYPE_HTML.equals(type) ) {
			HtmlRegEntryDef htmlRegEntryDef = new HtmlRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			htmlRegEntryDef.setApplyOWASPPolicy( !Boolean.parseBoolean(extras) );
			return htmlRegEntryDef;
		}

		// The values string is the fixed HTML content of the hidden field, and extras controls the
		// OWASP policy as for html fields.
		if( FIELD_DEF_TYPE_HIDDEN_HTML.equals(type) ) {
			HiddenHtmlRegEntryDef hiddenRegEntryDef = new HiddenHtmlRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			hiddenRegEntryDef.setValue( values );
			hiddenRegEntryDef.setApplyOWASPPolicy( !Boolean.parseBoolean(extras) );
			return hiddenRegEntryDef;
		}

		// extras set to "true" turns off opening the link in a new tab.
		if( FIELD_DEF_TYPE_LINK.equals(type) ) {
			LinkRegEntryDef linkRegEntryDef = new LinkRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			if( Boolean.parseBoolean(extras) ){
				linkRegEntryDef.setOpenInNewTab( false );
			}
			return linkRegEntryDef;
		}

		// values holds the accept pattern. extras enables the fancy upload control, separator
		// always uses the latest attachment version, and extracontext shows images as links.
		if( FIELD_DEF_TYPE_FILE.equals(type) ) {
			FileRegEntryDef fileRegEntryDef = new FileRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			fileRegEntryDef.setConfiFormsPage( userServiceContext.getConfiFormsPage() );
			fileRegEntryDef.userServiceContext = userServiceContext;
			fileRegEntryDef.setAcceptPattern( values );
			fileRegEntryDef.setFancy( Boolean.parseBoolean(extras) );
			fileRegEntryDef.setUseAlwaysLatestAttachmentVersion( Boolean.parseBoolean( separator ) );
			fileRegEntryDef.setShowImagesAsLinks( Boolean.parseBoolean( extraContext ) );
			return fileRegEntryDef;
		}

		// separator enables inline comments, values is their label, extras shows comments, and
		// extracontext selects the legacy editor.
		if( FIELD_DEF_TYPE_COMMENT.equals(type) ) {
			CommentRegEntryDef commentRegEntryDef = new CommentRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			commentRegEntryDef.userServiceContext = userServiceContext;
			commentRegEntryDef.setInlineCommentsEnabled( Boolean.parseBoolean( separator ) );
			commentRegEntryDef.setInlineCommentsLabel( values );
			commentRegEntryDef.setShowComments( Boolean.parseBoolean( extras ) );
			commentRegEntryDef.setUseLegacyEditor( Boolean.parseBoolean( extraContext ) );
			return commentRegEntryDef;
		}

		// extras names the source page, the values flag includes attachments of child pages, and
		// separator includes all versions.
		if( FIELD_DEF_TYPE_ATTACHMENT_PICKER.equals(type) ) {
			AttachmentsPickerRegEntryDef attachmentsPickerRegEntryDef = new AttachmentsPickerRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			attachmentsPickerRegEntryDef.setConfiFormsPage( userServiceContext.getConfiFormsPage() );
			attachmentsPickerRegEntryDef.userServiceContext = userServiceContext;
			attachmentsPickerRegEntryDef.setSourcePage( extras );
			attachmentsPickerRegEntryDef.setIncludeAttachmentsFromChildrenPages( trackChanges );
			attachmentsPickerRegEntryDef.setIncludeAllVersions( Boolean.parseBoolean(separator) );
			return attachmentsPickerRegEntryDef;
		}

		// Options come from values with a blank first option, and extras is parsed as the sorting
		// type.
		if( FIELD_DEF_TYPE_SELECT.equals(type) ) {
			SelectRegEntryDef def = new SelectRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			def.addValuesFromString(values, true);

			def.setTracksChanges(trackChanges);
			def.setSort( SortingType.create( extras ) );
			return def;
		}

		if( FIELD_DEF_TYPE_SELECT2.equals(type) ) {
			Select2RegEntryDef def = new Select2RegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
			def.addValuesFromString(values, true);
			def.setTracksChanges(trackChanges);
			def.setSort(SortingType.create(extras));
			return def;
		}

		// separator serves as the group prefix; the context and its storage manager must be
		// present for the user manager.
		if( FIELD_DEF_TYPE_SEC_GROUP_SELECT2.equals(type)  ) {
			SecurityGroupsSelect2RegEntryDef def = new SecurityGroupsSelect2RegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			def.setPrefix( separator );
			def.setUserManager( userServiceContext.getStorageManager().getUserManager() );
			return def;
		}

		if( FIELD_DEF_TYPE_SEC_GROUP_MULTI.equals(type)  ) {
			SecurityGroupsMultiSelectRegEntryDef def = new SecurityGroupsMultiSelectRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			def.setPrefix( separator );
			def.setUserManager( userServiceContext.getStorageManager().getUserManager() );
			return def;
		}

		// values is a reference spec resolved against the current page. refToValue true makes
		// loadFormFieldValues key the options by entry id. extras is used both as fixed options
		// (with a blank first option) and as the sorting type.
		if( FIELD_DEF_TYPE_DYNAMICSELECT.equals(type) ) {
			final RegEntryValueReference ref = constructValueReference( values, getCurrentPageId( userServiceContext ) );
			ref.setRefToValue( true );
			DynamicSelectRegEntryDef def = new DynamicSelectRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			def.addValuesFromString(extras, true);
			// Runs on the first getValues call; it captures title, ref and the context for later
			// use.
			def.valuesLoader = new ValuesLoader() {
				@Override
				public Map<String, String> loadValues() {
					// forDynamicField true lets loadFormFieldValues switch a plain select target
					// to its ".label" value.
					return loadFormFieldValues( title, ref, userServiceContext, true );
				}

				@Override
				public boolean shouldAddEmptyValue() {
					return false;
				}
			};
			// Never a proxy: options always come from the loader.
			def.setUseAsProxy( false );
			def.setTracksChanges(trackChanges);
			def.setSort( SortingType.create( extras ) );
			def.setSmartDefRef(ref, userServiceContext);
			return def;
		}

		// values is the SQL or query id and extras the connection id. With extracontext set to
		// "true" the field works as a proxy and gets no loader, so no options are loaded here.
		if( FIELD_DEF_TYPE_DB_DYNAMICSELECT.equals(type) ) {
			DBDynamicSelectRegEntryDef selectDef = new DBDynamicSelectRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			selectDef.setDbDef( DbConnReference.create(extras, values) );
			boolean useAsProxy = Boolean.parseBoolean(extraContext);
			if( !useAsProxy ) {
				final String sqlOrQueryId = values;
				selectDef.valuesLoader = new ValuesLoader() {
					@Override
					public Map<String, String> loadValues() {
						return loadDBValues(sqlOrQueryId, extras, userServiceContext, null );
					}

					@Override
					public boolean shouldAddEmptyValue() {
						return true;
					}
				};
			} else {
				selectDef.setUseAsProxy( useAsProxy );
			}
			return selectDef;
		}

		// refToValue false makes loadFormFieldValues take options from the target field's values
		// or definition instead of keying by entry id. As a proxy (extracontext "true") no loader
		// is attached.
		if( FIELD_DEF_TYPE_DYNAMICMULTILABEL.equals(type) ) {
			final RegEntryValueReference ref = constructValueReference( values, getCurrentPageId( userServiceContext ) );
			ref.setRefToValue( false );
			DynamicMultiLabelRegEntryDef select = new DynamicMultiLabelRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			select.addValuesFromString(extras, true);
			boolean useAsProxy = Boolean.parseBoolean(extraContext);
			if( !useAsProxy ) {
				select.valuesLoader = new ValuesLoader() {
					@Override
					public Map<String, String> loadValues() {
						return loadFormFieldValues( title, ref, userServiceContext, true );
					}

					@Override
					public boolean shouldAddEmptyValue() {
						return false;
					}
				};
			} else {
				select.setUseAsProxy( useAsProxy );
			}
			select.setTracksChanges(trackChanges);
			select.setSmartDefRef(ref, userServiceContext);
			// This type always gets a fixed SortingType(false,false), whatever extras holds.
			select.setSort( new SortingType(false,false) );
			return select;
		}

		if( FIELD_DEF_TYPE_DB_DYNAMICMULTILABEL.equals(type) ) {
			DBDynamicMultiLabelRegEntryDef select = new DBDynamicMultiLabelRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			select.setDbDef( DbConnReference.create(extras, values) );
			boolean useAsProxy = Boolean.parseBoolean(extraContext);
			if( !useAsProxy ) {
				final String sqlOrQueryId = values;
				select.valuesLoader = new ValuesLoader() {
					@Override
					public Map<String, String> loadValues() {
						return loadDBValues(sqlOrQueryId, extras, userServiceContext, null );
					}

					@Override
					public boolean shouldAddEmptyValue() {
						return true;
					}
				};
			} else {
				select.setUseAsProxy( useAsProxy );
			}
			return select;
		}

        // Options are the current user's labels followed by the labels of the form page's space,
        // sorted by name, with each label as both id and text; a label found in both lists appears
        // once. The map is filled only after both lists are read, so a failure while fetching
        // labels is logged and gives an empty map.
        if( FIELD_DEF_TYPE_CONFLUENCEMULTILABEL.equals(type) ) {
            ConfluenceMultiLabelRegEntryDef select = new ConfluenceMultiLabelRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions(restrictions, editRestrictions));
            select.valuesLoader = new ValuesLoader() {
                @Override
                public Map<String, String> loadValues() {

                    Map<String, String> labelsMap = new LinkedHashMap<String, String>();
                    LabelManager labelManager = userServiceContext.getStorageManager().getLabelManager();
                    ConfluenceUser user = AuthenticatedUserThreadLocal.get();

                    List<String> labels = new ArrayList<String>();
                    try {
                        // With no authenticated user only the space labels are collected.
                        if( user != null ) {
                            List usersLabels = labelManager.getUsersLabels(user.getName());
                            for (Object l : usersLabels) {
                                Label label = (Label) l;
                                labels.add(label.getName());
                            }
                        }
                        List labelsInSpace = labelManager.getLabelsInSpace( userServiceContext.getConfiFormsPage().getSpace().getKey() );
                        for( Object l : labelsInSpace ) {
                            Label label = (Label) l;
                            labels.add(label.getName());
                        }

                        Collections.sort(labels);
                        for( String label : labels ){
                            labelsMap.put( label, label);
                        }
                    } catch (Exception e) {
                        ConfiLogger.logWarn("Could not properly load user and space labels. Skipped.", e);
                    }

                    return labelsMap;
                }

                @Override
                public boolean shouldAddEmptyValue() {
                    return false;
                }
            };

            return select;
        }


		// Static database select: values is the SQL or query id and extras the connection id, and
		// the loader adds a blank first option.
		if( FIELD_DEF_TYPE_DB_SELECT.equals(type) ) {
			SelectRegEntryDef selectDef = new SelectRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			selectDef.setDbDef( DbConnReference.create(extras, values) );
			final String sqlOrQueryId = values;
			selectDef.valuesLoader = new ValuesLoader() {
				@Override
				public Map<String, String> loadValues() {
					return loadDBValues(sqlOrQueryId, extras, userServiceContext, null );
				}

				@Override
				public boolean shouldAddEmptyValue() {
					return true;
				}
			};
			return selectDef;
		}

		if( FIELD_DEF_TYPE_DB_SELECT2.equals(type) ) {
			Select2RegEntryDef selectDef = new Select2RegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			selectDef.setDbDef( DbConnReference.create(extras, values) );
			final String sqlOrQueryId = values;
			selectDef.valuesLoader = new ValuesLoader() {
				@Override
				public Map<String, String> loadValues() {
					return loadDBValues(sqlOrQueryId, extras, userServiceContext, null );
				}

				@Override
				public boolean shouldAddEmptyValue() {
					return true;
				}
			};
			return selectDef;
		}


		// Multi-select from a database query, without a blank option.
		if( FIELD_DEF_TYPE_DB_MULTI_SELECT.equals(type) ) {
			MultiSelectRegEntryDef def = new MultiSelectRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			def.setDbDef( DbConnReference.create(extras, values) );
			final String sqlOrQueryId = values;
			def.valuesLoader = new ValuesLoader() {
				@Override
				public Map<String, String> loadValues() {
					return loadDBValues(sqlOrQueryId, extras, userServiceContext, null );
				}

				@Override
				public boolean shouldAddEmptyValue() {
					return false;
				}
			};
			return def;
		}

		// Checkbox group from a database query; extracontext controls the horizontal layout.
		if( FIELD_DEF_TYPE_DB_CHECKBOX.equals(type) ) {
			CheckboxGroupRegEntryDef def = new CheckboxGroupRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			def.setDbDef( DbConnReference.create(extras, values) );
			def.setUseHorizontalLayout(Boolean.parseBoolean( extraContext ));
			final String sqlOrQueryId = values;
			def.valuesLoader = new ValuesLoader() {
				@Override
				public Map<String, String> loadValues() {
					return loadDBValues( sqlOrQueryId, extras, userServiceContext, null );
				}

				@Override
				public boolean shouldAddEmptyValue() {
					return false;
				}
			};
			return def;
		}

		// Radio group from a database query; both separator and extracontext are passed to
		// setUseHorizontalLayout.
		if( FIELD_DEF_TYPE_DB_RADIO.equals(type) ) {
			RadioGroupRegEntryDef def = new RadioGroupRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			def.setDbDef( DbConnReference.create(extras, values) );
			def.setUseHorizontalLayout(Boolean.parseBoolean( separator ));
			def.setUseHorizontalLayout(Boolean.parseBoolean( extraContext ));
			final String sqlOrQueryId = values;
			def.valuesLoader = new ValuesLoader() {
				@Override
				public Map<String, String> loadValues() {
					return loadDBValues( sqlOrQueryId, extras, userServiceContext, null );
				}

				@Override
				public boolean shouldAddEmptyValue() {
					return false;
				}
			};
			return def;
		}

		// values is the service URL, extras the web-service configuration id, and mapping gives
		// root, id and label fields. separator asks for label sorting. As a proxy (extracontext
		// "true") no loader is attached.
		if( FIELD_DEF_TYPE_WS_DYNAMICSELECT.equals(type) ) {
			WSDynamicSelectRegEntryDef selectDef = new WSDynamicSelectRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			selectDef.setWsDef( WsConnReference.create(extras, values) );
			selectDef.setWsMapping( WSMapping.create(mapping) );
			final boolean sortByLabel = Boolean.parseBoolean( separator );
			selectDef.setSortByLabel( sortByLabel );
			boolean useAsProxy = Boolean.parseBoolean(extraContext);
			if( !useAsProxy ) {
				final String serviceUrl = values;
				final boolean finalSortByLabel = sortByLabel;
				selectDef.valuesLoader = new ValuesLoader() {
					@Override
					public Map<String, String> loadValues() {
						return loadWSValues(serviceUrl, extras, userServiceContext, mapping, finalSortByLabel, null );
					}

					@Override
					public boolean shouldAddEmptyValue() {
						return true;
					}
				};
			} else {
				selectDef.setUseAsProxy( useAsProxy );
			}
			return selectDef;
		}

		// Same setup as the web-service dynamic select, but the loader adds no blank option.
		if( FIELD_DEF_TYPE_WS_DYNAMICMULTILABEL.equals(type) ) {
			WSDynamicMultiLabelRegEntryDef selectDef = new WSDynamicMultiLabelRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			selectDef.setWsDef( WsConnReference.create(extras, values) );
			selectDef.setWsMapping( WSMapping.create(mapping) );
			final boolean sortByLabel = Boolean.parseBoolean( separator );
			selectDef.setSortByLabel( sortByLabel );
			boolean useAsProxy = Boolean.parseBoolean(extraContext);
			if( !useAsProxy ) {
				final String serviceUrl = values;
				final boolean finalSortByLabel = sortByLabel;
				selectDef.valuesLoader = new ValuesLoader() {
					@Override
					public Map<String, String> loadValues() {
						return loadWSValues(serviceUrl, extras, userServiceContext, mapping, finalSortByLabel, null );
					}

					@Override
					public boolean shouldAddEmptyValue() {
						return false;
					}
				};
			} else {
				selectDef.setUseAsProxy( useAsProxy );
			}
			return selectDef;
		}

		// For web-service selects, sortByLabel also sets a SortingType(false,false) on the field
		// and is passed on to loadWSValues, which then orders the loaded map by label.
		if( FIELD_DEF_TYPE_WS_SELECT.equals(type) ) {
			SelectRegEntryDef selectDef = new SelectRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			selectDef.setWsDef( WsConnReference.create(extras, values) );
			selectDef.setWsMapping( WSMapping.create(mapping) );
			final boolean sortByLabel = Boolean.parseBoolean( separator );
			if( sortByLabel ){
				selectDef.setSort( new SortingType( false,false ) );
			}

			final String serviceUrl = values;
			selectDef.valuesLoader = new ValuesLoader() {
				@Override
				public Map<String, String> loadValues() {
					return loadWSValues(serviceUrl, extras, userServiceContext, mapping, sortByLabel, null );
				}

				@Override
				public boolean shouldAddEmptyValue() {
					return true;
				}
			};
			return selectDef;
		}

		// Select2 variant of the web-service select, with a blank first option.
		if( FIELD_DEF_TYPE_WS_SELECT2.equals(type) ) {
			Select2RegEntryDef selectDef = new Select2RegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			selectDef.setWsDef( WsConnReference.create(extras, values) );
			selectDef.setWsMapping( WSMapping.create(mapping) );
			final boolean sortByLabel = Boolean.parseBoolean( separator );
			if( sortByLabel ){
				selectDef.setSort( new SortingType( false,false ) );
			}

			final String serviceUrl = values;
			selectDef.valuesLoader = new ValuesLoader() {
				@Override
				public Map<String, String> loadValues() {
					return loadWSValues(serviceUrl, extras, userServiceContext, mapping, sortByLabel, null );
				}

				@Override
				public boolean shouldAddEmptyValue() {
					return true;
				}
			};
			return selectDef;
		}

		// Web-service multi-select; sorting works as for the web-service select, without a blank
		// option.
		if( FIELD_DEF_TYPE_WS_MULTI_SELECT.equals(type) ) {
			MultiSelectRegEntryDef def = new MultiSelectRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			def.setWsDef( WsConnReference.create(extras, values) );
			def.setWsMapping( WSMapping.create(mapping) );
			final boolean sortByLabel = Boolean.parseBoolean( separator );
			if( sortByLabel ){
				def.setSort( new SortingType( false,false ) );
			}
			final String serviceUrl = values;
			def.valuesLoader = new ValuesLoader() {
				@Override
				public Map<String, String> loadValues() {
					return loadWSValues(serviceUrl, extras, userServiceContext, mapping, sortByLabel, null );
				}

				@Override
				public boolean shouldAddEmptyValue() {
					return false;
				}
			};
			return def;
		}

		// Web-service checkbox group; extracontext controls the layout and separator the label
		// sorting.
		if( FIELD_DEF_TYPE_WS_CHECKBOX.equals(type) ) {
			CheckboxGroupRegEntryDef def = new CheckboxGroupRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			def.setWsDef( WsConnReference.create(extras, values) );
			def.setWsMapping( WSMapping.create(mapping) );
			def.setUseHorizontalLayout(Boolean.parseBoolean( extraContext ));
			final boolean sortByLabel = Boolean.parseBoolean( separator );
			if( sortByLabel ){
				def.setSort( new SortingType( false,false ) );
			}
			final String serviceUrl = values;
			def.valuesLoader = new ValuesLoader() {
				@Override
				public Map<String, String> loadValues() {
					return loadWSValues( serviceUrl, extras, userServiceContext, mapping, sortByLabel, null );
				}

				@Override
				public boolean shouldAddEmptyValue() {
					return false;
				}
			};
			return def;
		}

		// separator sets both the layout and label sorting, and extracontext is then passed to
		// setUseHorizontalLayout as well.
		if( FIELD_DEF_TYPE_WS_RADIO.equals(type) ) {
			RadioGroupRegEntryDef def = new RadioGroupRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			def.setUseHorizontalLayout(Boolean.parseBoolean( separator ));
			def.setWsDef( WsConnReference.create(extras, values) );
			def.setWsMapping( WSMapping.create(mapping) );
			def.setUseHorizontalLayout(Boolean.parseBoolean( extraContext ));
			final boolean sortByLabel = Boolean.parseBoolean( separator );
			if( sortByLabel ){
				def.setSort( new SortingType( false,false ) );
			}
			final String serviceUrl = values;
			def.valuesLoader = new ValuesLoader() {
				@Override
				public Map<String, String> loadValues() {
					return loadWSValues(serviceUrl, extras, userServiceContext, mapping, sortByLabel, null );
				}

				@Override
				public boolean shouldAddEmptyValue() {
					return false;
				}
			};
			return def;
		}

		// Object reference from a web service. Besides returning the options, the loader stores
		// the first loaded key as the field's default value, or "" when the service returned
		// nothing.
		if( FIELD_DEF_TYPE_WS_OBJECT_REF.equals(type) ) {
			TextObjRefEntryDef def = new TextObjRefEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions, editRestrictions));
			def.setWsDef( WsConnReference.create(extras, values) );
			def.setWsMapping( WSMapping.create(mapping) );
			boolean useAsProxy = Boolean.parseBoolean(extraContext);
			if( !useAsProxy ) {
				final String serviceUrl = values;
				def.valuesLoader = new ValuesLoader() {
					@Override
					public Map<String, String> loadValues() {
						Map<String, String> wsValues = loadWSValues(serviceUrl, extras, userServiceContext, mapping, false, null);
						def.setDefaultValue( wsValues.isEmpty() ? "" : wsValues.entrySet().iterator().next().getKey() );
						return wsValues;
					}

					@Override
					public boolean shouldAddEmptyValue() {
						return false;
					}
				};
			}
			def.setUseAsProxy(useAsProxy);
			return def;
		}

		// Row reference from a database query; like the object reference, its loader makes the
		// first loaded key the default value.
		if( FIELD_DEF_TYPE_DB_ROW_REF.equals(type) ) {
			TextDBRefEntryDef def = new TextDBRefEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			def.setDbDef(DbConnReference.create(extras, values));
			boolean useAsProxy = Boolean.parseBoolean(extraContext);
			if( !useAsProxy ) {
				final String sqlOrQueryId = values;
				def.valuesLoader = new ValuesLoader() {
					@Override
					public Map<String, String> loadValues() {
						Map<String, String> dbValues = loadDBValues(sqlOrQueryId, extras, userServiceContext, null);
						def.setDefaultValue( dbValues.isEmpty() ? "" : dbValues.entrySet().iterator().next().getKey() );
						return dbValues;
					}

					@Override
					public boolean shouldAddEmptyValue() {
						return false;
					}
				};
			}
			def.setUseAsProxy(useAsProxy);
			return def;
		}

		// Options are the user's spaces, keyed by space key, with escaped names and a blank first
		// option. Without a context the map is empty.
		if( FIELD_DEF_TYPE_SPACES.equals(type) ) {
			SpacesDef select = new SpacesDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			select.userServiceContext = userServiceContext;
			select.valuesLoader = new ValuesLoader() {
				@Override
				public Map<String, String> loadValues() {
					Map<String, String> vals = new LinkedHashMap<String, String>();
					if( userServiceContext != null ){
						List<Space> spaces = userServiceContext.getStorageManager().findUserSpaces();
						if( spaces != null ){
							for(Space space : spaces){
								vals.put(space.getKey(), GeneralUtils.xssSafe(space.getName()));
							}
						}
					}
					return vals;
				}

				@Override
				public boolean shouldAddEmptyValue() {
					return true;
				}
			};
			return select;
		}

		// Both smart select types share this branch and differ only in the class created. The sort
		// is cleared, so options keep the order produced by loadFormFieldValues.
		if( FIELD_DEF_TYPE_SMART_SELECT.equals(type) || FIELD_DEF_TYPE_SMART_SELECT2.equals(type)) {
			final RegEntryValueReference ref = constructValueReference( values, getCurrentPageId( userServiceContext ) );
			SelectRegEntryDef selectDef = FIELD_DEF_TYPE_SMART_SELECT.equals(type) ? new SelectRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions )) : new Select2RegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			selectDef.valuesLoader = new ValuesLoader() {
				@Override
				public Map<String, String> loadValues() {
					return loadFormFieldValues( title, ref, userServiceContext, false );
				}

				@Override
				public boolean shouldAddEmptyValue() {
					return true;
				}
			};
			selectDef.setSort( null );
			selectDef.setSmartDefRef(ref, userServiceContext);
			return selectDef;
		}

		// Smart multi-select, checkbox and radio load from the referenced form without a blank
		// option, and without the ".label" switch used for dynamic fields.
		if( FIELD_DEF_TYPE_SMART_MULTI_SELECT.equals(type) ) {
			final RegEntryValueReference ref = constructValueReference( values, getCurrentPageId( userServiceContext ) );
			MultiSelectRegEntryDef def = new MultiSelectRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			def.setSmartDefRef(ref, userServiceContext);
			def.valuesLoader = new ValuesLoader() {
				@Override
				public Map<String, String> loadValues() {
					return loadFormFieldValues( title, ref, userServiceContext, false );
				}

				@Override
				public boolean shouldAddEmptyValue() {
					return false;
				}
			};
			return def;
		}

		if( FIELD_DEF_TYPE_SMART_CHECKBOX.equals(type) ) {
			final RegEntryValueReference ref = constructValueReference( values, getCurrentPageId( userServiceContext ) );
			CheckboxGroupRegEntryDef def = new CheckboxGroupRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			def.setSmartDefRef(ref, userServiceContext);
			def.setUseHorizontalLayout(Boolean.parseBoolean( extraContext ));
			def.valuesLoader = new ValuesLoader() {
				@Override
				public Map<String, String> loadValues() {
					return loadFormFieldValues( title, ref, userServiceContext, false );
				}

				@Override
				public boolean shouldAddEmptyValue() {
					return false;
				}
			};
			return def;
		}

		if( FIELD_DEF_TYPE_SMART_RADIO.equals(type) ) {
			final RegEntryValueReference ref = constructValueReference( values, getCurrentPageId( userServiceContext ) );
			RadioGroupRegEntryDef def = new RadioGroupRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			def.setSmartDefRef(ref, userServiceContext);
			def.setUseHorizontalLayout(Boolean.parseBoolean( extraContext ));
			def.valuesLoader = new ValuesLoader() {
				@Override
				public Map<String, String> loadValues() {
					return loadFormFieldValues( title, ref, userServiceContext, false );
				}

				@Override
				public boolean shouldAddEmptyValue() {
					return false;
				}
			};
			return def;
		}

		// The user-related branches below accept a null context and pass a null storage manager
		// on.
		StorageManager storageManager = userServiceContext != null ? userServiceContext.getStorageManager() : null;

		// The values "true" flag selects the simple user field instead of the full user picker.
		if( FIELD_DEF_TYPE_USER.equals(type) ) {
			if(trackChanges) {
				SimpleUserRegEntryDef userRegEntryDef = new SimpleUserRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
				userRegEntryDef.setStorageManager( storageManager );
				return userRegEntryDef;
			} else {
				UserRegEntryDef userRegEntryDef = new UserRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
				userRegEntryDef.setStorageManager( storageManager );
				return userRegEntryDef;
			}
		}

		if( FIELD_DEF_TYPE_USER_SIMPLE.equals(type) ) {
			SimpleUserRegEntryDef userRegEntryDef = new SimpleUserRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			userRegEntryDef.setStorageManager( storageManager );
			return userRegEntryDef;
		}

		// extras lists the spaces to search. If it contains entry references, they are resolved
		// against a fresh empty entry extended with the request context before being stored.
		if( FIELD_DEF_TYPE_PAGE.equals(type) ) {
			PageRegEntryDef pageRegEntryDef = new PageRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			pageRegEntryDef.setPageManager( userServiceContext.getPageManager() );
			pageRegEntryDef.setPermissionManager( userServiceContext.getStorageManager().getPermissionManager() );
			pageRegEntryDef.setHideSpaceKey( trackChanges );
			String spacesToLook = extras;
			if( StringUtils.isNotEmpty( spacesToLook ) && ValueFinder.hasEntryRef(spacesToLook) ){
				spacesToLook = ValueFinder.applyContextDataVars(spacesToLook, ValueFinder.createCopyWithExtendedContext(new RegEntry(), userServiceContext), AuthenticatedUserThreadLocal.get(), new ArrayList<RegEntryDef>(), false, true, userServiceContext);
			}
			pageRegEntryDef.setSpacesToLook( spacesToLook );
			pageRegEntryDef.setOpenInNewTab( Boolean.parseBoolean(extraContext) );
			return pageRegEntryDef;
		}

		// Each remote-lookup field wraps the context's connection manager in a new
		// CacheableJiraConnectionManager. extras names the application link, and these branches
		// need a non-null context.
		if( FIELD_DEF_TYPE_INSIGHT_OBJECT.equals(type) ) {
			InsightObjectRegEntryDef insightObjectRegEntryDef = new InsightObjectRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions, editRestrictions));
			insightObjectRegEntryDef.setJiraConnectionManager( new CacheableJiraConnectionManager(userServiceContext.getJiraConnectionManager()) );
			insightObjectRegEntryDef.setAppLinkName( extras );
			return insightObjectRegEntryDef;
		}

		if( FIELD_DEF_TYPE_INSIGHT_OBJECT_SELECT.equals(type) ) {
			InsightObjectSelectorRegEntryDef insightObjectSelectorRegEntryDef = new InsightObjectSelectorRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions, editRestrictions));
			insightObjectSelectorRegEntryDef.setJiraConnectionManager( new CacheableJiraConnectionManager(userServiceContext.getJiraConnectionManager()) );
			insightObjectSelectorRegEntryDef.setAppLinkName( extras );
			insightObjectSelectorRegEntryDef.setObjectType( values );
			insightObjectSelectorRegEntryDef.setHideInsightKey( Boolean.parseBoolean(extraContext) );
			return insightObjectSelectorRegEntryDef;
		}

		// separator lists the fields to fetch for each issue.
		if( FIELD_DEF_TYPE_JIRA_ISSUE.equals(type) ) {
			JiraIssueRegEntryDef jiraIssueRegEntryDef = new JiraIssueRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			jiraIssueRegEntryDef.setJiraConnectionManager( new CacheableJiraConnectionManager(userServiceContext.getJiraConnectionManager()) );
			jiraIssueRegEntryDef.setAppLinkName( extras );
			jiraIssueRegEntryDef.setFields( separator );
			return jiraIssueRegEntryDef;
		}

		if( FIELD_DEF_TYPE_JIRA_ISSUE_MULTI.equals(type) ) {
			MultiJiraIssueRegEntryDef jiraIssueRegEntryDef = new MultiJiraIssueRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			jiraIssueRegEntryDef.setJiraConnectionManager( new CacheableJiraConnectionManager(userServiceContext.getJiraConnectionManager()) );
			jiraIssueRegEntryDef.setAppLinkName( extras );
			jiraIssueRegEntryDef.setFields( separator );
			return jiraIssueRegEntryDef;
		}

		if( FIELD_DEF_TYPE_INSIGHT_OBJECT_MULTI.equals(type) ) {
			MultiInsightObjectRegEntryDef multiInsightObjectRegEntryDef = new MultiInsightObjectRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions, editRestrictions));
			multiInsightObjectRegEntryDef.setJiraConnectionManager( new CacheableJiraConnectionManager(userServiceContext.getJiraConnectionManager()) );
			multiInsightObjectRegEntryDef.setAppLinkName( extras );
			multiInsightObjectRegEntryDef.setObjectType( values );
			multiInsightObjectRegEntryDef.setHideInsightKey( Boolean.parseBoolean(extraContext) );
			return multiInsightObjectRegEntryDef;
		}

		// values is the label text shown for the query field.
		if( FIELD_DEF_TYPE_JIRA_JQL.equals(type) ) {
			JiraJQLRegEntryDef jiraJQLRegEntryDef = new JiraJQLRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			jiraJQLRegEntryDef.setJiraConnectionManager( new CacheableJiraConnectionManager(userServiceContext.getJiraConnectionManager()) );
			jiraJQLRegEntryDef.setAppLinkName( extras );
			jiraJQLRegEntryDef.setLabelText( values );
			return jiraJQLRegEntryDef;
		}

		// values is parsed as a classifier whose reference becomes the smart reference. The loader
		// reads that reference from the def at load time, so a reference added later with
		// addSmartDefRef is honored.
		if( FIELD_DEF_TYPE_SMART_MULTI_ROW.equals(type) ) {
			SmartMultiRowEntryDef smartMultiRowEntryDef = new SmartMultiRowEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			SmartClassifierEntryDef.SmartClassifier smartClassifier = SmartClassifierEntryDef.SmartClassifier.createClassifier(values);
			smartMultiRowEntryDef.setSmartDefRef( smartClassifier.toRegEntryValueReference(), userServiceContext );
			smartMultiRowEntryDef.setWithLookup( Boolean.parseBoolean( separator ) );
			smartMultiRowEntryDef.setRenderType( extras );
			smartMultiRowEntryDef.setSortedBy( mapping );
			smartMultiRowEntryDef.userServiceContext = userServiceContext;
			smartMultiRowEntryDef.valuesLoader = new ValuesLoader() {
				@Override
				public Map<String, String> loadValues() {
					return loadFormFieldValues( title, smartMultiRowEntryDef.getSmartDefRef(), userServiceContext, false );
				}

				@Override
				public boolean shouldAddEmptyValue() {
					return false;
				}
			};
			return smartMultiRowEntryDef;
		}

		// separator is the filter and extras the render type; options load through the classifier
		// reference as for multi-row fields.
		if( FIELD_DEF_TYPE_SMART_CONFI_QUERY.equals(type) ) {
			SmartConfiQueryDef smartConfiQueryDef = new SmartConfiQueryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			SmartClassifierEntryDef.SmartClassifier smartClassifier = SmartClassifierEntryDef.SmartClassifier.createClassifier(values);
			smartConfiQueryDef.setSmartDefRef( smartClassifier.toRegEntryValueReference(), userServiceContext );
			smartConfiQueryDef.userServiceContext = userServiceContext;
			smartConfiQueryDef.setFilter( separator );
			smartConfiQueryDef.setRenderType( extras );
			smartConfiQueryDef.valuesLoader = new ValuesLoader() {
				@Override
				public Map<String, String> loadValues() {
					return loadFormFieldValues( title, smartConfiQueryDef.getSmartDefRef(), userServiceContext, false );
				}

				@Override
				public boolean shouldAddEmptyValue() {
					return false;
				}
			};
			return smartConfiQueryDef;
		}

		// The raw values string is stored under the single option key "values"; a blank string
		// leaves the map empty.
		if( FIELD_DEF_TYPE_SMART_CLASS.equals(type) ) {
			SmartClassifierEntryDef smartClassifierEntryDef = new SmartClassifierEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			smartClassifierEntryDef.setSort( SortingType.create(extras) );
			SmartClassifierEntryDef.SmartClassifier smartClassifier = SmartClassifierEntryDef.SmartClassifier.createClassifier(values);
			smartClassifierEntryDef.setSmartDefRef( smartClassifier.toRegEntryValueReference(), userServiceContext );
			smartClassifierEntryDef.userServiceContext = userServiceContext;
			return smartClassifierEntryDef.addValuesAsIs("values", values );
		}

		// values is the SQL, extras the connection id; the loader adds a blank first option.
		if( FIELD_DEF_TYPE_DB_SMART_CLASS.equals(type) ) {
			DBSmartClassifierEntryDef selectDef = new DBSmartClassifierEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			selectDef.setSQL( values );
			selectDef.setDbDef( DbConnReference.create(extras, values) );
			selectDef.setDbConfigId( extras );
			selectDef.userServiceContext = userServiceContext;
			final String finalValues = values;
			selectDef.valuesLoader = new ValuesLoader() {
				@Override
				public Map<String, String> loadValues() {
					return loadDBValues( finalValues, extras, userServiceContext, null );
				}

				@Override
				public boolean shouldAddEmptyValue() {
					return true;
				}
			};
			return selectDef;
		}

		// A values string that is blank or just ":" sets no prefix.
		if( FIELD_DEF_TYPE_AUTO.equals(type) ) {
			AutoRegEntryDef autoRegEntryDef = new AutoRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			if( StringUtils.isNotBlank( values ) && !(":".equals( values.trim() )) ) {
				autoRegEntryDef.setPrefix(values);
			}
			return autoRegEntryDef;
		}

		if( FIELD_DEF_TYPE_VERSION.equals(type) ) {
			return new VersionRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
		}

		// values is the key and extras the expression; formula fields also read extracontext to
		// skip recalculation on view.
		if( FIELD_DEF_TYPE_CALCULATED.equals(type) ) {
			CalculatedRegEntryDef def = new CalculatedRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			def.setKey( values );
			def.setExpression( extras );
			return def;
		}

		if( FIELD_DEF_TYPE_FORMULA.equals(type) ) {
			FormulaRegEntryDef def = new FormulaRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions, editRestrictions ));
			def.setKey( values );
			def.setExpression( extras );
			def.setNoRecalculationOnView( Boolean.parseBoolean(extraContext) );
			return def;
		}

		// values is the label for checked and extras the label for unchecked. For example "Yes"
		// and "No" give {"true":"Yes","false":"No"}. setValuesFrom marks the field initialized.
		if( FIELD_DEF_TYPE_CHECKBOX.equals(type) ) {
			CheckboxRegEntryDef checkboxRegEntryDef = new CheckboxRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));

			Map<String, String> options = new LinkedHashMap<String, String>();
			//Prepare options
			if( StringUtils.isNotEmpty( values ) ){
				options.put(Boolean.TRUE.toString().toLowerCase(), values);
			}
			if( StringUtils.isNotEmpty( extras ) ){
				options.put(Boolean.FALSE.toString().toLowerCase(), extras);
			}

			checkboxRegEntryDef.setValuesFrom( options );

			return checkboxRegEntryDef;
		}

		// extras is a date format kept only when SimpleDateFormat accepts it, otherwise null.
		// extracontext selects the user's time zone.
		if( FIELD_DEF_TYPE_DATE.equals(type) ) {
			DateRegEntryDef dateRegEntryDef = new DateRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			dateRegEntryDef.setFormatSettingsManager( userServiceContext.getFormatSettingsManager() );
			dateRegEntryDef.setLocaleManager( userServiceContext.getLocaleManager() );
			dateRegEntryDef.setFormat( tryValidateAsFormattingPattern( extras ) );
			dateRegEntryDef.userServiceContext = userServiceContext;
			dateRegEntryDef.setInUserTimeZone( Boolean.parseBoolean( extraContext ) );
			return dateRegEntryDef;
		}

		// values is the picker interval and extras the format, checked as for dates.
		if( FIELD_DEF_TYPE_TIME.equals(type) ) {
			TimeRegEntryDef timeRegEntryDef = new TimeRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			timeRegEntryDef.setFormatSettingsManager( userServiceContext.getFormatSettingsManager() );
			timeRegEntryDef.setLocaleManager( userServiceContext.getLocaleManager() );
			timeRegEntryDef.setInterval( values );
			timeRegEntryDef.userServiceContext = userServiceContext;
			timeRegEntryDef.setFormat( tryValidateAsFormattingPattern( extras ) );
			timeRegEntryDef.setInUserTimeZone( Boolean.parseBoolean( extraContext )  );
			return timeRegEntryDef;
		}

		// The values string is the button caption.
		if( FIELD_DEF_TYPE_ENROLL.equals(type  ) ) {
			EnrollRegEntryDef enrollRegEntryDef = new EnrollRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			enrollRegEntryDef.setStorageManager( storageManager );
			enrollRegEntryDef.setButtonCaptionText(values);
			return enrollRegEntryDef;
		}

		// values is the caption, separator the message shown after submit, and extras the action
		// values.
		if( FIELD_DEF_TYPE_ACTION_BUTTON.equals(type  ) ) {
			ActionButtonRegEntryDef actionButtonRegEntryDef = new ActionButtonRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			actionButtonRegEntryDef.setButtonCaptionText(values);
			actionButtonRegEntryDef.setAfterSubmitMessage( separator );
			actionButtonRegEntryDef.setActionValues( extras );
			return actionButtonRegEntryDef;
		}

		// values is the vote caption and extras the cancel caption; separator hides the vote
		// count.
		if( FIELD_DEF_TYPE_VOTING.equals(type  ) ) {
			VotingMultiUserSelectRegEntryDef votingRegDef = new VotingMultiUserSelectRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			votingRegDef.setStorageManager( storageManager );
			votingRegDef.setVoteCaptionText( values );
			votingRegDef.setCancelCaptionText( extras );
			votingRegDef.setHideVotesCount( Boolean.parseBoolean(separator) );
			return votingRegDef;
		}

		if( FIELD_DEF_TYPE_DATETIME.equals(type) ) {
			DateTimeRegEntryDef dateTimeRegEntryDef = new DateTimeRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions, editRestrictions ));
			dateTimeRegEntryDef.setFormatSettingsManager( userServiceContext.getFormatSettingsManager() );
			dateTimeRegEntryDef.setInterval( values );
			dateTimeRegEntryDef.setLocaleManager( userServiceContext.getLocaleManager() );
			dateTimeRegEntryDef.userServiceContext = userServiceContext;
			dateTimeRegEntryDef.setFormat( tryValidateAsFormattingPattern( extras ) );
			dateTimeRegEntryDef.setInUserTimeZone( Boolean.parseBoolean( extraContext ) );
			return dateTimeRegEntryDef;
		}

		if( FIELD_DEF_TYPE_DATETIME_INTERVAL.equals(type) ) {
			DateTimeIntervalRegEntryDef dateTimeRegEntryDef = new DateTimeIntervalRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions, editRestrictions ));
			dateTimeRegEntryDef.setFormatSettingsManager( userServiceContext.getFormatSettingsManager() );
			dateTimeRegEntryDef.setInterval( values );
			dateTimeRegEntryDef.setLocaleManager( userServiceContext.getLocaleManager() );
			dateTimeRegEntryDef.userServiceContext = userServiceContext;
			dateTimeRegEntryDef.setFormat( tryValidateAsFormattingPattern( extras ) );
			dateTimeRegEntryDef.setInUserTimeZone( Boolean.parseBoolean( extraContext ) );
			return dateTimeRegEntryDef;
		}

		// The values flag makes the date default to today, and the user's time zone is always
		// used.
		if( FIELD_DEF_TYPE_SIMPLEDATE.equals(type) ) {
			SimpleDateRegEntryDef simpleDateRegEntryDef = new SimpleDateRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			simpleDateRegEntryDef.setFormatSettingsManager( userServiceContext.getFormatSettingsManager() );
			simpleDateRegEntryDef.setLocaleManager( userServiceContext.getLocaleManager() );
			simpleDateRegEntryDef.setDefaultsToToday( trackChanges );
			simpleDateRegEntryDef.setInUserTimeZone( true );
			simpleDateRegEntryDef.userServiceContext = userServiceContext;
			return simpleDateRegEntryDef;
		}

		// separator separates stored values, the values flag gives horizontal layout, extras the
		// sort, and the rest of values the options.
		if( FIELD_DEF_TYPE_CHECKBOX_GROUP.equals(type) ) {
			CheckboxGroupRegEntryDef def = new CheckboxGroupRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			def.setSeparator( separator );
			def.setUseHorizontalLayout( trackChanges );
			def.setSort( SortingType.create( extras ) );
			return def.addValuesFromString(values);
		}

		// "radio" is accepted as an alias of the radio group type.
		if( FIELD_DEF_TYPE_RADIO_GROUP.equals(type) || "radio".equals(type)) {
			RadioGroupRegEntryDef def = new RadioGroupRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			def.setUseHorizontalLayout( trackChanges );
			def.setSort( SortingType.create( extras ) );
			return def.addValuesFromString(values);
		}

		// Status options get a blank first option, and the values flag turns on change tracking.
		if( FIELD_DEF_TYPE_STATUS.equals(type) ) {
			StatusRegEntryDef statusRegEntryDef = new StatusRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			statusRegEntryDef.setTracksChanges( trackChanges );
			return statusRegEntryDef.addValuesFromString(values, true);
		}

		// "multiselect" is accepted as an alias of the multi type.
		if( FIELD_DEF_TYPE_MULTI.equals(type) || "multiselect".equals(type)) {
			MultiSelectRegEntryDef def = new MultiSelectRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			def.setSeparator( separator );
			def.setSort( SortingType.create( extras ) );
			return def.addValuesFromString(values);
		}

		// The values flag selects the simple view.
		if( FIELD_DEF_TYPE_MULTI_USER.equals(type) ) {
			MultiUserSelectRegEntryDef multiUserSelectRegEntryDef = new MultiUserSelectRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			multiUserSelectRegEntryDef.setStorageManager( storageManager );
			multiUserSelectRegEntryDef.setSeparator( separator );
			multiUserSelectRegEntryDef.setSimpleView( trackChanges );
			return multiUserSelectRegEntryDef;
		}

		// extras lists the spaces to search; it is stored as given, without resolving references
		// as the single page field does.
		if( FIELD_DEF_TYPE_MULTIPAGE.equals(type) ) {
			MultiPageRegEntryDef multiPageRegEntryDef = new MultiPageRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			multiPageRegEntryDef.userServiceContext = userServiceContext;
			multiPageRegEntryDef.setHideSpaceKey( trackChanges );
			multiPageRegEntryDef.setSpacesToLook( extras );
			multiPageRegEntryDef.setOpenInNewTab( Boolean.parseBoolean(extraContext) );
			return multiPageRegEntryDef;
		}

        if( FIELD_DEF_TYPE_MULTI_OWNER.equals(type) ) {
            MultiOwnerRegEntryDef multiOwnerRegEntryDef = new MultiOwnerRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
            multiOwnerRegEntryDef.setStorageManager( storageManager );
            multiOwnerRegEntryDef.setSeparator( separator );
            multiOwnerRegEntryDef.setSimpleView( trackChanges );
            return multiOwnerRegEntryDef;
        }

		if( FIELD_DEF_TYPE_CANVAS.equals(type) ) {
			return new DrawingCanvasRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
		}

		// extras enables the OWASP policy, and the values flag selects the legacy editor.
		if( FIELD_DEF_TYPE_WYSIWYG.equals(type) ) {
			WysiwygRegEntryDef def = new WysiwygRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			def.setApplyOWASPPolicy(Boolean.parseBoolean( extras ));
			def.setUseLegacyEditor( trackChanges );
			return def;
		}

		// extras sets the markup type. This branch reads the storage manager and context without
		// null checks.
		if( FIELD_DEF_TYPE_MARKDOWN.equals(type) ) {
			WikiMarkupMarkdownRegEntryDef markdownRegEntryDef = new WikiMarkupMarkdownRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			markdownRegEntryDef.setWikiStyleRenderer( storageManager.getWikiStyleRenderer() );
			markdownRegEntryDef.setConfiFormsPage( userServiceContext.getConfiFormsPage() );
			markdownRegEntryDef.setType( extras );
			return markdownRegEntryDef;
		}

		// The values string becomes the fixed value of the hidden field.
		if( FIELD_DEF_TYPE_HIDDEN.equals(type) ) {
			HiddenRegEntryDef hiddenRegEntryDef = new HiddenRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			hiddenRegEntryDef.setValue( values );
			return hiddenRegEntryDef;
		}

		if( FIELD_DEF_TYPE_READ_ONLY.equals(type) ) {
			ReadOnlyRegEntryDef readOnlyRegEntryDef = new ReadOnlyRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			readOnlyRegEntryDef.setValue( values );
			return readOnlyRegEntryDef;
		}

		// values is the panel content and extras the panel type.
		if( FIELD_DEF_TYPE_INFOPANEL.equals(type) ) {
			InfoPanelRegEntryDef infoPanelRegEntryDef = new InfoPanelRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			infoPanelRegEntryDef.setValue( values );
			infoPanelRegEntryDef.setType(extras);
			return infoPanelRegEntryDef;
		}

		if( FIELD_DEF_TYPE_SECTION.equals(type) ) {
			SectionRegEntryDef sectionRegEntryDef = new SectionRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			sectionRegEntryDef.setHeader( values );
			return sectionRegEntryDef;
		}

		// extras tracks the page for unsaved entries only; the values flag hides the space key.
		if( FIELD_DEF_TYPE_AUTOPAGE.equals(type) ) {
			AutoPageRegEntryDef pageRegEntryDef = new AutoPageRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			pageRegEntryDef.setPageManager( userServiceContext.getPageManager() );
			pageRegEntryDef.setPermissionManager( userServiceContext.getStorageManager().getPermissionManager() );
			pageRegEntryDef.setHideSpaceKey( trackChanges );
			pageRegEntryDef.setTrackForUnsavedOnly( Boolean.parseBoolean( extras ) );
			return pageRegEntryDef;
		}

		if( FIELD_DEF_TYPE_IPADDRESS.equals(type) ) {
			IPAddressTrackingRegEntryDef ipAddressDef = new IPAddressTrackingRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			ipAddressDef.setTrackForUnsavedOnly( Boolean.parseBoolean( extras ) );
			return ipAddressDef;
		}

		// values is the link pattern, the values flag regenerates on update, and extras opens
		// links in a new tab.
		if( FIELD_DEF_TYPE_AUTO_LINK.equals(type) ) {
			AutoLinkRegEntryDef autoLinkRegEntryDef = new AutoLinkRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			autoLinkRegEntryDef.setPattern( values );
			autoLinkRegEntryDef.setShouldOnUpdate( trackChanges );
			autoLinkRegEntryDef.setOpensInNewTab(Boolean.parseBoolean( extras ));
			return autoLinkRegEntryDef;
		}

		// values is the mask and extras the type and pattern.
		if( FIELD_DEF_TYPE_MASKEDTEXT.equals(type) ) {
			MaskedTextRegEntryDef maskedTextRegEntryDef = new MaskedTextRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			maskedTextRegEntryDef.setMask( values );
			maskedTextRegEntryDef.setTypeAndPattern( extras );
			return maskedTextRegEntryDef;
		}

		// values is the currency prefix and extras the decimal pattern.
		if( FIELD_DEF_TYPE_CURRENCY.equals(type) ) {
			CurrencyRegEntryDef currencyRegEntryDef = new CurrencyRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
			currencyRegEntryDef.setCurrencyPrefix( values );
			currencyRegEntryDef.setDecimalFormatPattern( extras );
			currencyRegEntryDef.setLocaleManager( userServiceContext.getLocaleManager() );
			currencyRegEntryDef.setFormatSettingsManager( userServiceContext.getFormatSettingsManager() );
			return currencyRegEntryDef;
		}

		if( FIELD_DEF_TYPE_PASSWORD.equals(type) ) {
			return new PasswordRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
		}

		if( FIELD_DEF_TYPE_CAPTCHA.equals(type) ) {
			return new CaptchaRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
		}

		// separator set to "true" renders a numeric input element.
		if( FIELD_DEF_TYPE_NUMBER.equals(type) ) {
			NumericRegEntryDef numericRegEntryDef = new NumericRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions, editRestrictions ));
			numericRegEntryDef.setFormatSettingsManager( userServiceContext.getFormatSettingsManager() );
			numericRegEntryDef.setLocaleManager( userServiceContext.getLocaleManager() );
			numericRegEntryDef.setRenderAsNumericInputField( Boolean.parseBoolean(separator) );
			return numericRegEntryDef;
		}

		if( FIELD_DEF_TYPE_NUMBER_HIDDEN.equals(type) ) {
			NumericHiddenRegEntryDef numericRegEntryDef = new NumericHiddenRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions, editRestrictions ));
			numericRegEntryDef.setFormatSettingsManager( userServiceContext.getFormatSettingsManager() );
			numericRegEntryDef.setLocaleManager( userServiceContext.getLocaleManager() );
			return numericRegEntryDef;
		}

		// With lazy set, unknown types become plain text fields; otherwise the exception lists
		// every parameter.
		if( lazy ) {
			return new TextRegEntryDef(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, new Restrictions( restrictions,editRestrictions ));
		} else {
			throw new IllegalArgumentException("Unknown type '" + type + "' given for the field from parameters = '" + toEntryDefinition( macroParameters ) + "'");
		}
	}

	/**
	 * Tries to format the current date with the pattern and returns the pattern only if that
	 * works. Any Throwable, including the one raised for a null pattern, gives null. "dd/MM/yyyy"
	 * is kept, while "qq" contains an unknown pattern letter and gives null.
	 */
	private static String tryValidateAsFormattingPattern(String format) {
		try{
			new SimpleDateFormat(format).format( new Date());
			return format;
		} catch(Throwable e){
			return null;
		}
	}

	/**
	 * Any failure along the chain, such as a null context or no current page, gives null instead
	 * of an exception.
	 */
	private static String getCurrentPageId(UserServiceContext userServiceContext) {
		try{
			return userServiceContext.getConfiFormsPage().getCurrentEntityObject().getIdAsString();
		} catch (Throwable e){
			return null;
		}
	}

	/**
	 * Orders entries by value with nulls first, and breaks ties by the key's string form. A
	 * TreeSet treats a comparison of 0 as a duplicate, so without the tie-break entries with equal
	 * labels would be lost. For example {"2":"b","1":"b","3":"a"} gives 3=a, 1=b, 2=b.
	 */
	private static <K,V extends Comparable<? super V>> SortedSet<Map.Entry<K,V>> entriesSortedByValues(Map<K,V> map) {
		SortedSet<Map.Entry<K,V>> sortedEntries = new TreeSet<Map.Entry<K,V>>(
				new Comparator<Map.Entry<K,V>>() {
					@Override public int compare(Map.Entry<K,V> eKV1, Map.Entry<K,V> eKV2) {
						V v1 = eKV1.getValue();
						V v2 = eKV2.getValue();
						int res = v1 == null ? (v2 == null ? 0 : -1) : (v2 == null ? 1 : v1.compareTo( v2 ));
						return res != 0 ? res : String.valueOf( eKV1.getKey() ).compareTo( String.valueOf( eKV2.getKey() ) );
					}
				}
		);
		sortedEntries.addAll(map.entrySet());
		return sortedEntries;
	}

	/**
	 * Loads options from a web service. The service URL is expanded with entry and page context,
	 * the JSON result is walked at the mapping's root path, and each row gives one id and label.
	 * When requested, the result is re-ordered by label.
	 */
	public static Map<String, String> loadWSValues(String serviceUrl, String wsConfigId, UserServiceContext userServiceContext, String mapping, boolean sortByLabel, RegEntry entry ){
		WSMapping wsmapping = WSMapping.create(mapping);
		String rootToUse = wsmapping.getRootToUse();
		String idField = wsmapping.getIdField();
		String labelField = wsmapping.getLabelField();

		// When the two-argument check finds entry references in the URL but no entry is given,
		// nothing is requested and the result is an empty immutable map.
		if( ValueFinder.hasEntryRef(serviceUrl, true) && entry == null ) {
			//When the url references entry values but no entry is given, do not try to load values
			return Collections.emptyMap();
		}

		List<RegEntryDef> fieldDefs = new ArrayList<RegEntryDef>();
		// System and context field definitions are loaded only when the URL or the id or label
		// field contains references to resolve.
		if (ValueFinder.hasEntryRef(serviceUrl) || (idField != null && ValueFinder.hasEntryRef(idField)) || (labelField != null && ValueFinder.hasEntryRef(labelField))) {
			ValueFinder.ensureSystemDefsAreLoaded(fieldDefs, userServiceContext);
			ValueFinder.ensureContextDefsAreLoaded(fieldDefs, userServiceContext);
		}

		if ( ValueFinder.hasEntryRef(serviceUrl) ){
			serviceUrl = ValueFinder.applyContextDataVars(serviceUrl, ValueFinder.createCopyWithContext(entry, getWorkingContext(userServiceContext), userServiceContext), AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext);
		}

		// The entry may be null here; it is passed on unchanged to the storage manager.
		JSONResult jsonResult = userServiceContext.getStorageManager().queryWebService(wsConfigId, serviceUrl, userServiceContext, entry);

		Map<String, String> data = new LinkedHashMap<String, String>();
		List<Object> rows = jsonResult.getByPath( rootToUse );
		for( Object object : rows ){
			extractIdAndLabel(userServiceContext, object, idField, fieldDefs, labelField, data );
		}

		// Without label sorting, the rows keep the order the service returned them in.
		if(!sortByLabel){
			return data;
		}

		SortedSet<Map.Entry<String,String>> entries = entriesSortedByValues(data);

		//put back in sorted order
		Map<String, String> sorted = new LinkedHashMap<String, String>();
		// Re-inserting into a LinkedHashMap keeps the sorted order when callers iterate the
		// result.
		for(Map.Entry<String, String> loadedEntry : entries){
			sorted.put( loadedEntry.getKey(), loadedEntry.getValue() );
		}

		return sorted;
	}

	/**
	 * JSON arrays are flattened recursively, so nested arrays add all their leaf rows. For each
	 * JSON object the id and label are either templates resolved against the row as an entry or
	 * plain property lookups; a null idField is looked up as "". A blank id is replaced by
	 * MacroUtils.signature of the label, and a later row with the same key replaces the label but
	 * keeps the first position.
	 */
	private static void extractIdAndLabel(UserServiceContext userServiceContext, Object object, String idField, List<RegEntryDef> fieldDefs, String labelField, Map<String, String> data) {
		if( object instanceof JSONArray) {
			for( int i = 0; i < ((JSONArray) object).length(); i++ ) {
				extractIdAndLabel( userServiceContext, ((JSONArray) object).get(i), idField, fieldDefs, labelField, data );
			}
			return;
		}

		Object valueForId = null;
		if( idField != null && object instanceof JSONObject && ValueFinder.hasEntryRef( idField ) ){
			valueForId = ValueFinder.applyContextDataVars(idField, RegEntry.createFromJson((JSONObject) object,null), AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext);
		} else {
			valueForId = ValueLookupHelper.getProperty( object , idField == null ? "" : idField );
		}

		String label = null;
		if( labelField != null && object instanceof JSONObject && ValueFinder.hasEntryRef( labelField ) ){
			label = ValueFinder.applyContextDataVars(labelField, RegEntry.createFromJson((JSONObject) object, null ), AuthenticatedUserThreadLocal.get(), fieldDefs, false, true, userServiceContext);
		} else {
			label = ValueLookupHelper.getPropertyAsString( object, labelField );
		}

		data.put( valueForId != null && !StringUtils.isBlank(valueForId.toString()) ? valueForId.toString() : MacroUtils.signature(label), label );
	}

	/**
	 * Adds page keys to the shared working context: "_storagePage" and "_formName" from the
	 * original content object, then "_page", with "_storagePage" overwritten by the storage page
	 * id when a current entity exists. Any Throwable is swallowed, so a partly filled context is
	 * returned.
	 */
	private static Map<String, String> getWorkingContext(UserServiceContext userServiceContext) {
		Map<String, String> workingContext = ValueFinder.getWorkingContext(userServiceContext);
		try{
			if( userServiceContext.getConfiFormsPage() != null && userServiceContext.getConfiFormsPage().getOriginalCEO() != null ) {
				ContentEntityObject originalCEO = userServiceContext.getConfiFormsPage().getOriginalCEO();
				workingContext.put("_storagePage", originalCEO.getIdAsString());
				workingContext.put("_formName", userServiceContext.getConfiFormsPage().getFormName());
			}
			if( userServiceContext.getConfiFormsPage() != null && userServiceContext.getConfiFormsPage().getCurrentEntityObject() != null ){
				ContentEntityObject contentEntityObject = userServiceContext.getConfiFormsPage().getCurrentEntityObject();
				workingContext.put("_page", contentEntityObject.getIdAsString() );
				workingContext.put("_storagePage", String.valueOf(userServiceContext.getConfiFormsPage().getStoragePageId()));
			}
		} catch (Throwable e){ }
		return workingContext;
	}

	/**
	 * Unlike loadWSValues, context variables are always applied, with an empty entry standing in
	 * when none is given. A query that references entry values without an entry is not run and
	 * gives an empty immutable map.
	 */
	public static Map<String, String> loadDBValues(String sqlOrQueryId, String dbConfigId, UserServiceContext userServiceContext, RegEntry entry ){
		if( ValueFinder.hasEntryRef(sqlOrQueryId, true) && entry == null ) {
			//When the query references entry values but no entry is given, do not try to load values
			return Collections.emptyMap();
		}

		sqlOrQueryId = ValueFinder.applyContextDataVars(sqlOrQueryId, ValueFinder.createCopyWithContext(entry != null ? entry : new RegEntry(), getWorkingContext(userServiceContext), userServiceContext), AuthenticatedUserThreadLocal.get(), new ArrayList<RegEntryDef>(), false, true, userServiceContext);

		return userServiceContext.getStorageManager().lookupValues( dbConfigId, sqlOrQueryId, userServiceContext, entry );
	}

	/**
	 * Stores the context together with the reference, because loaders of smart fields need it
	 * later.
	 */
	void setSmartDefRef(RegEntryValueReference ref, UserServiceContext userServiceContext) {
		this.smartDefRef = ref;
		this.userServiceContext = userServiceContext;
	}

	public RegEntryValueReference getSmartDefRef() {
		return smartDefRef;
	}

	public UserServiceContext getUserServiceContext() {
		return userServiceContext;
	}

	/**
	 * Lists each parameter as "key:value" followed by a space and a newline, for error messages.
	 */
	private static String toEntryDefinition(Map<String, String> macroParameters) {
		StringBuilder sb = new StringBuilder();
		for( Map.Entry<String, String> entry : macroParameters.entrySet() ){
			sb.append( entry.getKey() ).append(":").append( entry.getValue() ).append(" \n");
		}
		return sb.toString();
	}

	//Values are loaded lazily on first access when a loader is set
	public Map<String, String> getValues() {
		// The loader runs only while initialized is false. Its options are merged into any
		// existing ones, after a blank option if the loader asks for one. initialized is set only
		// after success, so an exception from the loader leaves the field unloaded and the next
		// call tries again.
		if( !initialized && valuesLoader != null ){
			ConfiLogger.log("Field is not initialized yet...");
			Map<String, String> loadedValues = valuesLoader.loadValues();
			addValuesAsIs( loadedValues, valuesLoader.shouldAddEmptyValue() );
			// Taken from the loaded map, not the merged one, so the blank option is never picked
			// as the default.
			String firstLoadedKey = loadedValues == null || loadedValues.isEmpty() ? "" : loadedValues.keySet().iterator().next();
			if( this instanceof TextObjRefEntryDef ){
				((TextObjRefEntryDef)this).setDefaultValue( firstLoadedKey );
			}
			initialized = true;
		}
		ConfiLogger.log("Field has values initialized: " + (values != null ? values.size() : 0));
		return values;
	}

	/**
	 * Copies the given options and marks the field initialized, so any loader is skipped from then
	 * on.
	 */
	public void setValuesFrom(Map<String, String> values) {
		this.values.clear();
		this.values.putAll( values );
		initialized = true;
	}

	/**
	 * Adopts the given map object itself rather than copying it, and marks the field initialized.
	 */
	public void setValuesWithMap(Map<String, String> values) {
		this.values = values;
		initialized = true;
	}

	/**
	 * Builds options from one or more references to another form's field. refToValue references
	 * list stored entries keyed by entry id. The others read the target field's own definition:
	 * its fixed options, the distinct labels stored in its entries, or the ids held by a dynamic
	 * multi-label field. IllegalArgumentException passes through unchanged, and any other failure
	 * becomes an IllegalArgumentException naming the reference.
	 */
	private static Map<String,String> loadFormFieldValues(String title, RegEntryValueReference regEntryValueReference, UserServiceContext userServiceContext, boolean forDynamicField) {
		// A single reference is treated as a one-element list, so both cases share the loop.
		List<RegEntryValueReference> refs = regEntryValueReference instanceof RegEntryValueMultiReference ? ((RegEntryValueMultiReference)regEntryValueReference).getMultiRefs() : Collections.nCopies(1, regEntryValueReference);
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (RegEntryValueReference ref : refs) {
			try{
				// Empty or missing references are skipped rather than failing the whole field.
				if (ref == null || ref.equals( RegEntryValueReference.EMPTY )){
					continue;
				}
				final String labelFieldName = ref.getLabelFieldName();
				final String pageId = ref.getPageId();
				final String formName = ref.getFormName();
				String fieldName = ref.getFieldName();

				// A blank page id aborts the field with an error that passes through the catch
				// below unchanged.
				if ( StringUtils.isBlank( pageId ) ) {
					throw new IllegalArgumentException("Smart field '" + title + "' does not reference a page with a ConfiForms Form defined");
				}
				if ( StringUtils.isBlank( formName ) ) {
				}
				// A non-numeric page id throws NumberFormatException, a subclass of
				// IllegalArgumentException, so the catch below rethrows it unchanged. A missing
				// page just skips this reference.
				final ContentEntityObject page = getContentEntityObject(userServiceContext.getPageManager(), Long.parseLong(pageId));
				if (page == null) {
					continue;
				}
				final DefaultConversionContext dcc = new DefaultConversionContext( page.toPageContext() );
				if( ref.isRefToValue() ){
					// A request-cacheable wrapper around the storage manager, used for reading the
					// referenced form's entries.
					final RequestCacheableStorageManager storageManager = new RequestCacheableStorageManager(userServiceContext.getStorageManager());

					final List<RegEntry> entries = storageManager.findAll(page, formName).getEntries();
					if (entries.isEmpty()) {
						continue;
					}
					try {
						final Map<String, UserMacroConfig> macroLibraryMacros = userServiceContext.getUserMacroLibraryMacros();
						List<MacroDefinition> macrosDefs = MacroUtils.findMacroDefinitions("confiform", page.getBodyAsString(), userServiceContext.getXhtmlUtils(), dcc, macroLibraryMacros, userServiceContext);
						// The showOnlyOwnRecords setting is read from the form macro on the
						// referenced page.
						boolean showOnlyOwnRecords = Boolean.parseBoolean( MacroUtils.getConfiFormParameter( macrosDefs, formName, "showOnlyOwnRecords" ) );
						String username = AuthenticatedUserThreadLocal.getUsername();
						// Entries are limited to the user's own records only when the form asks
						// for it and the user has neither super rights on that form nor
						// administrative access. An XhtmlException while reading the macros skips
						// this filtering.
						if( showOnlyOwnRecords && !MacroUtils.isWithSuperRights(page, formName, userServiceContext.getXhtmlUtils(), dcc, userServiceContext.getStorageManager().getUserAccessor(), username, macroLibraryMacros, userServiceContext)
							&& !MacroUtils.isHasAdministrativeAccess( userServiceContext.getStorageManager().getPermissionManager(), userServiceContext.getStorageManager().getUserAccessor() ) ){
							entries.removeIf( entry -> !entry.isOwnedBy( username ) );
						}
					} catch ( XhtmlException ex) {
						//do nothing
					}
					final List<RegEntryDef> defs = MacroUtils.findFieldDefs(dcc, formName, page.getBodyAsString(), userServiceContext, true);
					// Sorts by the referenced field unless the reference says not to. The first
					// pass uses typed values, and a second pass compares them as strings when the
					// values were of mixed types. Any exception also falls back to the string
					// comparison.
					if ( !ref.isNoSort() ) {
						try {
							final StorageManager.CachingCFValueExtractor extractor = new StorageManager.CachingCFValueExtractor(defs, userServiceContext, true);
							Collections.sort(entries, ComparatorFactory.getComparator(new String[]{fieldName}, new boolean[]{!ref.isAscending()}, extractor));
							if( !extractor.isValuesOfSameType() ) {
								//Sort again as strings when values are not of the same type
								Collections.sort(entries, ComparatorFactory.getComparator(new String[]{fieldName}, new boolean[]{!ref.isAscending()}, new StorageManager.CachingCFValueExtractor(defs, userServiceContext, false)));
							}
						} catch (Exception e) {
							Collections.sort(entries, ComparatorFactory.getComparator(new String[]{fieldName}, new boolean[]{!ref.isAscending()}, new StorageManager.CachingCFValueExtractor(defs, userServiceContext, false)));
						}
					}
					if( forDynamicField ){
						final RegEntryDef def = findDefinition(defs, fieldName);
						// For a plain select target that is not smart and not already a complex
						// name, ".label" is appended, so dynamic fields show the option label
						// instead of the stored id.
						if( def instanceof SelectRegEntryDef && !def.isSmartDef() && !FieldProperty.create( fieldName ).isComplex() ){
							fieldName = fieldName + ".label";//use the label of a regular (non smart) select field
						}
					}
					// Adds the system field definitions so labels that refer to fields such as
					// created or id can be resolved.
					ValueFinder.ensureSystemDefsAreLoaded( defs, userServiceContext );
					for ( RegEntry entry : entries ) {
						// Keyed by entry id; each option's text comes from findDropDownLabel.
						values.put(entry.getId(), findDropDownLabel(entry, fieldName, labelFieldName, defs, userServiceContext));
					}
				} else {
					MacroDefinition fieldOriginalDefinition = MacroUtils.findFieldOriginalDefinition(dcc, formName, fieldName, page.getBodyAsString(), userServiceContext.getXhtmlUtils(), userServiceContext.getUserMacroLibraryMacros(), userServiceContext);
					if (fieldOriginalDefinition == null) {
						continue;
					}
					// A target field without a fixed "values" parameter takes its options from the
					// labels stored in its entries.
					String vals = MacroUtils.getParameter(fieldOriginalDefinition, "values");
					if (vals == null) {
						final RequestCacheableStorageManager storageManager = new RequestCacheableStorageManager(userServiceContext.getStorageManager());
						final List<RegEntry> entries = storageManager.findAll(page, formName).getEntries();
						List<RegEntryDef> defs = MacroUtils.findFieldDefs(dcc, formName, page.getBodyAsString(), userServiceContext, true);
						// The LinkedHashSet drops duplicate and blank labels while keeping
						// first-seen order until the sort below.
						Set<String> foundVals = new LinkedHashSet<>();
						for (RegEntry entry : entries) {
							String fieldValue = findDropDownLabel(entry, fieldName, labelFieldName, defs, userServiceContext);
							if( StringUtils.isNotBlank(fieldValue) ) {
								foundVals.add(fieldValue);
							}
						}
						List<String> sortedVals = new ArrayList<>(foundVals);
						if (!ref.isNoSort()) {
							// Reverses natural string order for descending references; for example
							// "b","a","c" gives a, b, c ascending and c, b, a descending.
							sortedVals.sort((o1, o2) -> (ref.isDescending() ? -1 : 1) * o1.compareTo(o2));
						}
						for( String val : sortedVals ){
							values.put(val,val);
						}
					} else {
						String fieldType = MacroUtils.getParameter(fieldOriginalDefinition, "type");
						// A dynamic multi-label target stores ids inside holder objects, so the
						// distinct ids are collected and each becomes both option id and text.
						if( "dynamicmultilabel".equals( fieldType ) ) {
							final RequestCacheableStorageManager storageManager = new RequestCacheableStorageManager(userServiceContext.getStorageManager());
							final List<RegEntry> entries = storageManager.findAll(page, formName).getEntries();
							List<RegEntryDef> defs = MacroUtils.findFieldDefs(dcc, formName, page.getBodyAsString(), userServiceContext, true);
							final RegEntryDef def = findDefinition(defs, fieldName);
							if (def != null) {
								Set<String> foundVals = new LinkedHashSet<>();
								for (RegEntry entry : entries) {
									Object originalFieldValue = def.getOriginalFieldValue(entry.getFieldValue(fieldName));
									if (originalFieldValue instanceof DynamicMultiLabelRegEntryDef.CustomMultiValueHolder) {
										DynamicMultiLabelRegEntryDef.CustomMultiValueHolder valueHolder = (DynamicMultiLabelRegEntryDef.CustomMultiValueHolder) originalFieldValue;
										Collection<String> ids = valueHolder.getIds();
										if (ids != null) {
											foundVals.addAll(ids);
										}
									}
								}
								List<String> sortedVals = new ArrayList<>(foundVals);
								if (!ref.isNoSort()) {
									sortedVals.sort((o1, o2) -> (ref.isDescending() ? -1 : 1) * o1.compareTo(o2));
								}
								for( String val : sortedVals ){
									values.put(val,val);
								}
							}
						} else {
							// The fixed options are turned into entries with a "name" field, so
							// that ComparatorFactory can sort them by label.
							Map<String, String> idAndValue = fromStringToMap(vals);
							List<RegEntry> list = createAsEntries(idAndValue, "name");
							if (!ref.isNoSort()) {
								list.sort(ref.isAscending() ? ComparatorFactory.getComparator("name") : ComparatorFactory.getReverseComparator("name"));
							}
							//put back in sorted order
							for (RegEntry loadedEntry : list) {
								values.put(loadedEntry.getId(), loadedEntry.getFieldValue("name"));
							}
							// Stops after this reference, so later references in a multi reference
							// add nothing once fixed options have been found.
							break;//Only the first reference is considered here
						}
					}
				}
			} catch ( Exception e ){
				// Logs the failure with the whole reference before rethrowing.
				ConfiLogger.log("Configuration error for " + regEntryValueReference, e);
				if( e instanceof IllegalArgumentException ){
					throw (IllegalArgumentException)e;
				}
				throw new IllegalArgumentException("Could not find values from referenced form. Configuration used: '"+regEntryValueReference+"'");
			}
		}

		return values;
	}

	/**
	 * Builds one entry per map entry, with the key as entry id and the label stored under
	 * fieldName, keeping the map's order.
	 */
	public static List<RegEntry> createAsEntries( Map<String, String> idAndValue, String fieldName ) {
		List<RegEntry> entries = new ArrayList<RegEntry>();
		for( Map.Entry<String, String> entry : idAndValue.entrySet() ){
			RegEntry regEntry = new RegEntry();
			regEntry.setId( entry.getKey() );
			regEntry.addFieldValue( fieldName, entry.getValue() );
			entries.add( regEntry );
		}
		return entries;
	}

	/**
	 * Like createAsEntries, except that the key is stored as the field value too, so sorting by
	 * the field sorts by id.
	 */
	public static List createAsEntriesUseIds( Map<String, String> idAndValue, String fieldName ) {
		List<RegEntry> entries = new ArrayList<RegEntry>();
		for( Map.Entry<String, String> entry : idAndValue.entrySet() ){
			RegEntry regEntry = new RegEntry();
			regEntry.setId( entry.getKey() );
			regEntry.addFieldValue( fieldName, entry.getKey() );
			entries.add( regEntry );
		}
		return entries;
	}

	/**
	 * Keys are the entry id or the field value, falling back to the id when the field value is
	 * blank; texts come from findDropDownLabel. Entries that produce the same key keep the last
	 * text.
	 */
	public static Map<String,String> asValuesMap( final List<RegEntry> entries, final String fieldName, final String labelFieldName, final List<RegEntryDef> defs, final UserServiceContext userServiceContext, final boolean useIdAsKey ){
		final Map<String,String> options = new LinkedHashMap<String,String>();
		for ( RegEntry entry : entries ) {
			final String key = useIdAsKey ? entry.getId() : entry.getFieldValue(fieldName);
			options.put( StringUtils.isBlank(key) ? entry.getId() : key, findDropDownLabel(entry, fieldName, labelFieldName, defs, userServiceContext) );
		}
		return options;
	}

	//Builds a pipe separated list of value=value pairs
	public static String asValuePairs(Collection<String> values ) {
		// Emits "value=value|" for each element, so ["a","b"] gives "a=a|b=b|". fromStringToMap
		// turns that back into {a=a, b=b}, because the split drops the trailing empty part.
		final StringBuilder sb = new StringBuilder();
		Iterator<String> valuesIterator = values.iterator();
		while( valuesIterator.hasNext() ) {
			String value = valuesIterator.next();
			sb.append(value).append("=");
			sb.append(value);
			sb.append("|");
		}
		return sb.toString();
	}

	/**
	 * Returns the option text for an entry. A label field is tried first: as a field lookup when
	 * it holds no references, then as a template. If that yields nothing, each comma-separated
	 * field name is resolved and the non-blank results are joined with ", ". For example
	 * "first,last" with values "Ann" and "Lee" gives "Ann, Lee".
	 */
	public static String findDropDownLabel(RegEntry entry, String fieldName, String labelFieldName, List<RegEntryDef> defs, UserServiceContext userServiceContext) {
		String label = "";
		if ( StringUtils.isNotBlank(labelFieldName) ) {
			String labelFieldNameVal = ValueFinder.hasEntryRef(labelFieldName) ? "" : ValueFinder.lookupFieldValue(entry, labelFieldName, findDefinition(defs, labelFieldName), defs, userServiceContext, true, true);
			if( StringUtils.isNotBlank( labelFieldNameVal ) ){
				label = labelFieldNameVal;
			} else {
				labelFieldNameVal = ValueFinder.applyContextDataVars(labelFieldName, entry, AuthenticatedUserThreadLocal.get(), defs, false, false, userServiceContext, true);
				if( StringUtils.isNotBlank( labelFieldNameVal ) ) {
					label = labelFieldNameVal;
				}
			}
		}
		if ( StringUtils.isBlank( label ) ) {
			StringBuilder sb = new StringBuilder();
			String[] fieldNames = fieldName.split( "," );
			for( String s : fieldNames ) {
				final RegEntryDef def = findDefinition(defs, s);
				// Smart fields, except dynamic selects, are looked up through their reference as
				// "<field>.<referenced field>" to reach the other form's value, and fall back to
				// the plain value when that is blank.
				if( def != null && def.isSmartDef() && !( def instanceof DynamicSelectRegEntryDef ) ){
					label = ValueFinder.lookupFieldValue( entry, s + "." + def.getSmartDefRef().getFieldName(), def, defs, userServiceContext, true, false );
					if( StringUtils.isBlank(label) ) {
						label = getDefStringValue(s, entry, def, defs, userServiceContext);
					}
				} else if ( def != null && ( def.isMultiSelect() || def instanceof CheckboxGroupRegEntryDef || def instanceof FileRegEntryDef || def instanceof AutoRegEntryDef) ) {
					label = ValueFinder.lookupFieldValue( entry, s, findDefinition(defs, s), defs, userServiceContext, true, false );
				} else {
					label = getDefStringValue(s, entry, def, defs, userServiceContext);
				}
				if( StringUtils.isNotBlank( label ) ) {
					if( sb.length() > 0 ){
						sb.append(", ");
					}
					sb.append( label );
				}
			}
			label = sb.toString();
		}

		return label;
	}

	/**
	 * Without a definition the raw stored value is returned; with one, the entry formats the value
	 * through it.
	 */
	private static String getDefStringValue(String fieldName, RegEntry entry, RegEntryDef def, List<RegEntryDef> fieldDefs, UserServiceContext userServiceContext) {
		return def == null ? entry.getFieldValue(fieldName) : entry.getAdvancedFieldValue(fieldName, def, fieldDefs, userServiceContext, false);
	}

	/**
	 * Returns the latest version of the page, or null when no page has that id.
	 */
	private static ContentEntityObject getContentEntityObject(PageManager pageManager, long pageId) {
		final Page page = pageManager.getPage(pageId);
		return page != null ? page.getLatestVersion() : null;
	}

	/**
	 * Reads a request-style parameter map whose values are String arrays. An empty array gives "",
	 * and a missing key or null map gives null.
	 */
	public String getParameterValue(String key, Map parameters) {
		if( parameters != null && parameters.containsKey(key) ){
			String vals[] = (String[])parameters.get( key );
			return vals.length > 0 ? vals[0] : "";
		}
		return null;
	}

	public boolean isFile() {
		return false;
	}

	/**
	 * Inline style attribute only; "class:" segments are dropped here.
	 */
	@HtmlSafe
	public String getCssForView() {
		return prepareCssAsStyle(css);
	}

	/**
	 * A string that already starts with " style=" and contains " cf-field=" was built by an
	 * earlier call and is returned as is, so it is not wrapped twice. Otherwise the style
	 * attribute is followed by a cf-field attribute carrying the root field name.
	 */
	public String getCssAsStyle(String css) {
		if( StringUtils.isNotBlank( css ) && css.startsWith(" style=") && css.contains(" cf-field=") ){//may be loaded back with already calculated value, reuse in this case...
			return css;
		}

		return prepareCssAsStyle(css) + " cf-field=\"" + getNameFlattened() + "\"";
	}

	/**
	 * Same reuse rule as getCssAsStyle, but "class:" segments also become a class attribute.
	 */
	public String getCssAsStyleAndClasses(String css) {
		if( StringUtils.isNotBlank( css ) && css.startsWith(" style=") && css.contains(" cf-field=") ){//may be loaded back with already calculated value, reuse in this case...
			return css;
		}

		return prepareCssAsStyleAndCSSClasses(css) + " cf-field=\"" + getNameFlattened() + "\"";
	}

	private String getNameFlattened() {
		return ValueFinder.extractRoot(getName());
	}

	/**
	 * For example "color:red" gives ` style="color:red"` after OWASP escaping. A css value made
	 * only of class segments still yields an empty style attribute, because extractStyles returns
	 * "".
	 */
	public static String prepareCssAsStyle(String css) {
		return css == null || css.trim().isEmpty() ? "" : (" style=\"" + GeneralUtils.xssOWASPSafe(extractStyles(css)) + "\"");
	}

	/**
	 * The style attribute appears only when some style text remains, and the class attribute
	 * whenever the prefix occurs. For example "color:red;class:big" gives ` style="color:red;"
	 * class="big"`, with both values HTML-escaped.
	 */
	public static String prepareCssAsStyleAndCSSClasses(String css) {
		return (StringUtils.isBlank(css) ? "" : (StringUtils.isNotBlank(extractStyles(css)) ? (" style=\"" + StringEscapeUtils.escapeHtml(extractStyles(css)) + "\"") : ""))
			+ (hasCSSClassRef(css) ? " class=\"" + StringEscapeUtils.escapeHtml(extractCSSClasses(css)) + "\"" : "");
	}

	public static String getCSSClasses(String css) {
		return GeneralUtils.unnullify( extractCSSClasses( css ) );
	}

	/**
	 * Joins the names of segments that begin exactly with "class:" with spaces, so
	 * "class:a;class:b" gives "a b". A segment with a leading space, as in "color:red; class:big",
	 * does not count as a class. Blank input is returned as is.
	 */
	private static String extractCSSClasses(String css) {
		if( StringUtils.isBlank( css ) ) {
			return css;
		}
		StringBuilder sb = new StringBuilder();
		String[] styles = css.split(";");
		for( String s : styles ) {
			if( sb.length() > 0 ){
				sb.append(" ");
			}
			if (s != null && s.startsWith(CSS_CLASS_PREFIX)) {
				sb.append( s.substring( CSS_CLASS_PREFIX.length() ) );
			}
		}
		return sb.toString().trim();
	}

	/**
	 * Keeps every segment that is not a class segment. A separator is written for each segment
	 * after the first, so "color:red;class:big" gives "color:red;". Blank or null input is
	 * returned as is.
	 */
	public static String extractStyles(String css) {
		if( StringUtils.isBlank( css ) ) {
			return css;
		}
		StringBuilder sb = new StringBuilder();
		String[] styles = css.split(";");
		for( String s : styles ) {
			if( sb.length() > 0 ){
				sb.append(";");
			}
			if( s != null && !s.startsWith(CSS_CLASS_PREFIX) ) {
				sb.append( s );
			}
		}
		return sb.toString();
	}

	private static boolean hasCSSClassRef( String css ){
		return css != null && css.contains(CSS_CLASS_PREFIX);
	}

	public String getCss() {
		return css;
	}

	/**
	 * Turns the css setting into a JSON object of style rules with escaped values; blank css gives
	 * "".
	 */
	@HtmlSafe
	public String getCssJson() {
		if( StringUtils.isBlank(css) ) {
			return "";
		}

		List<CssStyleRule> rules = CssStyleRule.createRules(css);

		JSONObject json = new JSONObject();
		for( CssStyleRule rule : rules ) {
			json.put(rule.getName(), GeneralUtils.xssSafe(rule.getValue()));
		}

		return json.toString();
	}

	public static RegEntryValueReference constructValueReference(String values) {
		return constructValueReference(values, null);
	}

	/**
	 * Parses a spec "[pageId|formName|fieldName|refToValue|sort|labelField]". For example
	 * "[123|orders|product|true]" gives page "123", form "orders", field "product", refToValue
	 * true, and empty sort and label. The text "null" in a part becomes "". Fewer than four parts,
	 * or any exception, falls back to EMPTY when no current page is known, or else to a value
	 * reference on the current page with blank form and field.
	 */
	public static RegEntryValueReference constructValueReference(String values, String currentPageId) {
		try{
			if( StringUtils.isNotBlank( values ) ) {
				values = values.trim();
				if (!values.startsWith("[")) {
					values = "[" + values;
				}
				if (!values.endsWith("]")) {
					values = values + "]";
				}
				//Remove open/close brackets
				if (values.startsWith("[") && values.endsWith("]")) {
					values = values.substring(1, values.length() - 1);
					String[] parts = values.split("\\|");
					if (parts.length >= 4) {
						String pageId = parts[0];
						String pageIdOriginal = pageId;
						// Page placeholders are replaced by the current page id before the
						// reference is built.
						pageId = preparePageId(pageId, currentPageId);
						String formName = parts[1];
						String fieldName = parts[2];
						boolean refToValue = Boolean.parseBoolean(parts[3]);
						String sortType = tryToGetSortType(parts);
						String labelFieldName = tryToGetLabelFieldName(parts);
						RegEntryValueReference regEntryValueReference = new RegEntryValueReference(StringUtils.isBlank(pageId) ? currentPageId : pageId, "null".equalsIgnoreCase(formName) ? "" : formName, "null".equalsIgnoreCase(fieldName) ? "" : fieldName, refToValue, sortType, labelFieldName);
						// The unresolved page id is kept when it was a template or "@self", so the
						// reference can be resolved again for another page.
						if (StringUtils.isNotBlank(pageIdOriginal) && (ValueFinder.hasEntryRef(pageIdOriginal) || pageIdOriginal.contains("@self"))) {
							regEntryValueReference.setPageIdOriginal(pageIdOriginal);
						}
						return regEntryValueReference;
					}
				}
			}
		} catch ( Exception e ){
			//Do nothing...
		}
		return StringUtils.isBlank( currentPageId ) ? RegEntryValueReference.EMPTY : new RegEntryValueReference( currentPageId, "", "", true, "", "" );
	}

	private static String preparePageId(String pageId, String currentPageId) {
		if( StringUtils.isBlank(currentPageId) ) {
			return pageId;
		}
		if( StringUtils.isBlank(pageId) ){
			return currentPageId;
		}
		String preparingPageId = StringUtils.replace(pageId, "[entry._page.id]", currentPageId);
		preparingPageId = StringUtils.replace(preparingPageId, "[entry._page]", currentPageId);
		preparingPageId = StringUtils.replace(preparingPageId, "@self", currentPageId);
		return preparingPageId;
	}

	/**
	 * The sort part is optional. A missing fifth part gives "", and so does the text "null".
	 */
	private static String tryToGetSortType(String[] parts) {
		try{
			String part = parts[4];
			return "null".equalsIgnoreCase(part) ? "" : part;
		} catch (Exception e){
			return "";
		}
	}

	/**
	 * The label field part is optional and handled like the sort part, at the sixth position.
	 */
	private static String tryToGetLabelFieldName(String[] parts) {
		try{
			String part = parts[5];
			return "null".equalsIgnoreCase(part) ? "" : part;
		} catch (Exception e){
			return "";
		}
	}

	/**
	 * A JSON null or a missing key gives null instead of an exception.
	 */
	private static String getString( JSONObject object, String name ) {
		return object.isNull(name) ? null : object.getString(name);
	}

	public boolean isValid(String value) {
		return isValidByRegExp(value);
	}

	/**
	 * No validation, or a validation that is exactly "[unique]", accepts everything. Otherwise the
	 * marker is removed and the rest must match the whole value, and a null value fails. For
	 * example "[unique]\\d{3}" accepts "123" and rejects "12a". The pattern is compiled again on
	 * every call.
	 */
	public boolean isValidByRegExp(String value) {
		return validation == null
				|| "[unique]".equals(validation)
				|| (value != null && Pattern.compile( validation.replace("[unique]","") ).matcher( value ).matches());
	}

	public String getValidation() {
		return validation;
	}

	public void setTracksChanges(boolean tracksChanges) {
		this.tracksChanges = tracksChanges;
	}

	public boolean isTracksChanges() {
		return tracksChanges;
	}

	/**
	 * A blank view list counts as unrestricted.
	 */
	public boolean hasRestrictions() {
		return restrictions != null && StringUtils.isNotBlank( restrictions.getRestrictions() );
	}

	public boolean hasEditRestrictions() {
		return restrictions != null && StringUtils.isNotBlank( restrictions.getEditRestrictions() );
	}

	/**
	 * Splits on commas without trimming, so "a, b" gives "a" and " b".
	 */
	public String[] getRestrictions() {
		return hasRestrictions() ? restrictions.getRestrictions().split(",") : new String[0];
	}

	public String[] getEditRestrictions() {
		return hasEditRestrictions() ? restrictions.getEditRestrictions().split(",") : new String[0];
	}

	public String getEditRestrictionsSettings() {
		return hasEditRestrictions() ? restrictions.getEditRestrictions() : "";
	}

	public String getRestrictionsSettings() {
		return hasRestrictions() ? restrictions.getRestrictions() : "";
	}

	public boolean isVisible() {
		return true;
	}

	public boolean isSection() {
		return false;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isExpression() {
		return false;
	}

	public boolean isShowAsTextValue() {
		return showAsTextValue;
	}

	public void forceToShowAsText() {
		this.showAsTextValue = true;
	}

	/**
	 * Goes through getValues, so this can trigger lazy loading, and returns a copy the caller may
	 * change.
	 */
	public Map<String, String> getValuesCopy() {
		return new LinkedHashMap<>( getValues() );
	}

	public boolean isMultiSelect() {
		return false;
	}

	/**
	 * True for every def that implements the Select2BasedDef marker interface.
	 */
	public boolean isSelect2Based(){
		return this instanceof Select2BasedDef;
	}

	public boolean isEmptyValue(String value) {
		return StringUtils.isBlank( value );
	}

	/**
	 * If the markup already has a class attribute, the new class is inserted at the front of it.
	 * For example ` class="a"` plus "hot" gives ` class="hot a"`, and every class attribute in the
	 * string is changed. Otherwise a new class attribute is appended, with null treated as "".
	 */
	protected String appendToCss(String css, String valueAsStyleClass) {
		if(!StringUtils.isBlank( css ) && css.contains( "class=" ) ){
			return StringUtils.replace(css, "class=\"", "class=\"" + valueAsStyleClass + " ");
		}

		if ( css == null ){
			css = "";
		}

		css += " class=\"" + valueAsStyleClass + "\"";
		return css;
	}

	/**
	 * Supplies options on demand. getValues calls loadValues at most once after a successful load,
	 * and shouldAddEmptyValue says whether a blank option goes in front of the loaded ones.
	 */
	public static interface ValuesLoader {
		Map<String, String> loadValues();
		boolean shouldAddEmptyValue();
	}

	public boolean isStrictValidation() {
		return strictValidation;
	}

	public void setStrictValidation(boolean strictValidation) {
		this.strictValidation = strictValidation;
	}

	/**
	 * Fields with any css setting report that they need initialization.
	 */
	public boolean requiresInitialization() {
		return StringUtils.isNotBlank( css );
	}

	/**
	 * A field counts as a context field when ValueFinder.isContextVariable accepts its name.
	 */
	public boolean isContextField() {
		return ValueFinder.isContextVariable( name );
	}

	public String getLabel(){
		return title;
	}

	/**
	 * Description shows as empty text when null; the type comes from the subclass.
	 */
	@Override
	public String toString() {
		return "Field [" +
				"name='" + name + '\'' +
				", title='" + title + '\'' +
				", description='" + GeneralUtils.unnullify( description ) + '\'' +
				", type='" + getType() + '\'' +
				']';
	}
}
