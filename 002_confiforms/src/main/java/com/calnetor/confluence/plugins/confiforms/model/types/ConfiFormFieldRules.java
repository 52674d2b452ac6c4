/*
 * Holds one client-side form rule: an action label, the field it acts on, a condition, up to three
 * values, and the DOM event and selector used to bind it. Rules are built in one of two ways.
 * fromParameters reads a macro parameter map and looks up the matching field definition.
 * createPseudoRule starts from a definition alone. Both paths take the handler from the
 * definition's type string and the selector postfix and custom-selector flag from its class. The
 * is… predicates compare the action string against fixed labels, and the static helpers filter
 * rule lists in place by field name or user-action flag.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.StringUtils;

public class ConfiFormFieldRules {
    /**
     * When true, getFieldNameSelector emits an attribute selector on data-internal-field-id
     * instead of an id selector.
     */
    private boolean customSelector;
    /**
     * Appended to actionFieldName by getActionFieldNameForHandler; getFieldPostfix sets it to
     * "_Value" for page, user and Jira issue definitions and to "" otherwise.
     */
    private String fieldNamePostfix;
    private String action;
    private String fieldName;
    private String condition;
    private String actionFieldName;
    /**
     * fromParameters fills value, value2 and value3 from the plural parameter keys "values",
     * "values2" and "values3".
     */
    private String value;
    private String  value2;
    private String  value3;
    /**
     * DOM event name chosen by getHandler from the field type, one of "input", "change", "blur" or
     * "keyup"; setHandler can store any string, and getHandlerTimeout also recognises "change
     * input".
     */
    private String handler;
    /**
     * Rules with this flag set are removed from a list by removeUserActionOnly.
     */
    private boolean onUserActionOnly;
    private boolean withReverseRule;
    private boolean noPropagation;

    /**
     * Used by fromParameters and copy; the argument order (action, actionFieldName, condition,
     * fieldName, values…) differs from the field order, so callers must keep to it.
     */
    private ConfiFormFieldRules(String action, String actionFieldName, String condition, String fieldName, String value, String value2, String value3,
                                String handler, boolean onUserActionOnly, boolean withReverseRule, boolean noPropagation,String fieldPostfix, boolean customeSelector) {
        this.action = action;
        this.actionFieldName = actionFieldName;
        this.condition = condition;
        this.fieldName = fieldName;
        this.value = value;
        this.value2 = value2;
        this.value3 = value3;
        this.handler = handler;
        this.onUserActionOnly = onUserActionOnly;
        this.withReverseRule = withReverseRule;
        this.noPropagation = noPropagation;
        this.fieldNamePostfix = fieldPostfix;
        this.customSelector = customeSelector;
    }

    /**
     * Leaves every field null or false until createPseudoRule sets the few it needs.
     */
    private ConfiFormFieldRules() {
    }

    /**
     * Passes a null action, so every action predicate returns false for the resulting rule.
     */
    public static ConfiFormFieldRules createPseudoRule(RegEntryDef pageEntryField){
        return createPseudoRule(pageEntryField, null);
    }

    /**
     * Builds a rule with no condition, fieldName or values. pageEntryField must be non-null
     * because its name is read first, although the three helpers called after it all accept null.
     */
    public static ConfiFormFieldRules createPseudoRule(RegEntryDef pageEntryField, String action) {
        ConfiFormFieldRules fieldRule = new ConfiFormFieldRules();
        fieldRule.setActionFieldName(pageEntryField.getName());
        fieldRule.setHandler(getHandler(pageEntryField));
        String postFix = getFieldPostfix(pageEntryField);
        fieldRule.fieldNamePostfix = postFix;
        boolean customSelector = shouldUseCustomSelector(pageEntryField);
        fieldRule.customSelector = customSelector;
        fieldRule.action = action;
        return fieldRule;
    }

    /**
     * Radio and checkbox groups are matched by exact class, so their subclasses give false, while
     * DBDynamicSelectRegEntryDef matches with its subclasses through instanceof; null gives false.
     */
    public static boolean shouldUseCustomSelector(RegEntryDef pageEntryField) {
        boolean customSelector = false;
        if (pageEntryField != null) {
        customSelector = (RadioGroupRegEntryDef.class.equals(pageEntryField.getClass()) ||
                CheckboxGroupRegEntryDef.class.equals(pageEntryField.getClass())) ||
                pageEntryField instanceof DBDynamicSelectRegEntryDef;
        }
        return customSelector;
    }

    /**
     * Edits the given list in place, so it must be modifiable.
     */
    public static void removeUserActionOnly(List<ConfiFormFieldRules> rules){
        rules.removeIf(ConfiFormFieldRules::isOnUserActionOnly);
    }

    public String getAction() {
        return action;
    }

    public String getActionFieldName() {
        return actionFieldName;
    }

    /**
     * Example: a user field "owner" with postfix "_Value" gives "owner_Value"; a null or blank
     * postfix adds nothing, e.g. "title" stays "title".
     */
    public String getActionFieldNameForHandler(){
        return actionFieldName + (StringUtils.isNotBlank(fieldNamePostfix)? fieldNamePostfix :"");
    }

    /**
     * Velocity emits this result without escaping, so the field name is escaped before it is
     * concatenated into the selector.
     */
    @HtmlSafe
    public String getFieldNameSelector(){
        String fieldNameForHandler = GeneralUtils.xssSafe(getActionFieldNameForHandler());
        // Example: "owner_Value" becomes "#i_owner_Value", while a radio group named "color"
        // becomes "[data-internal-field-id='i_color']".
        String selectorValue = customSelector?"[data-internal-field-id='i_" + fieldNameForHandler + "']":"#i_"+fieldNameForHandler;
        return selectorValue;
    }

    public void setActionFieldName(String actionFieldName) {
        this.actionFieldName = actionFieldName;
    }

    /**
     * Gives false for validation, uniqueness and on-delete rules even when a field name is set.
     */
    public boolean isWithActionFieldName(){
        return  StringUtils.isNotBlank(actionFieldName) && !isValidationRule() && !isValidationUniquenessRule() && !isValidateOnDelete();
    }

    public String getCondition() {
        return condition;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getValue() {
        return value;
    }

    /**
     * Static, so it can test any action string: true for set value, set if empty, set expression
     * and the five lookup actions.
     */
    public static boolean isSetValueTypeAction(String action) {
        return "Set value".equals(action) || "Set value if empty".equals(action) || "Set expression".equals(action) || "Lookup and set value".equals(action)
                || "Lookup and set DB value".equals(action) || "Lookup and set WS value".equals(action) || "Lookup and set JIRA issue data".equals(action) || "Lookup and set Insight object data".equals(action);
    }

    public boolean isShowField() {
        return "Show field".equals(action);
    }

    public boolean isShowContainer() {
        return "Show container".equals(action);
    }

    public boolean isHideContainer() {
        return "Hide container".equals(action);
    }

    public boolean isHideField() {
        return "Hide field".equals(action);
    }

    public boolean isSetValue() {
        return "Set value".equals(action);
    }

    public boolean isResetValue() {
        return "Reset value".equals(action);
    }

    public boolean isSetValueIfEmpty() {
        return "Set value if empty".equals(action);
    }

    public boolean isSetExpression() {
        return "Set expression".equals(action);
    }

    public boolean isSetFieldReadOnly() {
        return "Set field readonly".equals(action);
    }

    public boolean isApplyFilterOnField() {
        return "Apply Filter on a field".equals(action);
    }

    public boolean isApplyFilterBasedOnCriteria() {
        return "Apply Filter based on matching criteria".equals(action);
    }


    public boolean isRunCustomJavascript() {
        return "Run custom JavaScript".equals(action);
    }

    public boolean isApplyCSSOnField() {
        return "Apply CSS on a field".equals(action);
    }

    public boolean isValidationRuleDataset() {
        return "Validation rule dataset".equals(action);
    }

    public boolean isValidateOnDelete() {
        return "Validate on delete".equals(action);
    }

    public boolean isValidationUniquenessRule() {
        return "Validate uniqueness".equals(action);
    }

    /**
     * Also true for "Validation rule dataset", so it overlaps isValidationRuleDataset.
     */
    public boolean isValidationRule() {
        return "Validation rule".equals(action) || "Validation rule dataset".equals(action);
    }

    public boolean isLookupAndSetValue() {
        return "Lookup and set value".equals(action);
    }

    public boolean isCheckIfExistsRule() {
        return "Validate if exists in other Form".equals(action);
    }

    public boolean isLookupAndSetDBValue() {
        return "Lookup and set DB value".equals(action);
    }

    public boolean isLookupAndSetWSValue() {
        return "Lookup and set WS value".equals(action);
    }

    public boolean isLookupAndSetJIRAData() {
        return "Lookup and set JIRA issue data".equals(action);
    }

    public boolean isLookupAndSetInsightObjectData() { return "Lookup and set Insight object data".equals(action);}

    public boolean isWithReverseRule() {
        return withReverseRule;
    }

    public boolean isNoPropagation() {
        return noPropagation;
    }

    public void setHandler(String handler) {
        this.handler = handler;
    }

    /**
     * Only the text before the first underscore of actionFieldName is used to find the definition,
     * e.g. "period_sd" looks up "period", while the rule keeps the full name. Missing boolean
     * parameters parse as false. A blank name forces the default "input" handler, but the
     * definition lookup still decides the postfix and the selector.
     */
    public static ConfiFormFieldRules fromParameters(Map<String, String> parameters, List<RegEntryDef> definitions) {
        String actionFld = parameters.get("actionFieldName");
        if (actionFld != null && actionFld.contains("_")) {
            actionFld = actionFld.substring(0, actionFld.indexOf("_"));
        }
        RegEntryDef def = RegEntryDef.findDefinition(definitions, actionFld);
        String handler = getHandler(StringUtils.isBlank(actionFld) ? null : def);
        boolean customeSelector = shouldUseCustomSelector(def);
        return new ConfiFormFieldRules(parameters.get("action"), parameters.get("actionFieldName"), parameters.get("condition"), parameters.get("fieldName"),
                parameters.get("values"), parameters.get("values2"), parameters.get("values3"), handler, Boolean.parseBoolean(parameters.get("onUserActionOnly")),
                Boolean.parseBoolean(parameters.get("withReverseRule")), Boolean.parseBoolean(parameters.get("noPropagation")) , getFieldPostfix(def),customeSelector);
    }

    public static String getFieldPostfix(RegEntryDef def) {
        // instanceof also accepts subclasses of the three types; a null definition gives "".
        boolean isPageBasedDef= (def instanceof PageRegEntryDef) || (def instanceof UserRegEntryDef) || (def instanceof JiraIssueRegEntryDef);
        String postFix = "";
        if(isPageBasedDef){
            postFix = "_Value";
        }
        return postFix;
    }

    public String getHandler() {
        return handler;
    }

    /**
     * Gives 650 for "input" or "change input" handlers and 10 for every other value, including
     * null.
     */
    public int getHandlerTimeout() {
        return ("input".equals(handler) || "change input".equals(handler)?  650 : 10);
    }

    public static String getHandler(RegEntryDef entry) {
        return getHandler(entry, false);
    }

    /**
     * The three type lists share no entries, so each type gets at most one override of the default
     * "input". A null entry or an unlisted type keeps "input". Examples: "select" gives "change",
     * "user" gives "blur", and "dbdynamicselect" gives "keyup" when forSetValue is true and
     * "change" otherwise.
     */
    public static String getHandler(RegEntryDef entry, boolean forSetValue) {
        String handler ="input";
        if (   entry != null && ("select".equals(entry.getType()) || "select2".equals(entry.getType())
                || "status".equals(entry.getType()) || "radio_group".equals(entry.getType())
                || "checkbox".equals(entry.getType()) || "checkbox_group".equals(entry.getType())
                || "smartcheckbox".equals(entry.getType()) || "smartmultiselect".equals(entry.getType()) || "smartradio".equals(entry.getType()) || "smartselect2".equals(entry.getType()) || "smartselect".equals(entry.getType())
                || "multi".equals(entry.getType()) || "multiuser".equals(entry.getType()) || "insightselect".equals(entry.getType())
                || "wsmultiselect".equals(entry.getType()) || "wsradio".equals(entry.getType()) || "wsselect".equals(entry.getType())  || "wsselect2".equals(entry.getType())
                || "wscheckbox".equals(entry.getType()) || "securitygroup".equals(entry.getType()) || "securitygroupmulti".equals(entry.getType())
                 || "wysiwyg".equals(entry.getType())
                || "dbmultiselect".equals(entry.getType()) || "dbradio".equals(entry.getType()) || "dbselect".equals(entry.getType()) || "dbselect2".equals(entry.getType())
                || "multijira".equals(entry.getType()) || "insightselect".equals(entry.getType()) || "multiinsight".equals(entry.getType())
                || "dynamicmultilabel".equals(entry.getType()) || "dynamicmultilabel_proxy".equals(entry.getType()) || "dbdynamicmultilabel_proxy".equals(entry.getType()) || "dbdynamicmultilabel".equals(entry.getType())
                || "confluencemultilabel".equals(entry.getType()) || "smartmultirow".equals(entry.getType()) || "smartconfiquery".equals(entry.getType())
                || "file".equals(entry.getType()) || "attachment".equals(entry.getType())
                || "dbcheckbox".equals(entry.getType())
                            || "date".equals( entry.getType())
                            || "persiandate".equals( entry.getType())
                            || "datetime".equals( entry.getType())
                            || "time".equals( entry.getType())
                            )
                            ){
            handler = "change";
        }

        if (   entry != null && ("dbsmartclass".equals(entry.getType()) || "smartclass".equals(entry.getType())
                || "jira".equals(entry.getType()) || "simpledate".equals(entry.getType()) || "datetimeinterval".equals(entry.getType()) || "user".equals(entry.getType()) || "usersimple".equals(entry.getType())
                || "canvas".equals(entry.getType()) || "page".equals(entry.getType()))) {
            handler = "blur";
        }

        if (entry != null && ("dynamicselect".equals(entry.getType()) || "dbdynamicselect".equals(entry.getType()) || "wsdynamicselect".equals(entry.getType()) || "wsdynamicselect_proxy".equals(entry.getType()) || "dbdynamicselect_proxy".equals(entry.getType()))) {
            handler = forSetValue?"keyup":"change";
        }

        return handler;
    }

    public boolean isOnUserActionOnly() {
        return onUserActionOnly;
    }

    public String getValue2() {
        return value2;
    }

    public String getValue3() { return value3; }

    /**
     * The argument decides the result, not the current action; only the four show/hide labels have
     * opposites. Example: "Hide container" sets action to "Show container". Any other value leaves
     * action unchanged.
     */
    public void tryReverseAction(String actionToTestAgainst) {
        if (ConfiFormFieldRules.ACTION_SHOW_FIELD.equals(actionToTestAgainst)) {
            action = ConfiFormFieldRules.ACTION_HIDE_FIELD;
        }
        if (ConfiFormFieldRules.ACTION_HIDE_FIELD.equals(actionToTestAgainst)) {
            action = ConfiFormFieldRules.ACTION_SHOW_FIELD;
        }
        if (ConfiFormFieldRules.ACTION_SHOW_CONTAINER.equals(actionToTestAgainst)) {
            action = ConfiFormFieldRules.ACTION_HIDE_CONTAINER;
        }
        if (ConfiFormFieldRules.ACTION_HIDE_CONTAINER.equals(actionToTestAgainst)) {
            action = ConfiFormFieldRules.ACTION_SHOW_CONTAINER;
        }
    }

    /**
     * Removes in place every rule whose actionFieldName does not match; a blank fieldName leaves
     * the list untouched.
     */
    public static void filterByField(List<ConfiFormFieldRules> fieldRules, String fieldName) {
        if (StringUtils.isNotBlank(fieldName)) {
            fieldRules.removeIf(confiFormFieldRules -> !confiFormFieldRules.fieldNameMatches(fieldName));
        }
    }

    private boolean fieldNameMatches(String fieldName) {
        // A rule without a field name never matches a named field, and a blank fieldName matches
        // every rule.
        if(StringUtils.isBlank(actionFieldName) && !StringUtils.isBlank(fieldName) ){
            return false;
        }
        if(StringUtils.isBlank(fieldName)){
            return  true;
        }
        // Comma-list overlap is tried first, e.g. actionFieldName "a, b" matches fieldName "b".
        boolean contains = actionFieldNameContains(fieldName);
        if(contains) return contains;
        // After the comma-list check, the whole fieldName must fully match actionFieldName read as
        // a regular expression. A name that is not a valid regular expression does not match.
        try {
            return Pattern.compile(actionFieldName).matcher(fieldName).matches();
        } catch (PatternSyntaxException e) {
            return false;
        }
    }

    public boolean isForField(String fieldName) {
        // Also matches the "_sd" and "_ed" sub-fields, e.g. a rule on "period_ed" is for field
        // "period".
        return actionFieldName != null && (actionFieldName.equals(fieldName) || actionFieldName.equals(fieldName + "_sd") || actionFieldName.equals(fieldName + "_ed"));
    }

    public boolean isSetSubmitButtonLabelRule() {
        return ACTION_SET_SUBMIT_BUTTON_LABEL.equals(action);
    }

    public boolean isSetFormTitleRule() {
        return ACTION_SET_FORM_TITLE.equals(action);
    }

    public boolean isSetFieldLabelRule() {
        return ACTION_SET_FIELD_LABEL.equals(action);
    }

    /**
     * Every field is passed to the full constructor, so the copy can take tryReverseAction or
     * setters without changing this rule.
     */
    public ConfiFormFieldRules copy(){
        ConfiFormFieldRules copy = new ConfiFormFieldRules(this.action, this.actionFieldName, this.condition, this.fieldName, this.value, this.value2, this.value3, this.handler,
                this.onUserActionOnly, this.withReverseRule, this.noPropagation, this.fieldNamePostfix, this.customSelector);
        return copy;
    }

    /**
     * Tries the "*" wildcard, then an exact name, then comma-list overlap, then a full
     * regular-expression match. Any exception, such as a bad pattern or a null matchAgainst
     * reaching split, gives false.
     */
    public boolean isWithActionFieldNameMatches(String matchAgainst) {
        try {
            return this.actionFieldName != null &&
                    ("*".equals(matchAgainst) || this.actionFieldName.equals(matchAgainst) || actionFieldNameContains(matchAgainst) || Pattern.compile(actionFieldName).matcher(matchAgainst).matches());
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Both sides are split on commas and trimmed, and blank entries of actionFieldName are
     * skipped. The result is true when any item from matchAgainst equals one of them, e.g. "x, b"
     * against "a,b".
     */
    private boolean actionFieldNameContains(String matchAgainst) {
        String[] matchAgainstList = matchAgainst.split(",");
        String[] strings = this.actionFieldName.split(",");
        Set<String> actionlist = new HashSet<>();
        for (String s : strings) {
            if(StringUtils.isNotBlank(s)) {
                actionlist.add(s.trim());
            }
        }
        for (String aFld : matchAgainstList) {
            if(actionlist.contains(aFld.trim())){
                return true;
            }
        }
        return false;
    }

    public boolean isActionFieldNameIsRegExp() {
        // Any character outside letters and digits, such as "_" or ",", makes this true, so a
        // plain name like "start_sd" counts too.
        return actionFieldName != null && !StringUtils.isAlphanumeric(actionFieldName);
    }

    @Override
    public String toString() {
        return "ConfiFormFieldRules{" +
                "customSelector=" + customSelector +
                ", fieldNamePostfix='" + fieldNamePostfix + '\'' +
                ", action='" + action + '\'' +
                ", fieldName='" + fieldName + '\'' +
                ", condition='" + condition + '\'' +
                ", actionFieldName='" + actionFieldName + '\'' +
                ", value='" + value + '\'' +
                ", value2='" + value2 + '\'' +
                ", value3='" + value3 + '\'' +
                ", handler='" + handler + '\'' +
                ", onUserActionOnly=" + onUserActionOnly +
                ", withReverseRule=" + withReverseRule +
                ", noPropagation=" + noPropagation +
                '}';
    }

    public void setFieldNamePostfix(String fieldPostfix) {
       this.fieldNamePostfix = fieldPostfix;
    }

    public void setCustomSelector(boolean customeSelector) {
        this.customSelector = customeSelector;
    }

    public void setNoPropagation(boolean noPropagation) {
        this.noPropagation = noPropagation;
    }

    /**
     * Predicates compare these labels with equals, so the case and spacing must match exactly.
     */
    public static final String ACTION_SHOW_FIELD = "Show field";
    public static final String ACTION_HIDE_FIELD = "Hide field";
    public static final String ACTION_SHOW_CONTAINER = "Show container";
    public static final String ACTION_HIDE_CONTAINER = "Hide container";
    public static final String ACTION_SET_VALUE = "Set value";
    public static final String ACTION_RESET_VALUE = "Reset value";
    public static final String ACTION_SET_VALUE_IF_EMPTY = "Set value if empty";
    public static final String ACTION_SET_EXPRESSION = "Set expression";
    public static final String ACTION_SET_FIELD_READ_ONLY = "Set field readonly";
    public static final String ACTION_VALIDATION_RULE = "Validation rule";
    public static final String ACTION_DATASET_VALIDATION_RULE = "Validation rule dataset";
    public static final String ACTION_VALIDATE_ON_DELETE_RULE = "Validate on delete";
    public static final String ACTION_DATASET_VALIDATION_UNIQUE = "Validate uniqueness";
    public static final String ACTION_RUN_CUSTOM_JS = "Run custom JavaScript";
    public static final String ACTION_APPLY_FILTER_ON_FIELD = "Apply Filter on a field";
    public static final String ACTION_APPLY_FILTER_BASED_ON = "Apply Filter based on matching criteria";
    public static final String ACTION_APPLY_CSS_ON_FIELD = "Apply CSS on a field";
    public static final String ACTION_LOOKUP_VALUE = "Lookup and set value";
    public static final String ACTION_LOOKUP_DB_VALUE = "Lookup and set DB value";
    public static final String ACTION_LOOKUP_WS_VALUE = "Lookup and set WS value";
    public static final String ACTION_LOOKUP_JIRA_VALUE = "Lookup and set JIRA issue data";
    public static final String ACTION_LOOKUP_INSIGHT_OBJECT_VALUE = "Lookup and set Insight object data";
    public static final String ACTION_CHECK_IF_EXISTS_VALUE = "Validate if exists in other Form";
    public static final String ACTION_SET_SUBMIT_BUTTON_LABEL = "Set submit button label";
    public static final String ACTION_SET_FORM_TITLE = "Set form title";
    public static final String ACTION_SET_FIELD_LABEL = "Set field label";

}
