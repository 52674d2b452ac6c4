/*
 * Carries one form data change (the current entry, the previous entry and an event name such as
 * onCreated, onModified, onDeleted or onError) through a run of IFTTT rules, and collects what
 * those rules produce. As each rule runs, the caller records it with addExecutedRule and records
 * its output with addEventResult. addEventResult stores the result by position in eventContext
 * and, when the result is named, in customResultsContext, and also stamps the rule with its time
 * and escaped result. The executed rules can then be reported as an HTML log, as message strings
 * or as a JSON array. The event can also be turned into a Confluence event for listeners.
 */
package com.calnetor.confluence.plugins.confiforms.model;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.calnetor.confluence.plugins.confiforms.integrations.ConfiFormsDataChangeEvent;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class IFTTTEvent
{
    /**
     * Compared as a plain string by isCreation, isModification and isDeletion; any other value,
     * including onError, matches none of them.
     */
    public String event;
    public RegEntry entry;
    /**
     * Entry as it was before the change; it is carried over unchanged into error events and is not
     * touched by updateRegEntry.
     */
    public RegEntry oldEntry;
    /**
     * Results in the order addEventResult received them, null results included.
     */
    private final List<Object> eventContext;
    private final List<IFTTTRule> executedRules;
    /**
     * Named results, keyed as iftttResult_ plus the result name; a repeated name overwrites the
     * earlier value.
     */
    private final Map<String, Object> customResultsContext;

    public IFTTTEvent(RegEntry entry, RegEntry oldEntry, String event){
        eventContext = new ArrayList<Object>();
        executedRules = new ArrayList<IFTTTRule>();
        customResultsContext = new HashMap<String, Object>();

        this.entry = entry;
        this.oldEntry = oldEntry;
        this.event = event;
    }

    /**
     * For every rule whose event is onError, one onError copy of each given event is added, so two
     * error rules and three events give six error events. With no error rules the list is empty.
     */
    public static List<IFTTTEvent> getOnErrorHandlers(List<IFTTTRule> rules, List<IFTTTEvent> events) {
        List<IFTTTEvent> errorHandlers = new ArrayList<IFTTTEvent>();
        for (IFTTTRule rule : rules) {
            if (rule.isErrorHandling()) {
                for (IFTTTEvent event : events) {
                    errorHandlers.add(event.createErrorEvent()); // do the same things for entries for each rule
                }
            }
        }
        return errorHandlers;
    }

    /**
     * The new event has the same entry and old entry but empty result lists and no executed rules,
     * so the error run starts fresh.
     */
    private IFTTTEvent createErrorEvent() {
        return new IFTTTEvent(entry, oldEntry, "onError");
    }

    private boolean isErrorHandling() {
        return "onError".equals(event);
    }

    public String getEvent() {
        return event;
    }

    public RegEntry getEntry()
    {
        return entry;
    }

    public RegEntry getOldEntry()
    {
        return oldEntry;
    }

    public boolean isDeletion(){
        return "onDeleted".equals(event);
    }

    public boolean isCreation(){
        return "onCreated".equals(event);
    }

    public boolean isModification(){
        return "onModified".equals(event);
    }

    public List<Object> getEventContext(){
        return eventContext;
    }

    /**
     * Replaces only the current entry; oldEntry keeps the value given at construction.
     */
    public void updateRegEntry(RegEntry regEntry){
        entry = regEntry;
    }

    /**
     * Compares by id only, and returns false when either entry or either id is null, so two
     * entries without ids never count as the same.
     */
    public boolean hasSameEntry(RegEntry regEntry){
        return getEntry()!=null && getEntry().getId()!=null &&
                regEntry!=null && regEntry.getId()!=null && getEntry().getId().equals(regEntry.getId());
    }

    /**
     * The rule must be non-null, since it is stamped with the time and result. A null result is
     * still added to eventContext and under its name, but the rule's stored result becomes an
     * empty string.
     */
    public void addEventResult(Object result, String resultName, IFTTTRule rule, long time) {
        eventContext.add(result);
        if(resultName != null)
            customResultsContext.put("iftttResult_" + resultName, result);
        rule.setInvocationTime(time);
        rule.setResult(result == null ? "" : GeneralUtils.xssSafe(result.toString()));
    }

    public Map<String, Object> getCustomResultsContext(){
        return customResultsContext;
    }

    public void addExecutedRule(IFTTTRule rule){
        executedRules.add(rule);
    }

    public List<IFTTTRule> getExecutedRules() {
        return executedRules;
    }

    /**
     * One string per executed rule, made of the action, a colon and the condition, with a null
     * condition written as empty; for example, a Send Email rule without a condition gives "Send
     * Email:".
     */
    public List<String> getExecutedRulesAsMessages(){
        List<String> msgs = new ArrayList<String>();
        for(IFTTTRule rule : executedRules)
            msgs.add(rule.getAction()+":"+(rule.getCondition() == null ? "" : rule.getCondition()));
        return msgs;
    }

    public String getExecutedRulesLog(){
        return getExecutedRulesLog(executedRules);
    }

    /**
     * Every text value is passed through xssOWASPSafe, and optional fields that are blank are left
     * out. Silent, Result and invocation time are always written, and the invocation time gets an
     * ms suffix.
     */
    public static String getExecutedRulesLog(List<IFTTTRule> executedRules) {

        StringBuilder msgs = new StringBuilder();

        int index = 0;
        for(IFTTTRule rule : executedRules){
            msgs.append("<br/>Action: <strong>").append(GeneralUtils.xssOWASPSafe(rule.getAction())).append("</strong> (form: \'").append(GeneralUtils.xssOWASPSafe(rule.getFormName())).append("\') <br/>")
                .append(StringUtils.isNotBlank(rule.getEvent()) ? (" -> Event: <i>" + GeneralUtils.xssOWASPSafe(rule.getEvent()) + "</i><br/>") : "")
                .append(StringUtils.isNotBlank(rule.getCondition())  ? (" -> Condition: <i>" + GeneralUtils.xssOWASPSafe(rule.getCondition()) + "</i><br/>") : "")
                .append(StringUtils.isNotBlank(rule.getTitle())  ? (" -> Parameters: <i>" + GeneralUtils.xssOWASPSafe(rule.getTitle()) + "</i><br/>") : "")
                .append(StringUtils.isNotBlank(rule.getWho())  ? (" -> Context: <i>" + GeneralUtils.xssOWASPSafe(rule.getWho()) + "</i><br/>") : "")
                .append(StringUtils.isNotBlank(rule.getExtras())  ? (" -> Extra context: <i>" + GeneralUtils.xssOWASPSafe(rule.getExtras()) + "</i><br/>") : "")
                .append(StringUtils.isNotBlank(rule.getAdditionalContext()) ? (" -> Additional context details: <i>" + GeneralUtils.xssOWASPSafe(rule.getAdditionalContext()) + "</i><br/>") : "")
                .append(" -> Silent: <i>").append(GeneralUtils.xssOWASPSafe(Boolean.valueOf(rule.isSilent()))).append("</i><br/>")
                .append(StringUtils.isNotBlank(rule.getResultName()) ? (" -> Result name: <i>" + GeneralUtils.xssOWASPSafe(rule.getResultName()) + "</i><br/>") : "")
                .append("Result " + (StringUtils.isNotBlank(rule.getResultName()) ? ("[iftttResult_" + GeneralUtils.xssOWASPSafe(rule.getResultName()) + "]") : ("[iftttResult_" + index + "]")) + ": <i>" + GeneralUtils.xssOWASPSafe(rule.getResult()) + "</i><br/>")
                .append(" -> Invocation time: <i>").append(GeneralUtils.xssOWASPSafe(Long.valueOf(rule.getInvocationTime()))).append(" ms</i><br/>");
            // index counts rules in list order and labels results that have no name, so the third
            // rule without a result name shows as [iftttResult_2]; named results show their own
            // name instead.
            index++;
        }
        return msgs.toString();

    }

    @Override
    public String toString() {
        return event;
    }

    /**
     * Needs a non-null entry, since entry.toMap() becomes the payload together with the form name,
     * page id and event name.
     */
    public ConfluenceEvent toConfluenceEvent(String formName, long pageId) {
        return new ConfiFormsDataChangeEvent(formName, pageId, event, entry.toMap());
    }

    /**
     * Builds one JSON object per executed rule, in execution order, with the fields the HTML log
     * shows under fixed keys, such as parameters for the title and context for who.
     */
    public JSONArray getExecutedRulesLogAsJSON()
    {
        JSONArray log = new JSONArray();

        for(IFTTTRule rule : executedRules){
            log.put(
                new JSONObject().put("action", rule.getAction())
                        .put("form", rule.getFormName())
                        .put("event", GeneralUtils.xssSafe(rule.getEvent()))
                        .put("condition", GeneralUtils.xssSafe(rule.getCondition()))
                        .put("parameters", GeneralUtils.xssSafe(rule.getTitle()))
                        .put("context", rule.getWho())
                        .put("extraContext", GeneralUtils.xssSafe(rule.getExtras()))
                        .put("additionalContextDetails", GeneralUtils.xssSafe(rule.getAdditionalContext()))
                        .put("silent", rule.isSilent())
                        .put("resultName", GeneralUtils.xssSafe(rule.getResultName()))
                        .put("result", GeneralUtils.xssSafe(rule.getResult()))
                        .put("invocationTime", rule.getInvocationTime()));
        }

        return log;
    }
}
