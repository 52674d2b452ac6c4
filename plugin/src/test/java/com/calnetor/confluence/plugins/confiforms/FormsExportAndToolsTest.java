/*
 * Checks, against a running host built by HostFixture, what the plugin's actions, export servlet,
 * migration page and exported storage component do with a form's entries. Most tests make a page
 * holding a two-field form (name, required, and city), add the entries Ann/Oslo and Bob/Rome
 * through the REST create endpoint as admin, and then call one action over HTTP, reading either
 * its answer or a later REST search. One host is started before all tests and closed after them,
 * so pages from earlier tests stay in it. The licence test carries the only @Order value and so
 * runs after every other test.
 */
package com.calnetor.confluence.plugins.confiforms;

import static host.HostFixture.macro;
import static host.HostFixture.param;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.plugins.osgi.javaconfig.ImportOptions;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.calnetor.confluence.plugins.confiforms.api.ConfiFormsStorageComponent;
import com.calnetor.confluence.plugins.confiforms.integrations.migration.ErrorAwareProgressMarker;
import com.calnetor.confluence.plugins.confiforms.integrations.migration.MigrationRoutineService;
import com.calnetor.confluence.plugins.confiforms.service.settings.ConfiFormsSettingsManager;
import com.sun.net.httpserver.HttpServer;

import host.HostFixture;

import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** A form's entries (made through the REST API) exported, fed, updated and listed through the running host's actions, servlet and exported component. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FormsExportAndToolsTest {
    /**
     * Path prefix of the plugin's actions; the export servlet and the admin migration page use
     * other paths.
     */
    static final String CF = "/plugins/confiforms/";
    /**
     * Shared by every test of the class, so each test creates its own page instead of relying on a
     * clean host.
     */
    static HostFixture fixture;

    @BeforeAll
    static void start() throws Exception {
        // One host for the whole class, started before the first test.
        fixture = new HostFixture();
    }

    @AfterAll
    static void stop() throws Exception {
        // Closes the shared host after the last test, the ordered licence test included.
        fixture.close();
    }

    /**
     * Builds the storage-format markup of a form with a required text field "name" and a text
     * field "city". The params are appended after formName, so "" adds nothing and
     * param("enableAudit", "true") switches on the change log.
     */
    static String form(String name, String params) {
        return macro("confiform", param("formName", name) + params,
                macro("confiform-field-definition", param("fieldName", "name") + param("fieldLabel", "Name") + param("type", "text") + param("required", "true"), null)
                        + macro("confiform-field-definition", param("fieldName", "city") + param("fieldLabel", "City") + param("type", "text"), null));
    }

    /** A page with the form and the entries Ann (Oslo) and Bob (Rome) made through the REST API by admin. */
    static long pageWithEntries(String title, String formName, String params) throws Exception {
        // Each call makes a new page in space FX, so the same form name can be reused across
        // tests.
        long page = fixture.createPage("FX", title, form(formName, params));
        // The tests below depend on these two entries, Ann/Oslo and Bob/Rome, to tell filtered
        // output apart.
        create(page, formName, "Ann", "Oslo", "admin");
        create(page, formName, "Bob", "Rome", "admin");
        return page;
    }

    static void create(long page, String formName, String name, String city, String user) throws Exception {
        // Posts {"fields":{"name":…,"city":…}}, the body the create endpoint reads; the user
        // argument chooses who creates the entry.
        HttpResponse<String> response = fixture.send("POST", "/rest/confiforms/1.0/create/" + page + "/" + formName, user,
                new JSONObject().put("fields", new JSONObject().put("name", name).put("city", city)).toString());
        // Fails the test right here, showing the response body, when the host refuses the entry.
        assertEquals(200, response.statusCode(), response.body());
    }

    static String search(long page, String formName) throws Exception {
        // Searches without a filter as admin, so the answer holds every entry of the form, and
        // tests then check for values by substring.
        return fixture.get("/rest/confiforms/1.0/search/" + page + "/" + formName, "admin");
    }

    @Test
    void exportActionWritesTheAskedFieldsAndRefusesAnAnonymousUser() throws Exception {
        long page = pageWithEntries("Export", "contacts", "");
        // fields=name limits the columns: both names appear and Oslo, a city value, must not.
        HttpResponse<String> csv = fixture.send("GET", CF + "export.action?pageId=" + page + "&f=contacts&fields=name", "user1", null);
        assertTrue(csv.headers().firstValue("Content-Type").orElse("").startsWith("text/csv"), csv.headers().toString());
        assertTrue(csv.body().contains("Ann") && csv.body().contains("Bob") && !csv.body().contains("Oslo"), csv.body());
        // filter=city:Rome keeps only Bob, and fields=name still drops the city, so "Rome" is
        // absent although it is the filter value.
        String json = fixture.get(CF + "export.action?pageId=" + page + "&f=contacts&t=json&filter=city:Rome&fields=name", "user1");
        assertTrue(json.contains("Bob") && !json.contains("Ann") && !json.contains("Rome"), json);
        HttpResponse<byte[]> xls = fixture.getBytes(CF + "export.action?pageId=" + page + "&f=contacts&t=xls", "user1");
        // Checks only the status, a minimum size of 512 bytes and the first byte of the binary
        // export.
        assertTrue(xls.statusCode() == 200 && xls.body().length > 512 && xls.body()[0] == (byte) 0xD0, xls.toString());
        // With no user the action answers the body "Permission denied" instead of data.
        assertEquals("Permission denied", fixture.get(CF + "export.action?pageId=" + page + "&f=contacts", null));
    }

    @Test
    void exportServletKeepsOnlyTheAskedFields() throws Exception {
        long page = pageWithEntries("Servlet", "contacts", "");
        // limitFields=city keeps only the city column, so Oslo and Rome appear and the name Ann
        // does not.
        String csv = fixture.get("/plugins/servlet/confiforms/export?pageId=" + page + "&f=contacts&limitFields=city", "user1");
        assertTrue(csv.contains("Oslo") && csv.contains("Rome") && !csv.contains("Ann"), csv);
        // A page id that no test creates gives 404 from the servlet.
        assertEquals(404, fixture.send("GET", "/plugins/servlet/confiforms/export?pageId=999999&f=contacts", "user1", null).statusCode());
    }

    @Test
    void changeLogListsTheAuditedChanges() throws Exception {
        long page = pageWithEntries("Audit", "audited", param("enableAudit", "true"));
        // Changes Ann's city to Bergen so that the change log holds an update in addition to the
        // two creations.
        fixture.send("PUT", "/rest/confiforms/1.0/updateFieldValue/" + page + "/audited/name:Ann?fv=city:Bergen", "admin", null);
        JSONArray log = new JSONArray(fixture.get(CF + "changelogexport.action?pageId=" + page + "&f=audited&t=json", "admin"));
        // Three records are expected: Ann's and Bob's creation plus the update to Bergen.
        assertEquals(3, log.length(), log.toString());
        assertTrue(log.toString().contains("Bergen") && log.toString().contains("Rome"), log.toString());
        long plain = pageWithEntries("NoAudit", "plain", "");
        // A form without enableAudit keeps no change log, so the JSON export is an empty array.
        assertEquals("[]", fixture.get(CF + "changelogexport.action?pageId=" + plain + "&f=plain&t=json", "admin"));
    }

    @Test
    void rssFeedHasAnItemPerEntryAndNamesAMissingParameter() throws Exception {
        long page = pageWithEntries("Feed", "contacts", "");
        // name supplies each item's title and city its description and link, so each entry shows
        // up as a <title> and Rome appears in Bob's item.
        String feed = fixture.get(CF + "export-to-rss.action?pageId=" + page + "&f=contacts&entryTitleField=name&entryDescriptionField=city&entryLinkField=city", "user1");
        assertTrue(feed.contains("<rss") && feed.contains("<title>Ann</title>") && feed.contains("<title>Bob</title>") && feed.contains("Rome"), feed);
        // Leaving out entryLinkField gives a plain message naming the missing parameter instead of
        // a feed.
        assertEquals("You are missing 'entryLinkField' parameter",
                fixture.get(CF + "export-to-rss.action?pageId=" + page + "&f=contacts&entryTitleField=name&entryDescriptionField=city", "user1"));
    }

    @Test
    void updateActionSetsAFieldOfTheMatchingEntriesAndRefusesAnUnknownField() throws Exception {
        long page = pageWithEntries("Update", "contacts", "");
        // q picks the entries to change (only Bob) and fv gives field:value to set.
        fixture.get(CF + "update.action?pageId=" + page + "&f=contacts&q=name:Bob&fv=city:Paris", "admin");
        String found = search(page, "contacts");
        // Paris replaces Rome in Bob's entry while Ann's Oslo stays, which shows that only the
        // matched entry changed.
        assertTrue(found.contains("Paris") && found.contains("Oslo") && !found.contains("Rome"), found);
        // A field that the form does not define is refused with a message naming it.
        assertTrue(fixture.get(CF + "update.action?pageId=" + page + "&f=contacts&q=name:Bob&fv=zip:1", "admin").contains("Field 'zip' is unknown or cannot be changed"));
    }

    @Test
    void definitionActionDescribesTheFieldsOfAKnownForm() throws Exception {
        // The form has no entries; the definition action reads only the field definitions on the
        // page.
        long page = fixture.createPage("FX", "Definition", form("people", ""));
        JSONObject definition = new JSONObject(fixture.get(CF + "definition.action?pageId=" + page + "&f=people", "user1"));
        // Fields keep the order of their definitions, so index 1 is city, the second one defined.
        assertEquals("city", definition.getJSONArray("fields").getJSONObject(1).getString("name"));
        // A page id that no test creates gives an answer containing "error" instead of a
        // definition.
        assertTrue(fixture.get(CF + "definition.action?pageId=999999&f=people", "user1").contains("error"));
    }

    @Test
    void saveOrUpdateCreatesThenUpdatesAnEntryAndRefusesAMissingRequiredField() throws Exception {
        long page = fixture.createPage("FX", "SaveOrUpdate", form("contacts", ""));
        // Without entryId the action creates an entry from the request parameters and answers JSON
        // holding the new id.
        String id = new JSONObject(fixture.get(CF + "saveorupdate.action?storagePageId=" + page + "&registrationFormName=contacts&name=Cid&city=Lyon", "user1")).getString("id");
        // With entryId the same action updates that entry, and only city is sent.
        fixture.get(CF + "saveorupdate.action?storagePageId=" + page + "&registrationFormName=contacts&entryId=" + id + "&city=Nice", "user1");
        String found = search(page, "contacts");
        // Cid must still be there, so the fields not sent keep their values, and Lyon is gone.
        assertTrue(found.contains("Cid") && found.contains("Nice") && !found.contains("Lyon"), found);
        String refused = fixture.get(CF + "saveorupdate.action?storagePageId=" + page + "&registrationFormName=contacts&city=Metz", "user1");
        // Without name the required check fails, and the message uses the field label "Name", not
        // the field name.
        assertTrue(refused.contains("Field 'Name' is required"), refused);
    }

    @Test
    void listsThePagesThatHoldForms() throws Exception {
        fixture.createPage("FX", "Form page one", form("one", ""));
        fixture.createPage("FY", "Form page two", form("two", ""));
        // The word "confiform" in plain text is not a form macro, so this page must not be listed.
        fixture.createPage("FX", "No form here", "<p>confiform</p>");
        String list = fixture.get(CF + "listpageswithconfiforms.action", "user1");
        // Pages from both spaces, FX and FY, are listed.
        assertTrue(list.contains("Form page one") && list.contains("Form page two") && !list.contains("No form here"), list);
    }

    @Test
    void toolsListTheFormsOfThePage() throws Exception {
        // Two form macros on one page, each one named separately.
        long page = fixture.createPage("FX", "Two forms", form("first", "") + form("second", ""));
        String names = fixture.get(CF + "commontoolsform.action?pageId=" + page, "user1");
        // The tools action lists each form name of the page as an HTML <li>.
        assertTrue(names.contains("<li>first</li>") && names.contains("<li>second</li>"), names);
        String importForm = fixture.get(CF + "importform.action?pageId=" + page + "&delimiter=;", "user1");
        // The import form lists the forms as well and shows the delimiter it was given inside a
        // <dd>.
        assertTrue(importForm.contains("<li>second</li>") && importForm.contains("<dd>;</dd>"), importForm);
    }

    @Test
    void migratePageUploadsTheFormsEntriesOfThePageForAdministratorsOnly() throws Exception {
        long page = pageWithEntries("Migrate", "contacts", "");
        // Collects each request's URI followed by its body, so the assertions can find both the
        // target path and the entry data.
        StringBuilder received = new StringBuilder();
        // Port 0 lets the system pick a free port, which is then read back for the settings.
        HttpServer cloud = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        cloud.createContext("/", exchange -> {
            received.append(exchange.getRequestURI()).append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Declares a length of 2, the byte count of the "{}" written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        cloud.start();
        try {
            ConfiFormsSettingsManager settings = fixture.host.get(ConfiFormsSettingsManager.class);
            // Stores an API token and points confiFormsServer at the local server, so the
            // migration's uploads reach it.
            settings.saveSettings("apiToken", "token");
            settings.saveSettings("confiFormsServer", "http://localhost:" + cloud.getAddress().getPort());
            AppCloudMigrationGateway gateway = fixture.host.get(AppCloudMigrationGateway.class);
            // Maps this page's id to 777 for transfer t1; the success message and the upload path
            // both use 777.
            gateway.addMapping("t1", "confluence:page", String.valueOf(page), "777");
            // the migration of the space runs first (the host's listener starts it) and makes the gateway the active one
            fixture.host.get(MigrationRoutineService.class).startMigration("t1", gateway, new ObjectMapper(), false, false, Collections.emptyList(), new ErrorAwareProgressMarker() {
                public void onProgress(int current, int total) {
                }

                public void onFatalError(String errorMessage) {
                }

                public int getTotal() {
                    return 0;
                }
            }, Collections.emptySet());
            // A non-administrator gets 403 from the admin page.
            assertEquals(403, fixture.send("GET", "/admin/plugins/confiforms/migratepage.action?pageId=" + page + "&transferId=t1", "user1", null).statusCode());
            String message = fixture.get("/admin/plugins/confiforms/migratepage.action?pageId=" + page + "&transferId=t1", "admin");
            assertTrue(message.contains("has been migrated to page with id = 777"), message);
            // The upload goes to /rest/api/v1/raw/777/contacts (target page id, then form name)
            // and carries the entry data, Rome among it.
            assertTrue(received.toString().contains("/rest/api/v1/raw/777/contacts") && received.toString().contains("Rome"), received.toString());
        } finally {
            // Stops the server in finally, so a failed assertion does not leave it running.
            cloud.stop(0);
        }
    }

    @Test
    void theExportedStorageComponentAnswersACallingPluginFromStoredEntries() throws Exception {
        long pageId = pageWithEntries("Component", "contacts", "");
        // A third entry, made by user1, so that user-based lookups give a different count from the
        // total.
        create(pageId, "contacts", "Cid", "Lyon", "user1");
        // the calling plugin's part: it asks the host for the interface and calls it on its request thread
        ConfiFormsStorageComponent storage = (ConfiFormsStorageComponent) OsgiServices.importOsgiService(ConfiFormsStorageComponent.class, ImportOptions.defaultOptions());
        AbstractPage page = fixture.host.get(PageManager.class).getAbstractPage(pageId);
        // findRecordsByCurrentUser works from the user set on this thread, so admin is set before
        // calling the component.
        AuthenticatedUserThreadLocal.set(fixture.host.get(UserAccessor.class).getUserByName("admin"));
        try {
            // All three entries: Ann, Bob and Cid.
            assertEquals(3, storage.findByAll(page, "contacts").size());
            // Only the two that admin created, Ann and Bob.
            assertEquals(2, storage.findRecordsByCurrentUser(page, "contacts").size());
            List<com.calnetor.confluence.plugins.confiforms.model.RegEntry> byUser1 = storage.findRecordsByUser(page, "contacts", "user1");
            // user1 made only Cid, so index 0 is Cid's entry, and looking up its id returns the
            // name Cid.
            assertEquals("Cid", storage.findById(page, "contacts", byUser1.get(0).getId()).getFieldValue("name"));
            assertEquals("Lyon", storage.findFieldValueById(page, "contacts", byUser1.get(0).getId(), "city"));
            // The filter name:Ann picks Ann's entry and sets its city to Paris.
            storage.updateField(page, "contacts", "name:Ann", "city", "Paris");
            String found = search(pageId, "contacts");
            // Oslo gone and Lyon kept shows that only Ann's entry changed.
            assertTrue(found.contains("Paris") && !found.contains("Oslo") && found.contains("Lyon"), found);
        } finally {
            // Clears the user in finally, so nothing run later on this thread acts as admin.
            AuthenticatedUserThreadLocal.set(null);
        }
    }

    @Test
    @Order(Integer.MAX_VALUE) // last: its second host offers its own storage component in the host's service registry
    void infoNamesTheHostLicenceWhileTheAppLicenceStillRefuses() throws Exception {
        // A second host built with false, closed by try-with-resources; its answers below show
        // that the app has no licence there.
        try (HostFixture unlicensed = new HostFixture(false)) {
            JSONObject info = new JSONObject(unlicensed.get("/rest/confiforms/1.0/info", "admin"));
            assertEquals("NONE", info.getString("licenseType"));
            // The host licence type is still reported while the app licence is NONE.
            assertTrue(info.getString("confluenceLicenseType").endsWith("COMMERCIAL"), info.toString());
            long page = unlicensed.createPage("FX", "Unlicensed", form("contacts", ""));
            // An update on the second host is refused with a message containing "not licensed".
            assertTrue(unlicensed.get(CF + "update.action?pageId=" + page + "&f=contacts&fv=city:Oslo", "admin").contains("not licensed"));
        }
        // The shared host still reports a COMMERCIAL app licence after the second host has closed.
        assertEquals("COMMERCIAL", new JSONObject(fixture.get("/rest/confiforms/1.0/info", "admin")).getString("licenseType"));
    }
}
