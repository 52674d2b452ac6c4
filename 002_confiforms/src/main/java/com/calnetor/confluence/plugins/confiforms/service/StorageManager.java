/*
 * Loads and saves a form's entries as XStream XML in a content property of the storage page,
 * rewriting the whole list on every save or removal, and keeps change sets for audited forms in a
 * second property. save and remove change the list under the instance lock, store it and clear the
 * caches, and only then run the form's rules for the resulting events. runRules hands each rule to
 * IFTTTContentActions or IFTTTActions and caps the rules run per action with a per-thread counter.
 * Data source, variable and web service configurations are XML lists under fixed Bandana keys,
 * each read and rewritten whole. The export methods filter, flatten, sort and page entries, then
 * write them as JSON, Excel or CSV.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.calnetor.confluence.plugins.confiforms.ConfiFormsPage;
import com.calnetor.confluence.plugins.confiforms.util.ConfiLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;
import com.calnetor.confluence.plugins.smarttemplates.service.UserMacroLibraryManager;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserKey;
import com.calnetor.confluence.plugins.confiforms.action.config.DBConfig;
import com.calnetor.confluence.plugins.confiforms.action.config.VarConfig;
import com.calnetor.confluence.plugins.confiforms.action.config.WSConfig;
import com.calnetor.confluence.plugins.confiforms.model.ChangeLog;
import com.calnetor.confluence.plugins.confiforms.model.ConfiFormField;
import com.calnetor.confluence.plugins.confiforms.model.Form2Export;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueHolder;
import com.calnetor.confluence.plugins.confiforms.model.MultiValueRow;
import com.calnetor.confluence.plugins.confiforms.model.types.MultiValueSupportRegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.db.DBResultRow;
import java.util.Arrays;
import java.util.Collection;
import com.calnetor.confluence.plugins.confiforms.model.ChangeSet;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTEvent;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTRule;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.RuleExecutingCounterThreadLocal;
import com.calnetor.confluence.plugins.confiforms.model.UserFromEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.cache.ConfiFormsCacheManager;
import com.calnetor.confluence.plugins.confiforms.service.cache.ConfiFormsRegEntriesCacheManager;
import com.calnetor.confluence.plugins.confiforms.service.db.JSONResult;
import com.calnetor.confluence.plugins.confiforms.service.db.WSConnector;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.service.storage.FormStorage;
import com.calnetor.confluence.plugins.confiforms.util.ComparatorFactory;
import com.calnetor.confluence.plugins.confiforms.util.FilterMatcher;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.util.CompositeClassLoader;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.util.StopWatch;

/**
 * Keeps the forms' data: the entries of each form (in a content property of the form's storage
 * page), the data source, variable and web service configurations (in Bandana), and the host
 * services the forms use. The host sets the services by name.
 */
public class StorageManager {
    private PageManager pageManager;
    private SpaceManager spaceManager;
    private PermissionManager permissionManager;
    private UserAccessor userAccessor;
    private LabelManager labelManager;
    private FormatSettingsManager formatSettingsManager;
    private LocaleManager localeManager;
    private TransactionTemplate transactionTemplate;
    private ConfiFormsSettingsManager confiFormsSettingsManager;
    /**
     * Holds the entries and change sets. When it is null, loading gives nothing (loadRaw,
     * loadChangeSets), but storing needs it set.
     */
    private ConfiContentPropertyManager confiContentPropertyManager;
    private ConfiFormsRegEntriesCacheManager confiFormsRegEntriesCacheManager;
    private ConfiFormsCacheManager confiFormsCacheManager;
    private JiraConnectionManager jiraConnectionManager;
    /**
     * When null, every configuration list loads empty and saving configurations does nothing.
     */
    private BandanaManager bandanaManager;
    private UserManager userManager;
    private WikiStyleRenderer wikiStyleRenderer;
    private boolean parallelLoadingState;
    private boolean physicalDeletionsEnabled;
    /**
     * runRule gives a rule's action to contentActions when that class handles it, and to
     * iftttActions otherwise.
     */
    private IFTTTContentActions contentActions;
    private IFTTTActions iftttActions;
    private XhtmlContent xhtmlUtils;
    private TimeZoneManager timeZoneManager;
    private I18NBeanFactory i18NBeanFactory;
    private AttachmentManager attachmentManager;
    private UserMacroLibraryManager userMacroLibraryManager;

    /** Content property of the storage page holding a form's entries, and Bandana keys of the configs. */
    public static final String ENTRIES_PROPERTY_PREFIX = "confiforms_entries_";
    /**
     * Change sets of a form live under this prefix plus the form name, beside its entries. Form
     * "orders" uses "confiforms_entries_orders" and "confiforms_changesets_orders".
     */
    public static final String CHANGESETS_PROPERTY_PREFIX = "confiforms_changesets_";
    /**
     * Each key holds one XML list with every configuration of its kind.
     */
    public static final String DB_CONFIGS = "com.calnetor.confluence.plugins.confiforms.dbconfigs";
    public static final String VAR_CONFIGS = "com.calnetor.confluence.plugins.confiforms.varconfigs";
    public static final String WS_CONFIGS = "com.calnetor.confluence.plugins.confiforms.wsconfigs";

    /**
     * One XStream instance writes and reads entries, change sets and configurations alike. The
     * aliases below fix the element names in the stored XML, so changing one would stop data
     * already stored under the old name from loading.
     */
    private final XStream xStream = new XStream();

    public StorageManager() {
        xStream.processAnnotations(RegEntry.class);
        xStream.alias("entry", RegEntry.class);
        xStream.alias("dbconfig", DBConfig.class);
        xStream.alias("varconfig", VarConfig.class);
        xStream.alias("changeset", ChangeSet.class);
        xStream.alias("changelog", ChangeLog.class);
        // Adds the plugin's class loader so XStream can resolve the plugin's classes when it uses
        // a composite loader.
        if (xStream.getClassLoader() instanceof CompositeClassLoader) {
            ((CompositeClassLoader) xStream.getClassLoader()).add(getClass().getClassLoader());
        }
        // Default security, then only types under com.calnetor.confluence are allowed to be read
        // back; a persisted type outside that package pattern would fail to load.
        XStream.setupDefaultSecurity(xStream);
        xStream.allowTypesByWildcard(new String[]{"com.calnetor.confluence.**"});
    }

    /** The entries of the form kept on the storage page; none for a null page. */
    public FormStorage findAll(ContentEntityObject contentObject, String formName) {
        if (contentObject == null) {
            return FormStorage.createEmpty(formName);
        }
        // Times the load and the parse; the stopwatch is handed to the FormStorage.
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        // Every call reads and parses the whole property again; findById, filter and the exports
        // all go through here.
        List<RegEntry> entries = transformFromXml(loadRaw(contentObject, formName));
        stopWatch.stop();
        return new FormStorage(formName, contentObject.getId(), entries, 0L, stopWatch);
    }

    public RegEntry findById(ContentEntityObject contentObject, String formName, String entryId) {
        if (StringUtils.isBlank(entryId)) {
            return null;
        }
        // Linear scan over a fresh load; the first entry with an equal id is returned.
        for (RegEntry entry : findAll(contentObject, formName).getEntries()) {
            if (entryId.equals(entry.getId())) {
                return entry;
            }
        }
        return null;
    }

    public List<RegEntry> findRecordsByUser(ContentEntityObject contentObject, String formName, String username) {
        return filterByUser(findAll(contentObject, formName).getEntries(), username);
    }

    /** The entries owned by the user. */
    public List<RegEntry> filterByUser(List<RegEntry> entries, String username) {
        List<RegEntry> result = new ArrayList<>();
        for (RegEntry entry : entries) {
            if (entry.isOwnedBy(username)) {
                result.add(entry);
            }
        }
        return result;
    }

    /** The entries made by anonymous users. */
    public List<RegEntry> filterAnonymous(List<RegEntry> entries) {
        List<RegEntry> result = new ArrayList<>();
        for (RegEntry entry : entries) {
            if (entry.isByAnonymous()) {
                result.add(entry);
            }
        }
        return result;
    }

    /** A missing or unsaved entry counts as the user's own; a saved one is judged on its stored copy. */
    public boolean isOwnEntry(ContentEntityObject contentObject, String formName, RegEntry regEntry, String username) {
        // An unsaved entry has no stored owner to check, so it counts as the user's own. A saved
        // one is judged only on the stored copy, so an id that is no longer stored gives false.
        if (regEntry == null || regEntry.isUnsaved()) {
            return true;
        }
        RegEntry stored = findById(contentObject, formName, regEntry.getId());
        return stored != null && stored.isOwnedBy(username);
    }

    /** Puts the new value in place of the old one among the values of the entry's field, and saves the entry. */
    public void fixValueRef(ContentEntityObject storagePage, String formName, RegEntry regEntry, RegEntryDef def, String oldVal, String newVal) {
        // Example: a value "a, b,c" with oldVal "b" and newVal "x" becomes "a,x,c". Only the
        // matched value is replaced trimmed; the others keep their spaces, so "a, b" with oldVal
        // "a" becomes "x, b".
        String value = regEntry.getFieldValue(def.getName());
        if (value != null) {
            List<String> values = new ArrayList<>();
            for (String single : value.split(",")) {
                values.add(single.trim().equals(oldVal) ? newVal : single);
            }
            regEntry.addFieldValue(def.getName(), StringUtils.join(values, ","));
            // Saved with no user and no rules, so no rules run; the storage page also stands in as
            // the page.
            save(storagePage, storagePage, formName, regEntry, null, null, null, null, null);
        }
    }

    /** The entries of the form that match the filter (all of them for a blank filter). */
    public List<RegEntry> filter(ContentEntityObject contentObject, String formName, List<RegEntryDef> defs, String filter, UserServiceContext userServiceContext) {
        return new FilterMatcher(defs, userServiceContext).matches(findAll(contentObject, formName).getEntries(), filter);
    }

    public IFTTTEvent save(ContentEntityObject storagePage, ContentEntityObject page, String formName, RegEntry regEntry, String username,
                           List<IFTTTRule> iftttRules, RegEntry previousState, FormExecutionContext formExecutionContext, List<RegEntryDef> fieldDefs) {
        // An empty changed-field set makes save replace the stored entry whole; audit is read from
        // the form's macro on every save.
        return save(storagePage, page, formName, regEntry, new LinkedHashSet<String>(), isAuditEnabled(storagePage, formName), username, iftttRules, previousState, formExecutionContext, fieldDefs);
    }

    /** The form's macro on its storage page turns the audit (its change log) on. */
    private boolean isAuditEnabled(ContentEntityObject storagePage, String formName) {
        try {
            // Only a parameter value of "true" (in any case) turns audit on, and without an XHTML
            // service audit is off.
            return xhtmlUtils != null && Boolean.parseBoolean(com.calnetor.confluence.plugins.confiforms.util.MacroUtils.getConfiFormParameter(
                    com.calnetor.confluence.plugins.confiforms.util.MacroUtils.findMacroDefinitions("confiform", storagePage.getBodyAsString(), xhtmlUtils,
                            new DefaultConversionContext(storagePage.toPageContext()), Collections.emptyMap(), null),
                    formName, "enableAudit"));
        } catch (com.atlassian.confluence.content.render.xhtml.XhtmlException e) {
            // A body that cannot be parsed counts as audit off, so the save still goes through.
            return false;
        }
    }

    /**
     * Stores the entry: a new one gets an id, the next record id, its creator, owner and time; a
     * stored one is replaced (only the changed fields when they are named). With audit on, the
     * change is kept as a change set. The event tells whether the entry was created or modified;
     * the previous state is the stored entry when not given. The rules then run for the event.
     */
    public IFTTTEvent save(ContentEntityObject storagePage, ContentEntityObject page, String formName, RegEntry regEntry, Set<String> changedFields,
                           boolean enableAudit, String username, List<IFTTTRule> iftttRules, RegEntry previousState,
                           FormExecutionContext formExecutionContext, List<RegEntryDef> fieldDefs) {
        IFTTTEvent event;
        // Load, change and store run under this object's lock, so two saves on the same
        // StorageManager cannot both read the same list and lose one change.
        synchronized (this) {
            List<RegEntry> entries = findAll(storagePage, formName).getEntries();
            RegEntry stored = null;
            // The next record id is one above the highest stored: with record ids 3 and 7 stored,
            // a new entry gets 8.
            int maxRecordId = 0;
            for (RegEntry entry : entries) {
                maxRecordId = Math.max(maxRecordId, entry.getRecordId());
                // Only a saved entry can match; if several stored entries share its id, the last
                // one wins.
                if (regEntry.isSaved() && regEntry.getId().equals(entry.getId())) {
                    stored = entry;
                }
            }
            RegEntry toStore = regEntry;
            // Also reached by a saved entry whose id is not in the list, for example one removed
            // meanwhile; it is added again and keeps its id.
            if (stored == null) {
                if (regEntry.isUnsaved()) {
                    regEntry.setId(UUID.randomUUID().toString());
                }
                // A record id set by the caller is kept as given.
                if (!regEntry.hasRecordIdSet()) {
                    regEntry.setRecordId(maxRecordId + 1);
                }
                // A creation time and creator already on the entry are kept. Otherwise the time is
                // now and the creator is the saving user, or none for a blank user.
                regEntry.setCreated(regEntry.getCreated() > 0 ? regEntry.getCreated() : System.currentTimeMillis());
                regEntry.setCreatedBy(regEntry.getCreatedBy() != null ? regEntry.getCreatedBy() : StringUtils.isBlank(username) ? null : username);
                if (regEntry.getOwnedBy() == null && StringUtils.isNotBlank(username)) {
                    regEntry.setOwnedBy(username);
                }
                entries.add(regEntry.createCopy());
            } else {
                // Only the named fields are laid over the stored copy. Stored {a:1, b:2}, incoming
                // {a:5, b:9} and changed {a} give {a:5, b:2}, and that merged entry is what is
                // logged and sent to the rules.
                if (changedFields != null && !changedFields.isEmpty()) {
                    toStore = stored.createCopy();
                    for (String field : changedFields) {
                        toStore.addFieldValue(field, regEntry.getFieldValue(field));
                    }
                }
                // Replaced in place, so the entry keeps its position in the list.
                entries.set(entries.indexOf(stored), toStore.createCopy());
            }
            store(storagePage, formName, entries);
            // The change set holds one log of the stored result, marked CREATE or UPDATE.
            if (enableAudit) {
                addChangeSet(storagePage, formName, new ChangeSet(UUID.randomUUID().toString(), username, System.currentTimeMillis(),
                        new ArrayList<>(Collections.singletonList(new ChangeLog(toStore.createCopy(), stored == null ? ChangeLog.CREATE : ChangeLog.UPDATE)))));
            }
            // For a create the old entry stays null unless previousState was given.
            event = new IFTTTEvent(toStore, previousState != null ? previousState : stored, stored == null ? "onCreated" : "onModified");
        }
        // Rules run after the entry is stored and after the lock is released, so a failing rule
        // throws with the change already saved.
        runRules(Collections.singletonList(event), iftttRules, storagePage, page, formName, fieldDefs, username);
        return event;
    }

    /** The change set with that id, or null. */
    public ChangeSet getChangeSet(ContentEntityObject storagePage, String formName, String setId) {
        for (ChangeSet changeSet : loadChangeSets(storagePage, formName)) {
            if (changeSet.getId().equals(setId)) {
                return changeSet;
            }
        }
        return null;
    }

    /** Keeps the change set after the form's others. */
    public void addChangeSet(ContentEntityObject storagePage, String formName, ChangeSet changeSet) {
        // Each audited save reloads and rewrites the whole change set list, which only grows until
        // removeChangeSets drops it.
        List<ChangeSet> changeSets = loadChangeSets(storagePage, formName);
        changeSets.add(changeSet);
        confiContentPropertyManager.setTextProperty(storagePage, CHANGESETS_PROPERTY_PREFIX + formName, xStream.toXML(changeSets));
    }

    public void removeChangeSets(ContentEntityObject storagePage, String formName) {
        confiContentPropertyManager.removeProperty(storagePage, CHANGESETS_PROPERTY_PREFIX + formName);
    }

    @SuppressWarnings("unchecked")
    private List<ChangeSet> loadChangeSets(ContentEntityObject storagePage, String formName) {
        // A missing property manager or property gives a new empty list; either way the result is
        // a fresh ArrayList the caller may add to or reverse.
        String xml = confiContentPropertyManager == null ? null : confiContentPropertyManager.getTextProperty(storagePage, CHANGESETS_PROPERTY_PREFIX + formName);
        return StringUtils.isBlank(xml) ? new ArrayList<ChangeSet>() : new ArrayList<>((List<ChangeSet>) xStream.fromXML(xml));
    }

    /** Removes the entry; the one event says onDeleted (the rules run for it), and there is none when the id is not stored. */
    public List<IFTTTEvent> remove(ContentEntityObject storagePage, ContentEntityObject page, String formName, String entryId, List<RegEntryDef> fieldDefs,
                                   String username, List<IFTTTRule> iftttRules, FormExecutionContext formExecutionContext) {
        List<IFTTTEvent> events = new ArrayList<>();
        if (StringUtils.isBlank(entryId)) {
            return events;
        }
        synchronized (this) {
            List<RegEntry> entries = findAll(storagePage, formName).getEntries();
            // Iterates over a copy so that entries can be removed from the live list. Every entry
            // with the id is removed, each with its own onDeleted event carrying it as the old
            // entry.
            for (RegEntry entry : new ArrayList<>(entries)) {
                if (entry.isSameId(entryId)) {
                    entries.remove(entry);
                    events.add(new IFTTTEvent(null, entry, "onDeleted"));
                }
            }
            // Nothing is written when no entry matched, and the rules then get no events.
            if (!events.isEmpty()) {
                store(storagePage, formName, entries);
            }
        }
        runRules(events, iftttRules, storagePage, page, formName, fieldDefs, username);
        return events;
    }

    /**
     * Runs the rules for each event, in the order given: a rule runs when its event and condition
     * match, with its title and body filled from the event's entry (the removed one for a deletion),
     * and is recorded on the event with its result. A failed rule runs the onError rules for its
     * event; unless the rule is silent, it then stops the rules and the action that saved.
     */
    private void runRules(List<IFTTTEvent> events, List<IFTTTRule> rules, ContentEntityObject storagePage, ContentEntityObject page, String formName,
                          List<RegEntryDef> fieldDefs, String username) {
        // Without rules nothing runs and the per-thread counter is left untouched.
        if (rules == null || rules.isEmpty()) {
            return;
        }
        // Only the outermost run on this thread resets the counter, so rules run by saves made
        // while rules run count toward the same cap. The reset sits in finally, so it also happens
        // when a rule throws.
        boolean outermost = RuleExecutingCounterThreadLocal.get() == 0;
        try {
            runEventRules(events, rules, storagePage, page, formName, fieldDefs, username);
        } finally {
            if (outermost) {
                RuleExecutingCounterThreadLocal.reset();
            }
        }
    }

    private void runEventRules(List<IFTTTEvent> events, List<IFTTTRule> rules, ContentEntityObject storagePage, ContentEntityObject page, String formName,
                               List<RegEntryDef> fieldDefs, String username) {
        // Events are the outer loop and rules the inner one: every rule is tried on the first
        // event before any runs on the second.
        for (IFTTTEvent event : events) {
            for (IFTTTRule rule : rules) {
                try {
                    runRule(rule, event, event, storagePage, page, formName, fieldDefs, username);
                } catch (Exception e) {
                    ConfiLogger.logWarn("Rule '" + rule.getAction() + "' of form '" + formName + "' failed: " + e.getMessage(), e);
                    List<IFTTTEvent> errorEvents = IFTTTEvent.getOnErrorHandlers(rules, Collections.singletonList(event));
                    int index = 0;
                    // Error-handling rules are paired with errorEvents by position, so that list
                    // must hold one event per error-handling rule, in rule order. Their results
                    // are recorded on the failed event.
                    for (IFTTTRule errorRule : rules) {
                        if (errorRule.isErrorHandling()) {
                            try {
                                runRule(errorRule, errorEvents.get(index++), event, storagePage, page, formName, fieldDefs, username);
                            } catch (Exception ex) {
                                // A failing error handler is only logged, so the remaining
                                // handlers still run.
                                ConfiLogger.logWarn("Rule '" + errorRule.getAction() + "' of form '" + formName + "' failed: " + ex.getMessage(), ex);
                            }
                        }
                    }
                    // A silent rule's failure is logged and the next rule runs. Any other failure
                    // ends all remaining rules and events, and the exception reaches the caller of
                    // save or remove.
                    if (!rule.isSilent()) {
                        throw new ConfiFormsEventsAwareException("Rule '" + rule.getAction() + "' failed: " + e.getMessage());
                    }
                }
            }
        }
    }

    /** Runs the rule for the event when it matches it; the rule and its result are recorded on recordOn. */
    private void runRule(IFTTTRule rule, IFTTTEvent event, IFTTTEvent recordOn, ContentEntityObject storagePage, ContentEntityObject page, String formName,
                         List<RegEntryDef> fieldDefs, String username) throws Exception {
        // A deletion event carries only the old entry.
        RegEntry entry = event.getEntry() != null ? event.getEntry() : event.getOldEntry();
        List<RegEntryDef> defs = fieldDefs == null ? new ArrayList<RegEntryDef>() : fieldDefs;
        // When both pages are pages, the context is built from the storage page and the form page.
        // Otherwise it comes from the form page's context alone, which is null when there is no
        // page.
        UserServiceContext userServiceContext = new UserServiceContext(page instanceof AbstractPage && storagePage instanceof AbstractPage
                ? ConfiFormsPage.create((AbstractPage) storagePage, (AbstractPage) page, formName) : ConfiFormsPage.create(page == null ? null : page.toPageContext(), formName),
                pageManager, this, xhtmlUtils, formatSettingsManager, jiraConnectionManager, localeManager, timeZoneManager, i18NBeanFactory, attachmentManager,
                userMacroLibraryManager);
        RegEntry withContext = ValueFinder.createCopyWithExtendedContext(entry, userServiceContext);
        // Results recorded so far on recordOn become fields (a null result as ""), so the
        // condition, title and body can name earlier rules' results.
        for (Map.Entry<String, Object> result : recordOn.getCustomResultsContext().entrySet()) {
            withContext.addFieldValue(result.getKey(), result.getValue() == null ? "" : result.getValue().toString());
        }
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // The condition is prepared and filled from the entry before matching. A rule that does
        // not match returns here and does not count toward the cap.
        if (!rule.matches(event, withContext, defs, userServiceContext, condition -> ValueFinder.applyContextDataVars(GeneralUtils.prepareFilter(condition, defs,
                storagePage.getId(), userServiceContext, withContext), withContext, user, defs, false, true, userServiceContext))) {
            return;
        }
        String title = ValueFinder.applyContextDataVars(rule.getTitle(), withContext, user, defs, false, false, userServiceContext);
        String body = ValueFinder.applyContextDataVars(rule.getBodyClean(xhtmlUtils, new DefaultConversionContext(page == null ? null : page.toPageContext()), true), withContext, user, defs,
                false, false, userServiceContext);
        // The cap is 200 without a settings manager. With a cap of 200, the 201st rule to run on
        // the thread throws, and runEventRules treats that like any other failure.
        int max = confiFormsSettingsManager == null ? 200 : confiFormsSettingsManager.getMaxIFTTTsPerAction();
        if (RuleExecutingCounterThreadLocal.increment() > max) {
            throw new IllegalStateException("More than " + max + " rules run for one action");
        }
        long start = System.currentTimeMillis();
        // Recorded before the action runs, so a rule that throws still shows as executed.
        recordOn.addExecutedRule(rule);
        // Content actions read the entry and earlier results from recordOn; for an error handler
        // that is the failed event, not its onError event.
        Object result = contentActions != null && contentActions.handles(rule.getAction())
                ? contentActions.run(rule, title, body, recordOn, page, storagePage, formName, username)
                : iftttActions.run(rule, title, body, recordOn, withContext, defs, page, storagePage, formName, username, userServiceContext);
        // The duration is in milliseconds.
        recordOn.addEventResult(result, rule.getResultName(), rule, System.currentTimeMillis() - start);
    }

    private void store(ContentEntityObject storagePage, String formName, List<RegEntry> entries) {
        // Writes the whole list, then clears the request-level and result caches for this page and
        // form, so the next read gets the new XML.
        confiContentPropertyManager.setTextProperty(storagePage, ENTRIES_PROPERTY_PREFIX + formName, transformToXml(entries));
        new RequestCacheableStorageManager(this).clearCacheFor(storagePage, formName);
        if (confiFormsRegEntriesCacheManager != null) {
            confiFormsRegEntriesCacheManager.invalidateCache(ResultCacheableStorageManager.getCacheKey(storagePage.getId(), formName));
        }
    }

    /** Sorts the entries by "field [ASC|DESC], ..." (nothing for a blank sort). */
    @SuppressWarnings("unchecked")
    public static void sort(List<RegEntry> entries, String sort, List<RegEntryDef> defs, UserServiceContext userServiceContext) {
        if (StringUtils.isNotBlank(sort)) {
            // The extractor is untyped here, so values are compared as looked up, without the
            // conversion to numbers or original values.
            entries.sort(ComparatorFactory.createComparator(sort, new CachingCFValueExtractor(defs, userServiceContext, false)));
        }
    }

    /** Keeps the first entries up to the limit (all of them when the limit is no positive number). */
    public static void limit(List<RegEntry> entries, String limit) {
        // Examples: a limit of "10" on 25 entries keeps the first 10; "0", "" and "abc" keep all,
        // because they give no positive number.
        int max = NumberUtils.toInt(StringUtils.trimToEmpty(limit), -1);
        if (max > 0 && entries.size() > max) {
            entries.subList(max, entries.size()).clear();
        }
    }

    /** The stored XML of the form's entries ("" when there are none). */
    public String loadRaw(ContentEntityObject contentObject, String formName) {
        if (contentObject == null || confiContentPropertyManager == null) {
            return "";
        }
        // A missing property also gives "", which transformFromXml reads as no entries.
        return StringUtils.defaultString(confiContentPropertyManager.getTextProperty(contentObject, ENTRIES_PROPERTY_PREFIX + formName));
    }

    /** The entries as a JSON array (UTF-8). */
    public byte[] dumpToJSON(List<RegEntry> entries) {
        JSONArray json = new JSONArray();
        for (RegEntry entry : entries) {
            // Each entry's toString must be a JSON object text; JSONObject throws otherwise.
            json.put(new JSONObject(entry.toString()));
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    public String transformToXml(List<RegEntry> entries) {
        // Copied into an ArrayList so the XML always describes one, whatever list type was passed;
        // transformFromXml casts back to List.
        return xStream.toXML(new ArrayList<>(entries));
    }

    @SuppressWarnings("unchecked")
    public List<RegEntry> transformFromXml(String xml) {
        if (StringUtils.isBlank(xml)) {
            return new ArrayList<>();
        }
        // Wrapped in a new ArrayList so callers get a list they can change.
        return new ArrayList<>((List<RegEntry>) xStream.fromXML(xml));
    }

    /**
     * The user with that name (or user key). A missing user gives null when nullIfMissing is set,
     * else a user with the name as its full name and no email.
     */
    public UserFromEntry lookupUserByUserNameOrUserKey(String username, boolean nullIfMissing) {
        // Tried first as a trimmed user name, then as a user key; with no user accessor every name
        // counts as missing.
        ConfluenceUser user = userAccessor == null || StringUtils.isBlank(username) ? null : userAccessor.getUserByName(username.trim());
        if (user == null && userAccessor != null && StringUtils.isNotBlank(username)) {
            user = userAccessor.getUserByKey(new UserKey(username.trim()));
        }
        if (user != null) {
            return UserFromEntry.create(user);
        }
        return nullIfMissing ? null : new UserFromEntry(username, username, username, "");
    }

    public UserFromEntry loadUser(String username, boolean nullIfMissing) {
        return lookupUserByUserNameOrUserKey(username, nullIfMissing);
    }

    /**
     * Runs the data source's query (its SQL, or one of its named queries by id) and gives id to
     * label: the first column is the id, the second (else the first) the label.
     */
    public Map<String, String> lookupValues(String dbConfigId, String sqlOrQueryId, UserServiceContext userServiceContext, RegEntry entry) {
        Map<String, String> values = new LinkedHashMap<>();
        // A row {ID:7, NAME:"Red"} gives "7" to "Red", and a one-column row {CODE:"X"} gives "X"
        // to "X". A repeated id keeps its first position but takes the later label.
        for (Map<String, Object> row : runQuery(dbConfigId, sqlOrQueryId)) {
            List<Object> columns = new ArrayList<>(row.values());
            if (!columns.isEmpty()) {
                String id = String.valueOf(columns.get(0));
                values.put(id, columns.size() > 1 ? String.valueOf(columns.get(1)) : id);
            }
        }
        return values;
    }

    /** The rows of the data source's query, column label to value; none when the source is unknown. */
    private List<Map<String, Object>> runQuery(String dbConfigId, String sqlOrQueryId) {
        List<Map<String, Object>> rows = new ArrayList<>();
        DBConfig config = loadDbConfig(dbConfigId, false);
        // An unknown data source gives no rows and no error.
        if (config == null) {
            return rows;
        }
        // Text containing a space, tab or newline is run as SQL, so "select * from t" runs as
        // written, while "q1" is looked up as a named query of the data source.
        String sql = StringUtils.isNotBlank(sqlOrQueryId) && StringUtils.containsAny(sqlOrQueryId.trim(), " \t\n") ? sqlOrQueryId : config.lookupQuery(sqlOrQueryId);
        try {
            if (StringUtils.isNotBlank(config.getDriver())) {
                // The JDBC driver class is loaded only when the data source names one.
                Class.forName(config.getDriver());
            }
            // Each call opens its own connection. Connection, statement and result set are closed
            // by try-with-resources, and no parameters are bound.
            try (Connection connection = DriverManager.getConnection(config.getConnectionUrl(), config.getUsername(), config.getPassword());
                 PreparedStatement statement = connection.prepareStatement(sql);
                 ResultSet resultSet = statement.executeQuery()) {
                int count = resultSet.getMetaData().getColumnCount();
                while (resultSet.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= count; i++) {
                        // Rows are keyed by column label, so two columns with the same label leave
                        // only the later value, in the first one's position.
                        row.put(resultSet.getMetaData().getColumnLabel(i), resultSet.getObject(i));
                    }
                    rows.add(row);
                }
            }
            // Records the time of this successful query under the config id; loadDbConfig reads it
            // back as the last time used.
            if (confiFormsCacheManager != null) {
                confiFormsCacheManager.addToCache(config.getId(), String.valueOf(System.currentTimeMillis()));
            }
        } catch (ClassNotFoundException | SQLException e) {
            // Driver and SQL failures reach callers as IllegalStateException naming the data
            // source; queryForRows catches this type.
            throw new IllegalStateException("Cannot query data source '" + config.getName() + "': " + e.getMessage(), e);
        }
        return rows;
    }

    public JSONResult queryWebService(String wsConfigId, String serviceUrl, UserServiceContext userServiceContext, RegEntry entry) {
        return queryWebService(wsConfigId, serviceUrl, userServiceContext, entry, false);
    }

    /** Calls the configured web service with the URL; an unknown service or a failed call gives an empty result unless failOnError. */
    public JSONResult queryWebService(String wsConfigId, String serviceUrl, UserServiceContext userServiceContext, RegEntry entry, boolean failOnError) {
        WSConfig config = loadWsConfig(wsConfigId);
        try {
            if (config == null) {
                // An unknown id becomes an IOException so it takes the same path as a failed call.
                throw new IOException("No web service configuration with id " + wsConfigId);
            }
            // The setting in seconds becomes milliseconds, so 30 gives 30000; without a settings
            // manager the timeout is 0.
            int timeout = confiFormsSettingsManager == null ? 0 : confiFormsSettingsManager.getConnectionTimeout() * 1000;
            return WSConnector.query(config, serviceUrl, jiraConnectionManager, confiFormsCacheManager, timeout);
        } catch (IOException e) {
            if (failOnError) {
                throw new IllegalStateException(e.getMessage(), e);
            }
            // A quiet failure gives an empty JSON array.
            return new JSONResult("[]");
        }
    }

    public List<DBConfig> loadDbConfigs() {
        return loadConfigs(DB_CONFIGS);
    }

    /** The data source with that id (marked selected when asked), with the time it was last used; null when unknown. */
    public DBConfig loadDbConfig(String id, boolean select) {
        for (DBConfig config : loadDbConfigs()) {
            if (config.getId() != null && config.getId().equals(id)) {
                String lastTimeUsed = confiFormsCacheManager == null ? null : confiFormsCacheManager.getContents(id, -1);
                // The time is set only when the cached value is a number, so a missing cache
                // manager or cache entry leaves it unset.
                if (NumberUtils.isNumber(lastTimeUsed)) {
                    config.setLastTimeUsed(Long.parseLong(lastTimeUsed));
                }
                if (select) {
                    config.select(id);
                }
                return config;
            }
        }
        return null;
    }

    /** Adds the data source (a new one gets an id) or replaces the one with its id. */
    public void saveDbConfig(DBConfig config) {
        if (config.isNew()) {
            config.setId(java.util.UUID.randomUUID().toString());
        }
        List<DBConfig> configs = loadDbConfigs();
        // A config with the same id is removed and the new one appended, so an edited data source
        // moves to the end of the list.
        configs.removeIf(c -> c.getId() != null && c.getId().equals(config.getId()));
        configs.add(config);
        saveConfigs(DB_CONFIGS, configs);
    }

    public List<VarConfig> loadVarConfigs() {
        return loadConfigs(VAR_CONFIGS);
    }

    public VarConfig loadVarConfig(String id, boolean select) {
        for (VarConfig config : loadVarConfigs()) {
            if (config.isSameId(id)) {
                if (select) {
                    config.select(id);
                }
                return config;
            }
        }
        return null;
    }

    public List<WSConfig> loadWsConfigs() {
        return loadWsConfigs(false);
    }

    public List<WSConfig> loadWsConfigs(boolean withLastTimeUsed) {
        List<WSConfig> configs = loadConfigs(WS_CONFIGS);
        // Last use times come from the same cache the data sources use, keyed by config id.
        if (withLastTimeUsed && confiFormsCacheManager != null) {
            for (WSConfig config : configs) {
                String lastTimeUsed = confiFormsCacheManager.getContents(config.getId(), -1);
                if (NumberUtils.isNumber(lastTimeUsed)) {
                    config.setLastTimeUsed(Long.parseLong(lastTimeUsed));
                }
            }
        }
        return configs;
    }

    public WSConfig loadWsConfig(String id) {
        // Always loads with last use times.
        for (WSConfig config : loadWsConfigs(true)) {
            if (config.getId() != null && config.getId().equals(id)) {
                return config;
            }
        }
        return null;
    }

    public void saveWsConfigs(List<WSConfig> configs) {
        saveConfigs(WS_CONFIGS, configs);
    }

    public String transformConfigsToXml(List<?> configs) {
        return xStream.toXML(new ArrayList<>(configs));
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> transformConfigsFromXml(String xml) {
        return StringUtils.isBlank(xml) ? new ArrayList<T>() : new ArrayList<>((List<T>) xStream.fromXML(xml));
    }

    private <T> List<T> loadConfigs(String key) {
        // Read from the global Bandana context; the stored value's toString is parsed as XML, and
        // without a Bandana manager the list is empty.
        Object xml = bandanaManager == null ? null : bandanaManager.getValue(new ConfluenceBandanaContext(), key);
        return transformConfigsFromXml(xml == null ? null : xml.toString());
    }

    private void saveConfigs(String key, List<?> configs) {
        if (bandanaManager != null) {
            // Without a Bandana manager nothing is saved.
            bandanaManager.setValue(new ConfluenceBandanaContext(), key, transformConfigsToXml(configs));
        }
    }

    /**
     * Gives the value of a field of an entry for sorting, once per entry and field. Typed, a value
     * becomes its definition's original value (a number, a date) and the extractor notes whether
     * all values had one type; else the value is the text shown.
     */
    public static class CachingCFValueExtractor implements ComparatorFactory.ValueExtractor {
        private final List<RegEntryDef> defs;
        private final UserServiceContext userServiceContext;
        private final boolean typed;
        /**
         * Values cached by entry id and field name, such as "abc#amount", for the life of this
         * extractor, so a sort looks up each value once.
         */
        private final Map<String, Object> values = new HashMap<>();
        /**
         * Class of the last typed value, and whether every typed value so far had that class.
         */
        private Class<?> valuesType;
        private boolean valuesOfSameType = true;

        public CachingCFValueExtractor(List<RegEntryDef> defs, UserServiceContext userServiceContext, boolean typed) {
            this.defs = defs;
            this.userServiceContext = userServiceContext;
            this.typed = typed;
        }

        @Override
        public Object getValue(Object object, String fieldName) {
            // Anything that is not an entry gives null and is not cached.
            if (!(object instanceof RegEntry)) {
                return null;
            }
            RegEntry entry = (RegEntry) object;
            String key = entry.getTempIdOrId() + "#" + fieldName;
            if (values.containsKey(key)) {
                return values.get(key);
            }
            RegEntryDef def = RegEntryDef.findDefinition(defs, fieldName);
            Object value = ValueFinder.lookupFieldValue(entry, fieldName, def, defs, userServiceContext, true, true);
            // Only typed extraction converts, and only non-blank values.
            if (typed && value != null && StringUtils.isNotBlank(value.toString())) {
                // The definition's original value is used only when the definition's name is
                // exactly the asked field; otherwise the looked-up value stays.
                Object original = def != null && def.getName().equals(fieldName) ? entry.getOriginalFieldValue(fieldName, defs) : value;
                // Numeric text becomes a BigDecimal, so "10" compares after "9" instead of before
                // it as text would.
                value = original instanceof String && NumberUtils.isNumber((String) original) ? new BigDecimal((String) original) : original;
                if (value != null) {
                    // Example: a BigDecimal followed by a Date turns this false for good; null and
                    // blank values do not change it.
                    valuesOfSameType = valuesOfSameType && (valuesType == null || valuesType.equals(value.getClass()));
                    valuesType = value.getClass();
                }
            }
            // Null and blank values are cached as well.
            values.put(key, value);
            return value;
        }

        public boolean isValuesOfSameType() {
            return valuesOfSameType;
        }
    }

    /** The spaces the current user may view, sorted by name. */
    public List<Space> findUserSpaces() {
        List<Space> spaces = new ArrayList<>();
        if (spaceManager != null) {
            for (Space space : spaceManager.getAllSpaces()) {
                // Without a permission manager every space is listed.
                if (permissionManager == null || permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, space)) {
                    spaces.add(space);
                }
            }
            // Case-insensitive by name; a null name sorts as "null".
            spaces.sort((s1, s2) -> String.valueOf(s1.getName()).compareToIgnoreCase(String.valueOf(s2.getName())));
        }
        return spaces;
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public SpaceManager getSpaceManager() {
        return spaceManager;
    }

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    public PermissionManager getPermissionManager() {
        return permissionManager;
    }

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    public UserAccessor getUserAccessor() {
        return userAccessor;
    }

    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public LabelManager getLabelManager() {
        return labelManager;
    }

    public void setLabelManager(LabelManager labelManager) {
        this.labelManager = labelManager;
    }

    public FormatSettingsManager getFormatSettingsManager() {
        return formatSettingsManager;
    }

    public void setFormatSettingsManager(FormatSettingsManager formatSettingsManager) {
        this.formatSettingsManager = formatSettingsManager;
    }

    public LocaleManager getLocaleManager() {
        return localeManager;
    }

    public void setLocaleManager(LocaleManager localeManager) {
        this.localeManager = localeManager;
    }

    public TransactionTemplate getTransactionTemplate() {
        return transactionTemplate;
    }

    public void setTransactionTemplate(TransactionTemplate transactionTemplate) {
        this.transactionTemplate = transactionTemplate;
    }

    public ConfiFormsSettingsManager getConfiFormsSettingsManager() {
        return confiFormsSettingsManager;
    }

    public void setConfiFormsSettingsManager(ConfiFormsSettingsManager confiFormsSettingsManager) {
        this.confiFormsSettingsManager = confiFormsSettingsManager;
    }

    public ConfiContentPropertyManager getConfiContentPropertyManager() {
        return confiContentPropertyManager;
    }

    public void setConfiContentPropertyManager(ConfiContentPropertyManager confiContentPropertyManager) {
        this.confiContentPropertyManager = confiContentPropertyManager;
    }

    public ConfiFormsRegEntriesCacheManager getConfiFormsRegEntriesCacheManager() {
        return confiFormsRegEntriesCacheManager;
    }

    public void setConfiFormsRegEntriesCacheManager(ConfiFormsRegEntriesCacheManager confiFormsRegEntriesCacheManager) {
        this.confiFormsRegEntriesCacheManager = confiFormsRegEntriesCacheManager;
    }

    public void setConfiFormsCacheManager(ConfiFormsCacheManager confiFormsCacheManager) {
        this.confiFormsCacheManager = confiFormsCacheManager;
    }

    public void setJiraConnectionManager(JiraConnectionManager jiraConnectionManager) {
        this.jiraConnectionManager = jiraConnectionManager;
    }

    public void setBandanaManager(BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }

    public UserManager getUserManager() {
        return userManager;
    }

    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    public WikiStyleRenderer getWikiStyleRenderer() {
        return wikiStyleRenderer;
    }

    public void setWikiStyleRenderer(WikiStyleRenderer wikiStyleRenderer) {
        this.wikiStyleRenderer = wikiStyleRenderer;
    }

    /**
     * With no content actions set, every rule goes to iftttActions.
     */
    public void setIFTTTContentActions(IFTTTContentActions contentActions) {
        this.contentActions = contentActions;
    }

    /**
     * Must be set for any rule that contentActions does not handle, since runRule calls it without
     * a null check.
     */
    public void setIFTTTActions(IFTTTActions iftttActions) {
        this.iftttActions = iftttActions;
    }

    public XhtmlContent getXhtmlUtils() {
        return xhtmlUtils;
    }

    public void setXhtmlUtils(XhtmlContent xhtmlUtils) {
        this.xhtmlUtils = xhtmlUtils;
    }

    public void setTimeZoneManager(TimeZoneManager timeZoneManager) {
        this.timeZoneManager = timeZoneManager;
    }

    public void setI18NBeanFactory(I18NBeanFactory i18NBeanFactory) {
        this.i18NBeanFactory = i18NBeanFactory;
    }

    public void setAttachmentManager(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }

    public void setUserMacroLibraryManager(UserMacroLibraryManager userMacroLibraryManager) {
        this.userMacroLibraryManager = userMacroLibraryManager;
    }

    public boolean isParallelLoadingState() {
        return parallelLoadingState;
    }

    public void setParallelLoadingState(boolean parallelLoadingState) {
        this.parallelLoadingState = parallelLoadingState;
    }

    public boolean isPhysicalDeletionsEnabled() {
        return physicalDeletionsEnabled;
    }

    public void setPhysicalDeletionsEnabled(boolean physicalDeletionsEnabled) {
        this.physicalDeletionsEnabled = physicalDeletionsEnabled;
    }

    /*--------------------------- export ---------------------------*/

    /** Which records to export: the one with an id, or those matching a filter. */
    public static class ConfiQuery {
        /**
         * Exactly one of the two is set by the factories; export checks id first.
         */
        private final String id;
        private final String query;

        private ConfiQuery(String id, String query) {
            this.id = id;
            this.query = query;
        }

        public static ConfiQuery createById(String id) {
            return new ConfiQuery(id, null);
        }

        public static ConfiQuery createByQuery(String query) {
            return new ConfiQuery(null, query);
        }
    }

    public byte[] export(List<Form2Export> forms, List<RegEntryDef> defs, String type, ConfiQuery query, String[] fields, boolean flatten,
                         UserServiceContext userServiceContext, boolean append, String[] columnHeaders) throws IOException {
        // Defaults: no sort, no limit, starting from the first record, ignoreCase true.
        return export(forms, defs, type, query, fields, flatten, userServiceContext, null, 0, 1, append, columnHeaders, true);
    }

    /**
     * The records of the first form (append: of all the forms, one after another) that the query
     * selects, flattened when asked, sorted, from the startAt-th (1-based) and at most limitBy of
     * them (0: all), as "json", "xls" or csv (any other type).
     */
    public byte[] export(List<Form2Export> forms, List<RegEntryDef> defs, String type, ConfiQuery query, String[] fields, boolean flatten,
                         UserServiceContext userServiceContext, String sort, int limitBy, int startAt, boolean append, String[] columnHeaders,
                         boolean ignoreCase) throws IOException {
        List<RegEntry> entries = new ArrayList<>();
        // Without append only the first form is read, and an empty form list gives no records.
        for (Form2Export form : append ? forms : forms.subList(0, Math.min(1, forms.size()))) {
            // An id picks that one record in each form read; a form without it adds nothing.
            if (query.id != null) {
                RegEntry entry = findById(form.getPage(), form.getFormName(), query.id);
                if (entry != null) {
                    entries.add(entry);
                }
            } else {
                entries.addAll(new FilterMatcher(defs, userServiceContext, ignoreCase).matches(findAll(form.getPage(), form.getFormName()).getEntries(), query.query));
            }
        }
        if (flatten) {
            // Flattening comes before sorting and paging, so startAt and limitBy count flattened
            // rows.
            entries = flattenEntries(entries, ConfiFormField.toFields(defs), defs, true);
        }
        sort(entries, sort, defs, userServiceContext);
        // startAt is 1-based: 3 on 10 entries keeps entries 3 to 10, 0 or less counts as 1, and 20
        // gives none.
        entries = new ArrayList<>(entries.subList(Math.min(Math.max(startAt, 1) - 1, entries.size()), entries.size()));
        // limitBy 5 keeps the first 5 of what remains; 0 or less keeps all.
        limit(entries, limitBy > 0 ? String.valueOf(limitBy) : "");
        return asType(entries, defs, type, fields, userServiceContext, columnHeaders);
    }

    /** The changes kept for the form (audit on) whose records match the filter, newest first: who, when, what and the record. */
    public byte[] exportChangeLog(String formName, ContentEntityObject page, List<RegEntryDef> defs, String type, String filter, String[] fields,
                                  UserServiceContext userServiceContext) throws IOException {
        FilterMatcher matcher = new FilterMatcher(defs, userServiceContext);
        List<RegEntry> entries = new ArrayList<>();
        List<ChangeSet> changeSets = loadChangeSets(page, formName);
        // Change sets are stored oldest first, so reversing gives newest first; logs inside a set
        // keep their order.
        Collections.reverse(changeSets);
        for (ChangeSet changeSet : changeSets) {
            for (ChangeLog log : changeSet.getLogs()) {
                // The filter is matched against the logged copy of the record as it stood after
                // that change.
                if (StringUtils.isBlank(filter) || matcher.matches(log.getRegEntry(), filter)) {
                    RegEntry entry = log.getRegEntry().createCopy();
                    entry.addFieldValue("_who", changeSet.getWho());
                    // _when is the change time in milliseconds, as text.
                    entry.addFieldValue("_when", String.valueOf(changeSet.getWhen()));
                    entry.addFieldValue("_change", log.getTypeAsLabel());
                    entries.add(entry);
                }
            }
        }
        return asType(entries, defs, type, fields, userServiceContext, null);
    }

    private byte[] asType(List<RegEntry> entries, List<RegEntryDef> defs, String type, String[] fields, UserServiceContext userServiceContext, String[] columnHeaders) throws IOException {
        if ("json".equals(type)) {
            // only the form's (unrestricted) fields, and of them the asked ones; the change log's "_" fields stay
            List<String> shown = RegEntryDef.asFieldNames(defs);
            // With no fields asked, every field of the form is kept.
            if (fields != null && fields.length > 0) {
                shown.retainAll(Arrays.asList(fields));
            }
            List<RegEntry> copies = new ArrayList<>();
            for (RegEntry entry : entries) {
                RegEntry copy = entry.createCopy();
                copy.getFields().keySet().removeIf(name -> !shown.contains(name) && !name.startsWith("_"));
                copies.add(copy);
            }
            return dumpToJSON(copies);
        }
        if ("xls".equals(type)) {
            return ExcelHelper.export(entries, defs, fields, userServiceContext, columnHeaders);
        }
        // CSV with no fields named uses the standard fields first, then the form's fields in
        // definition order.
        if (fields == null || fields.length == 0) {
            List<String> all = new ArrayList<>(Arrays.asList(RegEntry.getAllStandardFields()));
            all.addAll(RegEntryDef.asFieldNames(defs));
            fields = all.toArray(new String[0]);
        }
        // The header row comes from an empty entry and is joined without escaping.
        StringBuilder csv = new StringBuilder(StringUtils.join(new RegEntry().asCSVHeader(defs, fields, columnHeaders), ",")).append("\n");
        for (RegEntry entry : entries) {
            List<String> values = new ArrayList<>();
            // Each value is CSV-escaped: a,b is written as "a,b" in quotes, and quotes inside are
            // doubled.
            entry.toCSV(defs, fields, userServiceContext).forEach(value -> values.add(StringEscapeUtils.escapeCsv(value)));
            csv.append(StringUtils.join(values, ",")).append("\n");
        }
        return csv.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * One record per value of each multi-value field of the given fields (all combinations); with
     * limits (unless turned off in the settings) only forms of less than 5000 records are flattened,
     * and only on their first 3 multi-value fields.
     */
    public List<RegEntry> flattenEntries(List<RegEntry> entries, Collection<ConfiFormField> fields, List<RegEntryDef> defs, boolean withLimits) {
        boolean limited = withLimits && (confiFormsSettingsManager == null || !confiFormsSettingsManager.isTurnOffFlatteningLimits());
        // With limits, 5000 or more entries come back unflattened, while 4999 are flattened.
        if (limited && entries.size() >= 5000) {
            return entries;
        }
        List<RegEntryDef> multiValueDefs = new ArrayList<>();
        for (ConfiFormField field : fields) {
            RegEntryDef def = RegEntryDef.findDefinition(defs, field.getName());
            // Fields are taken in the given order; with limits only the first three multi-value
            // fields are flattened and the rest stay whole.
            if (def instanceof MultiValueSupportRegEntryDef && (!limited || multiValueDefs.size() < 3)) {
                multiValueDefs.add(def);
            }
        }
        List<RegEntry> flattened = new ArrayList<>(entries);
        for (RegEntryDef def : multiValueDefs) {
            List<RegEntry> next = new ArrayList<>();
            for (RegEntry entry : flattened) {
                String value = entry.getFieldValue(def.getName());
                // An empty value counts as no rows.
                MultiValueRow[] rows = StringUtils.isEmpty(value) ? new MultiValueRow[0] : MultiValueHolder.fromStorage(value, ((MultiValueSupportRegEntryDef) def).shouldExtractValues());
                // An entry with fewer than two rows in this field is kept as it is.
                if (rows.length < 2) {
                    next.add(entry);
                }
                // An entry whose field holds 3 rows becomes 3 entries with one row each; a second
                // field with 2 rows per entry then makes 6.
                for (int i = 0; rows.length > 1 && i < rows.length; i++) {
                    RegEntry copy = entry.createCopy();
                    copy.addFieldValue(def.getName(), MultiValueRow.asXML(Collections.singletonList(rows[i])));
                    next.add(copy);
                }
            }
            flattened = next;
        }
        return flattened;
    }

    /** The rows of the data source's SQL (sql: the text is SQL, else a query's id); failing quietly gives none. */
    public List<DBResultRow> queryForRows(String dbConfigId, String sqlOrQueryId, boolean sql, UserServiceContext userServiceContext, boolean failOnError) {
        List<DBResultRow> rows = new ArrayList<>();
        try {
            DBConfig config = loadDbConfig(dbConfigId, false);
            // When sql is false and the data source exists, the query id is looked up here.
            // runQuery again tells SQL from an id by whitespace, so looked-up SQL passes through
            // as SQL.
            for (Map<String, Object> row : runQuery(dbConfigId, sql || config == null ? sqlOrQueryId : config.lookupQuery(sqlOrQueryId))) {
                rows.add(new DBResultRow(row));
            }
        } catch (IllegalStateException e) {
            if (failOnError) {
                throw e;
            }
        }
        return rows;
    }

    /** The web service with that id (marked selected when asked; with the time it was last used when asked); null when unknown. */
    public WSConfig loadWsConfig(String id, boolean select, boolean withLastTimeUsed) {
        for (WSConfig config : loadWsConfigs(withLastTimeUsed)) {
            if (config.getId() != null && config.getId().equals(id)) {
                if (select) {
                    config.select(id);
                }
                return config;
            }
        }
        return null;
    }
}
