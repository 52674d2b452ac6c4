/*
 * Describes one IFTTT rule: the event it reacts to, the action it runs, an optional filter
 * condition and the parameters the action reads, plus the result and invocation time written back
 * after it runs. matches decides whether the rule applies to a given event and entry, first by
 * event name and then, if a condition is set, through FilterMatcher. getBodyClean turns the rule's
 * XHTML body into the text the action uses, preferring the contents of noformat and code macros
 * over the raw body. Action and event names are the string constants at the top of the class and
 * are compared by plain string equality.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.util.FilterMatcher;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class IFTTTRule
{
    /**
     * These event names are matched against IFTTTEvent.getEvent in matches, and IFTTTEvent tests
     * for the same literal strings.
     */
    public static final String EVENT_ON_CREATED    = "onCreated";
    public static final String EVENT_ON_MODIFIED   = "onModified";
    public static final String EVENT_ON_DELETED     = "onDeleted";
    public static final String EVENT_ON_ERROR       = "onError";
    /**
     * Action names are plain strings; the main constructor falls back to Send Email when no action
     * is given.
     */
    public static final String ACTION_SEND_EMAIL    = "Send Email";
    public static final String ACTION_CREATE_PAGE   = "Create Page";
    public static final String ACTION_CREATE_BLOGPOST = "Create BlogPost";
    public static final String ACTION_CREATE_COMMENT = "Create Comment";
    public static final String ACTION_ADD_ATTACHMENT_LABEL = "Add Attachment Label";
    public static final String ACTION_REMOVE_ATTACHMENT_LABEL = "Remove Attachment Label";
    public static final String ACTION_ADD_PAGE_LABEL = "Add Page Label";
    public static final String ACTION_REMOVE_PAGE_LABEL = "Remove Page Label";
    public static final String ACTION_CREATE_ATTACHMENT   = "Create Attachment";
    public static final String ACTION_MOVE_ATTACHMENT   = "Move Attachment";
    public static final String ACTION_COPY_ATTACHMENT   = "Copy Attachment";
    public static final String ACTION_DELETE_ATTACHMENT   = "Delete Attachment";
    public static final String ACTION_MAKE_REQUEST   = "Make request";
    public static final String ACTION_SEND_NOTIFICATION   = "Send Notification";
    public static final String ACTION_CREATE_ENTRY = "Create ConfiForms Entry";
    public static final String ACTION_DELETE_ENTRY = "Delete ConfiForms Entry";
    public static final String ACTION_COPY_DATA = "Copy ConfiForms Data";
    public static final String ACTION_COPY_DATA_2_DB = "Copy ConfiForms Data to DB";
    public static final String ACTION_CREATE_TASK   = "Create Task";
    public static final String ACTION_CREATE_JIRA   = "Create JIRA Issue";
    public static final String ACTION_CREATE_INSIGHT   = "Create Insight Object";
    public static final String ACTION_UPDATE_JIRA   = "Update JIRA Issue";
    public static final String ACTION_GENERATE_NEXT_SEQ    = "Generate next number";
    public static final String ACTION_SYNC_SMART_FIELDS    = "Synchronize smart field references";
    public static final String ACTION_UPDATE_ENTRIES_BY_FILTER = "Update ConfiForms entries by filter";
    public static final String ACTION_RUN_JAVASCRIPT    = "Run JavaScript";
    public static final String ACTION_EXECUTE_APPLINK   = "AppLink service";
    public static final String ACTION_PAGE_RENAME = "Rename Page";
    public static final String ACTION_PAGE_MOVE = "Move Page";
    public static final String ACTION_PAGE_COPY = "Copy Page";
    public static final String ACTION_PAGE_REINDEX   = "Force Page Re-index";
    public static final String ACTION_PAGE_WATCHER_ADD   = "Add Page Watcher";
    public static final String ACTION_PAGE_WATCHER_REMOVE   = "Remove Page Watcher";
    public static final String ACTION_PAGE_DELETE = "Delete Page";
    public static final String ACTION_PAGE_RESTRICT_VIEW = "Restrict Page View";
    public static final String ACTION_PAGE_RESTRICT_EDIT = "Restrict Page Edit";
    public static final String ACTION_PAGE_REMOVE_VIEW_RESTRICTIONS = "Remove Page View Restrictions";
    public static final String ACTION_PAGE_REMOVE_EDIT_RESTRICTIONS = "Remove Page Edit Restrictions";
    public static final String ACTION_RENDER_MACRO = "Render (execute) macro";
    public static final String ACTION_REDIRECT_TO_URL = "Redirect to URL";
    public static final String ACTION_WS_REQUEST = "WebService Request";
    public static final String ACTION_AUDIT = "Audit";
    public static final String ACTION_REVISION = "Set Page Revision";
    private String extras;
    private String additionalExtras;
    private boolean silent;
    private String additionalContext;
    private String event;
    private String action;
    private String who;
    private String body;
    private String title;
    private String condition;
    /**
     * The three flags are stored for the actions that read them; createForMultiRow sets only the
     * third.
     */
    private boolean extraContext;
    private boolean extraContext2;
    private boolean extraContext3;
    private String resultName;
    private String formName;
    /**
     * Set through IFTTTEvent.addEventResult after the rule runs; zero until then.
     */
    private long invocationTime;
    /**
     * Escaped text of the action's result, empty when the result was null and null before the rule
     * has run.
     */
    private String result;

    /**
     * An empty or null action becomes Send Email and an empty or null event becomes onCreated;
     * every other value is kept as given, including nulls.
     */
    public IFTTTRule(String action, String event, String who, String title, String body, String condition, String extras, String additionalExtras, boolean extra, boolean extra2, boolean extra3, boolean silent, String additionalContext, String resultName)
    {
        this.action = StringUtils.isEmpty(action) ? ACTION_SEND_EMAIL : action;
        this.event = StringUtils.isEmpty(event) ? EVENT_ON_CREATED : event;
        this.title = title;
        this.who = who;
        this.body = body;
        this.condition = condition;
        this.extras = extras;
        this.additionalExtras = additionalExtras;
        extraContext = extra;
        extraContext2 = extra2;
        extraContext3 = extra3;
        this.silent = silent;
        this.additionalContext = additionalContext;
        this.resultName = resultName;
    }

    /**
     * Applies no defaults: action and event are kept as given and body starts empty. Every other
     * text field is null, so hasTitle, hasCondition and hasExtras return false.
     */
    public IFTTTRule(String action, String event){
        this.action = action;
        this.event = event;
        this.body = "";
    }

    /**
     * The event depends on whether the entry has been saved: an unsaved entry gives onCreated and
     * a saved one gives onModified. extraContext3 is set directly because this constructor takes
     * no flags.
     */
    public static IFTTTRule createForMultiRow(RegEntry entry) {
        IFTTTRule multiRowCreate = new IFTTTRule("MultiRowCreate", entry.isUnsaved() ? EVENT_ON_CREATED : EVENT_ON_MODIFIED);
        multiRowCreate.extraContext3 = true;
        return multiRowCreate;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public boolean isOnCreated(){
        return EVENT_ON_CREATED.equals(event);
    }

    public boolean isOnError(){
        return EVENT_ON_ERROR.equals(event);
    }

    public boolean isOnModified(){
        return EVENT_ON_MODIFIED.equals(event);
    }

    public boolean isOnDeleted(){
        return EVENT_ON_DELETED.equals(event);
    }

    public String getBody() {
        return body;
    }

    public String getAction() {
        return action;
    }

    public String getWho() {
        return who;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSilent(){
        return silent;
    }

    public String getAdditionalContext(){
        return additionalContext;
    }

    /**
     * Same test as isOnError; IFTTTEvent.getOnErrorHandlers uses it to pick the rules that turn
     * events into onError events.
     */
    public boolean isErrorHandling() {
        return isOnError();
    }

    public String getEvent() {
        return event;
    }

    public void setInvocationTime(long time) {
        invocationTime = time;
    }

    public long getInvocationTime(){
        return invocationTime;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }

    /**
     * The event names must first match exactly, and a null event or null rule event never matches.
     * When the names match and the condition is not blank, the result is FilterMatcher's verdict
     * on the entry instead, with the condition first passed through the callback if one is given.
     * Without a condition, a matching event name is enough.
     */
    public boolean matches(IFTTTEvent event, RegEntry entry, List<RegEntryDef> defs, UserServiceContext userServiceContext, PrepareFilterCallback callback) {
        boolean matches = event != null && this.event != null && this.event.equals(event.getEvent());
        if (matches){
            if (hasCondition()){
                return new FilterMatcher(defs, userServiceContext, true).matches(entry, callback == null ? condition : callback.prepare(condition));
            }
        }
        return matches;
    }

    public boolean hasTitle(){
        return StringUtils.isNotBlank(title);
    }

    public String getCondition() {
        return condition;
    }

    public boolean hasCondition() {
        return StringUtils.isNotBlank(condition);
    }

    public boolean hasExtras() {
        return StringUtils.isNotBlank(extras);
    }

    public String getExtras(){
        return extras;
    }

    public boolean hasAdditionalExtras() {
        return StringUtils.isNotBlank(additionalExtras);
    }

    public String getAdditionalExtras(){
        return additionalExtras;
    }

    /**
     * Mutable flag holder, because the anonymous handler below can only capture effectively final
     * locals yet must report whether it saw a noformat or code macro.
     */
    private static final class NoFormatFound{
        private boolean found;

        public boolean isFound() {
            return found;
        }

        public void setFound(boolean found) {
            this.found = found;
        }
    }

    /**
     * Lets callers rewrite the condition text before FilterMatcher evaluates it.
     */
    public interface PrepareFilterCallback {
        String prepare(String condition);
    }

    /**
     * Scans every macro in the body. The body text of each noformat and code macro is appended in
     * the order the handler is called, and when validation is on, any nested confiform-ifttt macro
     * is recorded.
     */
    public String getBodyClean(XhtmlContent xhtmlUtils, ConversionContext coversionContext, boolean withIFTTTValidation) throws XhtmlException {
        // Used as a flag for the same reason as NoFormatFound; any element means a nested IFTTT
        // macro was seen, and the exception is thrown only after the scan ends.
        final List<Integer> errors = new ArrayList<Integer>();
        final NoFormatFound hasNoformat = new NoFormatFound();
        final StringBuffer b = new StringBuffer();
        xhtmlUtils.handleMacroDefinitions(body, coversionContext, new MacroDefinitionHandler()
        {
            public void handle(MacroDefinition macro)
            {
                if ("noformat".equals(macro.getName())){
                    b.append(macro.getBodyText());
                    hasNoformat.setFound(true);
                }

                if ("code".equals(macro.getName())){
                    b.append(macro.getBodyText());
                    hasNoformat.setFound(true);
                }

                if (withIFTTTValidation) {
                    if ("confiform-ifttt".equals(macro.getName())) {
                        errors.add(1);
                    }
                }
            }
        });

        if (!errors.isEmpty()){
            throw new IllegalArgumentException("Incorrect configuration. ConfiForms IFTTT macro cannot contain another ConfiForms IFTTT macro");
        }

        // The flag counts even when the macros were empty, so a body holding only an empty code
        // macro yields an empty string rather than the raw body.
        final String result = b.length() > 0 || hasNoformat.isFound() ? b.toString() : getBody();
        // Each newline followed by a tab becomes one space, so "a\n\tb" becomes "a b"; other line
        // breaks are kept.
        return StringUtils.replace(GeneralUtils.unnullify(result), "\n\t", " ");
    }

    public boolean getExtraContext() {
        return extraContext;
    }

    public boolean getExtraContext2() {
        return extraContext2;
    }

    public boolean getExtraContext3() {
        return extraContext3;
    }

    public String getResultName() {
        return resultName;
    }

    /**
     * Labels differ from the field names: additionalExtras is shown as extras2 and the three flags
     * as extras3, extras4 and extras5. formName, result and invocation time are not included.
     */
    @Override
    public String toString()
    {
        return "IFTTTRule{" +
                "extras='" + extras + '\'' +
                ", extras2='" + additionalExtras + '\'' +
                ", silent=" + silent +
                ", event='" + event + '\'' +
                ", action='" + action + '\'' +
                ", who='" + who + '\'' +
                ", body='" + body + '\'' +
                ", title='" + title + '\'' +
                ", condition='" + condition + '\'' +
                ", extras3=" + extraContext +
                ", extras4=" + extraContext2 +
                ", extras5=" + extraContext3 +
                ", resultName='" + resultName + '\'' +
                '}';
    }
}
