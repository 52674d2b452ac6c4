/*
 * Carries out the action of one rule fired for a form entry. run fills the rule's who, extras and
 * additionalExtras from the entry, then dispatches on the action code to a mail, notification,
 * task, Jira, HTTP, web service, database, entry or audit step, and returns that step's result.
 * Steps that change entries build a UserServiceContext for the target page and read that form's
 * rules and field definitions from the page body. They then save or remove entries through
 * StorageManager. Collaborators come from setters and must be set before run uses them.
 */
package com.calnetor.confluence.plugins.confiforms.service;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.mail.Email;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.mywork.model.NotificationBuilder;
import com.atlassian.mywork.model.TaskBuilder;
import com.atlassian.mywork.service.NotificationService;
import com.atlassian.mywork.service.TaskService;
import com.calnetor.confluence.plugins.confiforms.action.config.DBConfig;
import com.calnetor.confluence.plugins.confiforms.action.config.WSConfig;
import com.calnetor.confluence.plugins.confiforms.model.ChangeLog;
import com.calnetor.confluence.plugins.confiforms.model.ChangeSet;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTEvent;
import com.calnetor.confluence.plugins.confiforms.model.IFTTTRule;
import com.calnetor.confluence.plugins.confiforms.model.JavaScriptSnippet;
import com.calnetor.confluence.plugins.confiforms.model.RedirectInstruction;
import com.calnetor.confluence.plugins.confiforms.model.RegEntry;
import com.calnetor.confluence.plugins.confiforms.model.types.RegEntryDef;
import com.calnetor.confluence.plugins.confiforms.service.db.WSConnector;
import com.calnetor.confluence.plugins.confiforms.service.emails.MailService;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.calnetor.confluence.plugins.confiforms.util.ConfiFormsHttpClient;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.calnetor.confluence.plugins.confiforms.util.UserServiceContext;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONObject;

/**
 * Runs the IFTTT rule actions that send (mail, notifications, tasks, Jira, HTTP) or keep form data.
 * The rule's parameters: who the recipients, users, application link or data source; title the
 * subject, URL, issue key, form name, table or field; body the message, JSON or field values
 * ({"field":"value"}); extras a page id or an HTTP method; additionalExtras a filter or headers.
 * Title, body, who, extras and additionalExtras are filled from the entry ([entry.field]).
 */
public class IFTTTActions {
    /**
     * Loads web service and data source configurations, saves, filters and removes entries, and
     * supplies the helpers used to build page contexts.
     */
    private StorageManager storageManager;
    private MailService mailService;
    private JiraConnectionManager jiraConnectionManager;
    private UserAccessor userAccessor;
    private PageManager pageManager;
    /**
     * May stay null; timeout() then gives 0.
     */
    private ConfiFormsSettingsManager confiFormsSettingsManager;

    /** Runs the action for the rule and returns its result; throws when the action fails or is not known. */
    public Object run(IFTTTRule rule, String title, String body, IFTTTEvent event, RegEntry entry, List<RegEntryDef> defs, ContentEntityObject page,
                      ContentEntityObject storagePage, String formName, String username, UserServiceContext userServiceContext) throws Exception {
        // Only who, extras and additionalExtras are filled here; title and body are used exactly
        // as passed in.
        String who = fill(rule.getWho(), entry, defs, userServiceContext);
        String extras = fill(rule.getExtras(), entry, defs, userServiceContext);
        String additionalExtras = fill(rule.getAdditionalExtras(), entry, defs, userServiceContext);
        switch (rule.getAction()) {
            case IFTTTRule.ACTION_SEND_EMAIL:
                return sendEmail(who, title, body);
            case IFTTTRule.ACTION_SEND_NOTIFICATION:
                // Each comma-separated user gets the same notification, built from title and body;
                // the step returns the filled who string, not a list of users reached.
                NotificationService notifications = new OptionalNotificationService(NotificationService.class).getService();
                for (String user : split(who)) {
                    notifications.createOrUpdate(user, new NotificationBuilder().title(title).description(body).createNotification());
                }
                return who;
            case IFTTTRule.ACTION_CREATE_TASK:
                // Tasks follow the same pattern as notifications: one per listed user, with body
                // as the notes.
                TaskService tasks = new OptionalTaskService(TaskService.class).getService();
                for (String user : split(who)) {
                    tasks.createOrUpdate(user, new TaskBuilder().title(title).notes(body).createTask());
                }
                return who;
            case IFTTTRule.ACTION_CREATE_JIRA:
                return jiraConnectionManager.createIssue(who, body, null);
            case IFTTTRule.ACTION_UPDATE_JIRA:
                return jiraConnectionManager.updateIssue(who, body, title, null);
            case IFTTTRule.ACTION_CREATE_INSIGHT:
                return jiraConnectionManager.createInsightObject(who, body);
            case IFTTTRule.ACTION_EXECUTE_APPLINK:
                return jiraConnectionManager.sendRequestToAppLinkService(who, title, extras, body);
            case IFTTTRule.ACTION_MAKE_REQUEST:
                // The HTTP method falls back to POST when extras is empty, additionalExtras is
                // passed on as the headers, and the timeout comes from the settings.
                return ConfiFormsHttpClient.makeRequest(title, body, StringUtils.defaultIfEmpty(extras, ConfiFormsHttpClient.POST), additionalExtras, timeout());
            case IFTTTRule.ACTION_WS_REQUEST:
                // Here who holds the web service configuration id and title is passed as the
                // query; an unknown id throws instead of calling.
                WSConfig wsConfig = storageManager.loadWsConfig(who);
                if (wsConfig == null) {
                    throw new IllegalArgumentException("No web service configuration with id " + who);
                }
                return WSConnector.query(wsConfig, title, jiraConnectionManager, null, timeout()).getRAWResponse();
            case IFTTTRule.ACTION_CREATE_ENTRY:
                // A blank title targets the form that fired the rule, and blank extras target the
                // storage page. body must be a JSON object of field values.
                return saveEntry(new RegEntry(), body, targetPage(extras, storagePage), StringUtils.defaultIfBlank(title, formName), username);
            case IFTTTRule.ACTION_COPY_DATA:
                // The copy is a new RegEntry holding the event entry's fields, or the old entry's
                // fields when there is no current one; body is not applied here.
                return saveEntry(copyOf(event), null, targetPage(extras, storagePage), StringUtils.defaultIfBlank(title, formName), username);
            case IFTTTRule.ACTION_DELETE_ENTRY:
                return deleteEntries(targetPage(extras, storagePage), StringUtils.defaultIfBlank(title, formName), additionalExtras, username);
            case IFTTTRule.ACTION_UPDATE_ENTRIES_BY_FILTER:
                return updateEntries(targetPage(extras, storagePage), StringUtils.defaultIfBlank(title, formName), additionalExtras, body, username);
            case IFTTTRule.ACTION_COPY_DATA_2_DB:
                // Uses the current entry when present and the old one otherwise, so a change
                // without a current entry still copies the last known values.
                return copyToDb(who, title, event.getEntry() != null ? event.getEntry() : event.getOldEntry());
            case IFTTTRule.ACTION_GENERATE_NEXT_SEQ:
                // title names the field that receives the next number.
                return nextNumber(storagePage, page, formName, title, event);
            case IFTTTRule.ACTION_SYNC_SMART_FIELDS:
                // who names the field in the target form that refers to the changed entry, and
                // additionalExtras names the field whose value is matched; blank means the entry
                // id.
                return syncReferences(event, targetPage(extras, storagePage), StringUtils.defaultIfBlank(title, formName), who, additionalExtras);
            case IFTTTRule.ACTION_AUDIT:
                return audit(storagePage, formName, event, username);
            case IFTTTRule.ACTION_RUN_JAVASCRIPT:
                // Both actions only return an instruction object for the caller to act on; nothing
                // is run or redirected here.
                return new JavaScriptSnippet(body);
            case IFTTTRule.ACTION_REDIRECT_TO_URL:
                return new RedirectInstruction(title);
            default:
                // Unknown action codes throw, so the caller sees them as a failed rule rather than
                // a silent no-op.
                throw new UnsupportedOperationException("Unknown action: " + rule.getAction());
        }
    }

    private String fill(String value, RegEntry entry, List<RegEntryDef> defs, UserServiceContext userServiceContext) {
        // Placeholders such as [entry.field] are resolved against the entry, with the currently
        // signed-in user as the acting user.
        return ValueFinder.applyContextDataVars(value, entry, AuthenticatedUserThreadLocal.get(), defs, false, false, userServiceContext);
    }

    /**
     * Splits on commas, trims each part and drops blank parts; for example "a, ,b" gives [a, b],
     * and null gives an empty list.
     */
    private static List<String> split(String values) {
        List<String> list = new ArrayList<>();
        for (String value : StringUtils.split(StringUtils.defaultString(values), ",")) {
            if (StringUtils.isNotBlank(value)) {
                list.add(value.trim());
            }
        }
        return list;
    }

    private int timeout() {
        // Converts the configured seconds to milliseconds; for example 30 becomes 30000. With no
        // settings manager the result is 0.
        return confiFormsSettingsManager == null ? 0 : confiFormsSettingsManager.getConnectionTimeout() * 1000;
    }

    /** One mail per recipient (an address, or a user name whose address is looked up) on the host's mail queue; gives the addresses. */
    private String sendEmail(String who, String subject, String body) {
        List<String> addresses = new ArrayList<>();
        for (String recipient : split(who)) {
            // Text containing @ is taken as an address. Anything else is looked up as a user name,
            // and a name that matches no user is itself used as the address.
            ConfluenceUser user = recipient.contains("@") ? null : userAccessor.getUserByName(recipient);
            String address = user == null ? recipient : user.getEmail();
            // Recipients whose address is blank are skipped, so the returned list holds only
            // addresses that were queued.
            if (StringUtils.isNotBlank(address)) {
                Email email = new Email(address);
                email.setSubject(subject);
                email.setBody(body);
                email.setMimeType("text/html");
                mailService.sendEmail(new SingleMailQueueItem(email));
                addresses.add(address);
            }
        }
        return StringUtils.join(addresses, ",");
    }

    /** The page with the id, or the storage page when none is given. */
    private ContentEntityObject targetPage(String pageId, ContentEntityObject storagePage) {
        if (StringUtils.isBlank(pageId)) {
            return storagePage;
        }
        // A non-numeric page id is read as 0; a lookup that finds no page throws rather than
        // writing to the storage page.
        AbstractPage target = pageManager.getAbstractPage(NumberUtils.toLong(pageId.trim()));
        if (target == null) {
            throw new IllegalArgumentException("Page " + pageId + " was not found");
        }
        return target;
    }

    /** A new entry with the fields of the event's entry. */
    private static RegEntry copyOf(IFTTTEvent event) {
        RegEntry source = event.getEntry() != null ? event.getEntry() : event.getOldEntry();
        RegEntry copy = new RegEntry();
        // Only field values are copied; the source is the current entry, or the old entry when
        // there is none.
        for (Map.Entry<String, String> field : source.getFields().entrySet()) {
            copy.addFieldValue(field.getKey(), field.getValue());
        }
        return copy;
    }

    /** The rules and field definitions of the form on the page. */
    private List<IFTTTRule> rulesOf(ContentEntityObject page, String formName, UserServiceContext userServiceContext) {
        // Returns the rules only, read from the page's stored body on each call; no copy is kept
        // here.
        return MacroUtils.findIFTTTs(new DefaultConversionContext(page.toPageContext()), formName, page.getBodyAsString(), userServiceContext.getXhtmlUtils(),
                userServiceContext.getUserMacroLibraryMacros(), userServiceContext);
    }

    private UserServiceContext contextOf(ContentEntityObject page, String formName) {
        // Builds a context for the target page, creating its ConfiFormsPage from the AbstractPage
        // when the content is one and from the page context otherwise; the trailing nulls leave
        // the remaining context parts unset.
        return new UserServiceContext(page instanceof AbstractPage ? com.calnetor.confluence.plugins.confiforms.ConfiFormsPage.create((AbstractPage) page, formName)
                : com.calnetor.confluence.plugins.confiforms.ConfiFormsPage.create(page.toPageContext(), formName), pageManager, storageManager,
                storageManager.getXhtmlUtils(), storageManager.getFormatSettingsManager(), jiraConnectionManager, storageManager.getLocaleManager(), null, null, null, null);
    }

    private List<RegEntryDef> defsOf(ContentEntityObject page, String formName, UserServiceContext userServiceContext) {
        // Field definitions are also parsed from the page body on each call, without the final
        // option the parser allows.
        return MacroUtils.findFieldDefs(new DefaultConversionContext(page.toPageContext()), formName, page.getBodyAsString(), userServiceContext, false);
    }

    /** Sets the fields of the JSON object on the entry and saves it in the form on the page, running that form's rules; gives its id. */
    private String saveEntry(RegEntry entry, String values, ContentEntityObject page, String formName, String username) {
        if (StringUtils.isNotBlank(values)) {
            // values must be a JSON object whose keys are field names. Each value is stored as its
            // toString, so numbers and nested objects become text, and malformed JSON throws
            // before anything is saved.
            JSONObject fields = new JSONObject(values.trim());
            for (String field : fields.keySet()) {
                entry.addFieldValue(field, fields.get(field).toString());
            }
        }
        // The context, rules and definitions are rebuilt for every save, so updating N entries
        // parses the page N times.
        UserServiceContext userServiceContext = contextOf(page, formName);
        // Saves with the target form's own rules and definitions, and returns the id of the entry
        // taken from the save result.
        return storageManager.save(page, page, formName, entry, username, rulesOf(page, formName, userServiceContext), null, null,
                defsOf(page, formName, userServiceContext)).getEntry().getId();
    }

    private List<RegEntry> findEntries(ContentEntityObject page, String formName, String filter, UserServiceContext userServiceContext) {
        return storageManager.filter(page, formName, defsOf(page, formName, userServiceContext), filter, userServiceContext);
    }

    /** Removes the entries of the form matching the filter, running that form's rules; gives how many. */
    private int deleteEntries(ContentEntityObject page, String formName, String filter, String username) {
        UserServiceContext userServiceContext = contextOf(page, formName);
        int count = 0;
        // Each found entry is removed separately and the sizes of the returned collections are
        // summed; the definitions and rules are read again for every entry.
        for (RegEntry found : findEntries(page, formName, filter, userServiceContext)) {
            count += storageManager.remove(page, page, formName, found.getId(), defsOf(page, formName, userServiceContext), username,
                    rulesOf(page, formName, userServiceContext), null).size();
        }
        return count;
    }

    /** Sets the fields of the JSON object on the entries of the form matching the filter; gives how many. */
    private int updateEntries(ContentEntityObject page, String formName, String filter, String values, String username) {
        UserServiceContext userServiceContext = contextOf(page, formName);
        List<RegEntry> found = findEntries(page, formName, filter, userServiceContext);
        for (RegEntry regEntry : found) {
            // Each match gets the same JSON values; a failing save throws and stops the loop, so
            // the returned count covers matches, not completed saves.
            saveEntry(regEntry, values, page, formName, username);
        }
        return found.size();
    }

    /** Inserts the entry's fields into the table (columns named as the fields) of the data source; gives the rows inserted. */
    private int copyToDb(String dbConfigId, String table, RegEntry entry) throws Exception {
        DBConfig config = storageManager.loadDbConfig(dbConfigId, false);
        if (config == null) {
            throw new IllegalArgumentException("No data source with id " + dbConfigId);
        }
        List<String> columns = new ArrayList<>(entry.getFields().keySet());
        // Loading the named driver class registers it before the connection is opened; a blank
        // driver relies on drivers already known to DriverManager.
        if (StringUtils.isNotBlank(config.getDriver())) {
            Class.forName(config.getDriver());
        }
        // Every field name must pass identifier before any SQL is built; one invalid name throws
        // and nothing is inserted.
        for (String column : columns) {
            identifier(column);
        }
        // Names go into the SQL text after the check, and values are bound as parameters; for
        // example fields a and b into table t give INSERT INTO t (a, b) VALUES (?, ?).
        String sql = "INSERT INTO " + identifier(table) + " (" + StringUtils.join(columns, ", ") + ") VALUES (" + StringUtils.repeat("?", ", ", columns.size()) + ")";
        // try-with-resources closes the statement and then the connection, even when the insert
        // throws.
        try (Connection connection = DriverManager.getConnection(config.getConnectionUrl(), config.getUsername(), config.getPassword());
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < columns.size(); i++) {
                // Values are bound as strings, in the same order as the column list.
                statement.setString(i + 1, entry.getFieldValue(columns.get(i)));
            }
            return statement.executeUpdate();
        }
    }

    /** A plain name part, or one quoted in double quotes, back quotes or brackets. */
    private static final String NAME_PART = "(?:[\\p{L}\\p{N}_$]+|\"[^\"\\\\]+\"|`[^`\\\\]+`|\\[[^\\]\\\\]+\\])";

    /** The name, trimmed, when it is a plain or quoted table or column name (optionally qualified with dots). */
    private static String identifier(String name) {
        // Accepts forms such as a.b or "x y".[z]. It rejects null and blank names, spaces in
        // unquoted parts, and quoted parts that contain a backslash or their own closing quote.
        if (name == null || !name.trim().matches(NAME_PART + "(?:\\." + NAME_PART + ")*")) {
            throw new IllegalArgumentException("Not a valid table or column name: " + name);
        }
        return name.trim();
    }

    /** Gives the field the next number of the form (the largest number in it plus one) and stores the entry without running rules. */
    private int nextNumber(ContentEntityObject storagePage, ContentEntityObject page, String formName, String field, IFTTTEvent event) {
        // Starting from 0 means an empty form, or one whose values are missing or non-numeric,
        // hands out 1 first.
        int max = 0;
        for (RegEntry stored : storageManager.findAll(storagePage, formName).getEntries()) {
            max = Math.max(max, NumberUtils.toInt(stored.getFieldValue(field), 0));
        }
        // The number goes on the event's current entry, which is then saved with no rules and no
        // username, so this save does not fire rules again.
        RegEntry entry = event.getEntry();
        entry.addFieldValue(field, String.valueOf(max + 1));
        storageManager.save(storagePage, page, formName, entry, null, Collections.<IFTTTRule>emptyList(), null, null, null);
        return max + 1;
    }

    /**
     * In the entries of the form whose field refers to the changed entry's old value (of its
     * field valueField, or its id), puts the new value; gives how many entries changed.
     */
    private int syncReferences(IFTTTEvent event, ContentEntityObject page, String formName, String field, String valueField) {
        // An event missing either the old or the new entry gives 0 and changes nothing.
        if (event.getEntry() == null || event.getOldEntry() == null) {
            return 0;
        }
        // With a blank valueField the entry ids are compared; otherwise the values of that field
        // in the old and new entry are compared.
        String oldValue = StringUtils.isBlank(valueField) ? event.getOldEntry().getId() : event.getOldEntry().getFieldValue(valueField);
        String newValue = StringUtils.isBlank(valueField) ? event.getEntry().getId() : event.getEntry().getFieldValue(valueField);
        UserServiceContext userServiceContext = contextOf(page, formName);
        RegEntryDef def = RegEntryDef.findDefinition(defsOf(page, formName, userServiceContext), field);
        int count = 0;
        for (RegEntry referring : storageManager.findAll(page, formName).getEntries()) {
            String value = referring.getFieldValue(field);
            // A referring value may be a comma-separated list; it counts when any trimmed part
            // equals the old value, so "3,7" matches old id 7. Nothing changes when the value is
            // unchanged or the field has no definition.
            if (def != null && oldValue != null && !oldValue.equals(newValue) && value != null && split(value).contains(oldValue)) {
                storageManager.fixValueRef(page, formName, referring, def, oldValue, newValue);
                count++;
            }
        }
        return count;
    }

    /** Keeps the event's entry as a change set of the form (as saving with audit on does); gives its id. */
    private String audit(ContentEntityObject storagePage, String formName, IFTTTEvent event, String username) {
        // Deletion is checked before creation, and anything else is recorded as an update.
        String type = event.isDeletion() ? ChangeLog.DELETE : event.isCreation() ? ChangeLog.CREATE : ChangeLog.UPDATE;
        RegEntry entry = event.getEntry() != null ? event.getEntry() : event.getOldEntry();
        // The change set gets a random UUID, the acting username, the current time and a single
        // change log holding a copy of the entry.
        ChangeSet changeSet = new ChangeSet(UUID.randomUUID().toString(), username, System.currentTimeMillis(),
                new ArrayList<>(Collections.singletonList(new ChangeLog(entry.createCopy(), type))));
        storageManager.addChangeSet(storagePage, formName, changeSet);
        return changeSet.getId();
    }

    public void setStorageManager(StorageManager storageManager) {
        this.storageManager = storageManager;
    }

    public void setMailService(MailService mailService) {
        this.mailService = mailService;
    }

    public void setJiraConnectionManager(JiraConnectionManager jiraConnectionManager) {
        this.jiraConnectionManager = jiraConnectionManager;
    }

    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setConfiFormsSettingsManager(ConfiFormsSettingsManager confiFormsSettingsManager) {
        this.confiFormsSettingsManager = confiFormsSettingsManager;
    }
}
