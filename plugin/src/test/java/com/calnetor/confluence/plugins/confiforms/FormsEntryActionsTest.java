package com.calnetor.confluence.plugins.confiforms;

import static host.HostFixture.macro;
import static host.HostFixture.param;
import static host.HostFixture.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.PageManager;
import com.calnetor.confluence.plugins.confiforms.action.config.WSConfig;
import com.calnetor.confluence.plugins.confiforms.service.ConfiContentPropertyManager;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;

import host.HostFixture;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Entries entered on a form page and changed through 002's entry actions, as a user's browser posts them to the host. */
class FormsEntryActionsTest {
    /**
     * Shared host for all tests, created in start and closed in stop.
     */
    static HostFixture fixture;

    @BeforeAll
    static void start() throws Exception {
        fixture = new HostFixture();
    }

    @AfterAll
    static void stop() throws Exception {
        fixture.close();
    }

    static String field(String name, String type, String more) {
        // The label is the field name with its first letter in upper case, so name gives Name,
        // which is the text the required-field error quotes. An empty name would throw at
        // charAt(0).
        return macro("confiform-field-definition", param("fieldName", name) + param("fieldLabel", Character.toUpperCase(name.charAt(0)) + name.substring(1))
                + param("type", type) + more, null);
    }

    /** A form "people": name (required), doc (file), notes (comment), link (page), status, and a "done" button setting status=done. */
    static String form(String formParams, String more) {
        // formParams go into the confiform macro's own parameters, such as enableAudit. more is
        // appended after the six field definitions inside its body, for extra fields, rules or
        // definition rules.
        return macro("confiform", param("formName", "people") + formParams, field("name", "text", param("required", "true")) + field("doc", "file", "")
                + field("notes", "comment", "") + field("link", "page", "") + field("status", "text", "")
                + field("done", "action_button", param("values", "Mark done") + param("separator", "Marked") + param("extras", "status=done")) + more);
    }

    static String post(String action, String user, long page, String... pairs) throws Exception {
        // Everything travels in the query string and there is no body. pairs alternate name and
        // value, and they are appended only when present, so an empty list adds no stray &.
        HttpResponse<String> response = fixture.send("POST", "/plugins/confiforms/" + action + ".action?" + query("pageId", String.valueOf(page),
                "storagePageId", String.valueOf(page), "registrationFormName", "people") + (pairs.length == 0 ? "" : "&" + query(pairs)), user, null);
        // Every action called this way must answer 200, including those that report validation
        // errors, refusals or NOT FOUND in the body.
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    static String save(long page, String... pairs) throws Exception {
        // Always saved as user1. The id from the JSON answer is what entry() and the entry actions
        // need afterwards.
        return new JSONObject(post("trysave", "user1", page, pairs)).getString("id");
    }

    static JSONObject entry(long page, String id) throws Exception {
        // Reads as admin and takes the fields object of the first element in the returned array.
        return new JSONArray(fixture.get("/rest/confiforms/1.0/get/" + page + "/people/" + id, "admin")).getJSONObject(0).getJSONObject("fields");
    }

    /** A browser's multipart post of the form (text fields and the files, names separated by commas) to the save action. */
    static String postMultipart(long page, String fileField, String fileNames, String... pairs) throws Exception {
        // A new boundary per call from the nanosecond clock. It must not appear in any part, and
        // the parts here are short form values and the fixed content hello.
        String boundary = "b" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String[] all = {"pageId", String.valueOf(page), "storagePageId", String.valueOf(page), "registrationFormName", "people"};
        // The fixed context fields go first and the caller's pairs follow, both as name/value
        // arrays. An odd-length pairs array would fail at fields[i + 1].
        for (String[] fields : new String[][]{all, pairs}) {
            for (int i = 0; i < fields.length; i += 2) {
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        // Each comma-separated name becomes its own part under the same field name, all with the
        // content hello. For example, "a.txt,b.txt" sends two parts for doc.
        for (String fileName : fileNames.split(",")) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName
                    + "\"\r\nContent-Type: text/plain\r\n\r\nhello\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // The closing boundary ends with -- and marks the end of the multipart body.
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // Sent with a separate HttpClient and basic auth as user1, because the body is raw bytes
        // with its own content type. Unlike post(), the status code is not checked; only the body
        // is returned.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(fixture.baseUrl + "/plugins/confiforms/trysave.action"))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("user1:pw".getBytes(StandardCharsets.UTF_8)))
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void theAutoFieldsStoreWhatTheServerFindsAndNotWhatTheClientSends() throws Exception {
        // ip, autopage and autolink get their values from the server. The test sends other values
        // for all three, and expects the request's loopback address, the form page id, and the
        // link template with [entry.name] filled in.
        long page = fixture.createPage("FE", "Tracked", form("", field("ip", "ip", param("extras", "true"))
                + field("from", "autopage", param("extras", "true")) + field("link", "autolink", param("values", "https://t/[entry.name]"))));
        JSONObject fields = entry(page, save(page, "name", "Ann", "ip", "somewhere", "from", "1", "link", "https://elsewhere/"));
        // The address is compared as an InetAddress, so either an IPv4 or an IPv6 loopback passes.
        assertTrue(InetAddress.getByName(fields.getString("ip")).isLoopbackAddress(), fields.toString());
        assertEquals(List.of(String.valueOf(page), "https://t/Ann"), List.of(fields.getString("from"), fields.getString("link")));
    }

    @Test
    void theFormPagePostsItsFieldsToTheSaveActionAndTwoEntriesAreStored() throws Exception {
        long page = fixture.createPage("FE", "Enter", form("", ""));
        String html = fixture.get("/pages/viewpage.action?pageId=" + page, "user1");
        // The rendered page must post to trysave with the form name and storage page as hidden
        // inputs, and it must carry a submit button and the name input.
        assertTrue(html.contains("/plugins/confiforms/trysave.action\"") && html.contains("name=\"registrationFormName\" value=\"people\"")
                && html.contains("name=\"storagePageId\" value=\"" + page + "\"") && html.contains("type=\"submit\"") && html.contains("name=\"name\""), html);
        // Splitting on <form gives one more piece than there are forms, so this asserts exactly
        // one form element on the page.
        assertEquals(1, html.split("<form").length - 1, html);
        save(page, "name", "Ann", "status", "new");
        save(page, "name", "Bob");
        String found = fixture.get("/rest/confiforms/1.0/search/" + page + "/people", "admin");
        // The search result records user1, the user who saved, as the owner of the entries.
        assertTrue(found.contains("\"Ann\"") && found.contains("\"Bob\"") && found.contains("\"ownedBy\":\"user1\""), found);
    }

    @Test
    void aRequiredFieldLeftEmptyComesBackAsTheValidationError() throws Exception {
        long page = fixture.createPage("FE", "Required", form("", ""));
        // status lost is sent with the empty name so that the search below can show nothing was
        // stored.
        JSONObject answer = new JSONObject(post("trysave", "user1", page, "name", "", "status", "lost"));
        // The message quotes the label made by field(), Name, while fieldsWithError lists the
        // field name itself.
        assertEquals("Field 'Name' is required", answer.getJSONArray("errors").getString(0));
        assertEquals("name", answer.getJSONArray("fieldsWithError").getString(0));
        assertFalse(fixture.get("/rest/confiforms/1.0/search/" + page + "/people", "admin").contains("lost"));
    }

    @Test
    void validateChecksAnEntryWithoutSavingIt() throws Exception {
        long page = fixture.createPage("FE", "Validate", form("", ""));
        assertTrue(post("validate", "user1", page, "status", "x").contains("Field 'Name' is required"));
        // A valid entry answers an empty errors array, and the marker value checked must still be
        // absent from storage afterwards.
        assertEquals("[]", new JSONObject(post("validate", "user1", page, "name", "Ann", "status", "checked")).getJSONArray("errors").toString());
        assertFalse(fixture.get("/rest/confiforms/1.0/search/" + page + "/people", "admin").contains("checked"));
    }

    @Test
    void aFileFieldBecomesAnAttachmentOfThePageAndDeleteAttachmentRemovesIt() throws Exception {
        long page = fixture.createPage("FE", "Files", form("", ""));
        String id = new JSONObject(postMultipart(page, "doc", "cv.txt", "name", "Ann")).getString("id");
        // The stored value of a file field is markup naming the file and its attachment id, not
        // the file's content.
        String doc = entry(page, id).getString("doc");
        assertTrue(doc.contains("cv.txt"), doc);
        assertEquals("hello", new String(fixture.getBytes("/download/attachments/" + page + "/cv.txt", "user1").body(), StandardCharsets.UTF_8));
        // The attachment id sits inside <id> tags in the stored value, and the first match is
        // used.
        Matcher attachmentId = Pattern.compile("<id>(\\d+)</id>").matcher(doc);
        assertTrue(attachmentId.find(), doc);
        // deleteattachment needs the entry, the field, the attachment id and the version. It
        // answers the plain text DELETED, and trim drops the whitespace around it.
        assertEquals("DELETED", post("deleteattachment", "user1", page, "entryId", id, "fieldName", "doc", "attachmentId", attachmentId.group(1), "attachmentVersion", "1").trim());
        assertEquals(404, fixture.getBytes("/download/attachments/" + page + "/cv.txt", "user1").statusCode());
        // Deleting the attachment also takes the file out of the entry's stored value, not only
        // off the page.
        assertFalse(entry(page, id).getString("doc").contains("cv.txt"));
    }

    @Test
    void eachFileOfAFieldIsItsOwnAttachmentAndOnlyTheAskedVersionIsDeleted() throws Exception {
        long page = fixture.createPage("FE", "Versions", form("", ""));
        // Ann's entry gets a.txt and b.txt as two separate attachments. Bob then uploads another
        // b.txt to the same page.
        String first = new JSONObject(postMultipart(page, "doc", "a.txt,b.txt", "name", "Ann")).getString("id");
        postMultipart(page, "doc", "b.txt", "name", "Bob");
        Matcher ids = Pattern.compile("<id>(\\d+)</id>").matcher(entry(page, first).getString("doc"));
        assertTrue(ids.find());
        String a = ids.group(1);
        assertTrue(ids.find());
        // The two files of one field must have different attachment ids.
        assertNotEquals(a, ids.group(1));
        // Deletes Ann's b.txt by its id at version 1. Afterwards Ann keeps a.txt with the same id,
        // her entry no longer lists b.txt, and the page still serves b.txt from Bob's later
        // upload.
        assertEquals("DELETED", post("deleteattachment", "user1", page, "entryId", first, "fieldName", "doc", "attachmentId", ids.group(1), "attachmentVersion", "1").trim());
        String doc = entry(page, first).getString("doc");
        assertTrue(doc.contains(">" + a + "<") && doc.contains("a.txt") && !doc.contains("b.txt"), doc);
        assertEquals(200, fixture.getBytes("/download/attachments/" + page + "/b.txt", "user1").statusCode());
    }

    @Test
    void quickEditShowsTheFieldsEditFormAndItsPostChangesOnlyThatField() throws Exception {
        long page = fixture.createPage("FE", "Edit", form("", ""));
        String id = save(page, "name", "Ann", "status", "new");
        // In edit mode the answer is JSON holding the edit form's html and js. The form carries
        // the entry id and inlineEdit, and its script posts back to trysave.
        JSONObject edit = new JSONObject(post("quickedit", "user1", page, "entryId", id, "fieldName", "name", "mode", "edit"));
        String html = edit.getString("html");
        assertTrue(html.contains("value=\"Ann\"") && html.contains("name=\"entryId\" value=\"" + id + "\"") && html.contains("name=\"inlineEdit\" value=\"true\""), html);
        assertTrue(edit.getString("js").contains("trysave.action"), edit.getString("js"));
        // Without mode, the same action answers the read-only view, with the value standing
        // between tags.
        assertTrue(new JSONObject(post("quickedit", "user1", page, "entryId", id, "fieldName", "name")).getString("html").contains(">Ann<"));
        // The inline save sends only name, and status staying new shows that the save leaves
        // unsent fields as they were.
        post("trysave", "user1", page, "entryId", id, "inlineEdit", "true", "name", "Anna");
        assertEquals("Anna", entry(page, id).getString("name"));
        assertEquals("new", entry(page, id).getString("status"));
    }

    @Test
    void anActionButtonAppliesItsPreset() throws Exception {
        long page = fixture.createPage("FE", "Quick", form("", ""));
        String id = save(page, "name", "Ann", "status", "new");
        // The done button's extras hold status=done. quick applies that preset to the entry, and
        // its answer starts with the button's separator text, Marked.
        assertTrue(post("quick", "user1", page, "entryId", id, "fieldName", "done", "actionValues", "1").startsWith("Marked"));
        assertEquals("done", entry(page, id).getString("status"));
    }

    @Test
    void aQuickActionOnAnUnknownFieldLeavesTheEntryAlone() throws Exception {
        long page = fixture.createPage("FE", "Unknown", form("", ""));
        String id = save(page, "name", "Ann", "status", "new");
        // actionValues here is itself status=done, yet the entry stays unchanged because nofield
        // is not a field of the form. post() still requires a 200.
        post("quick", "user1", page, "entryId", id, "fieldName", "nofield", "actionValues", "status=done");
        assertEquals("new", entry(page, id).getString("status"));
    }

    @Test
    void commentsAreAddedAndRemoved() throws Exception {
        long page = fixture.createPage("FE", "Comments", form("", ""));
        String id = save(page, "name", "Ann", "notes", "first");
        // Added by user2, a different user from the one who saved the entry. The answer is the
        // rendered comment list with both comments, each carrying a data-hash.
        String shown = post("quickcommentadd", "user2", page, "entryId", id, "fieldName", "notes", "fieldValue", "second");
        assertTrue(shown.contains("first") && shown.contains("second"), shown);
        // The first data-hash in the answer belongs to the comment first, as the removal below
        // shows.
        Matcher hash = Pattern.compile("data-hash=\"(\\w+)\"").matcher(shown);
        assertTrue(hash.find(), shown);
        assertFalse(post("quickcommentremove", "user1", page, "entryId", id, "fieldName", "notes", "commentHash", hash.group(1)).contains("first"));
        String notes = entry(page, id).getString("notes");
        // The remaining comment is stored together with user2 as the user who added it.
        assertTrue(notes.contains("second") && !notes.contains("first") && notes.contains("user2"), notes);
    }

    @Test
    void deleteRemovesAnEntryKeepsOneItsRuleRefusesAndAnswersNotFoundForAnUnknownId() throws Exception {
        // The delete rule lets only entries whose status is done be deleted. Its fieldName
        // parameter is the text the delete action answers when it refuses.
        long page = fixture.createPage("FE", "Delete", form("", macro("confiform-field-definition-rules", param("action", "Validate on delete")
                + param("actionFieldName", "status") + param("values", "done") + param("fieldName", "Only done entries go"), null)));
        String done = save(page, "name", "Ann", "status", "done");
        String open = save(page, "name", "Bob", "status", "open");
        // Three outcomes come back in the status field, all with HTTP 200: DELETED, the rule's
        // message, and NOT FOUND for an id that does not exist.
        assertEquals("DELETED", new JSONObject(post("delete", "user1", page, "entryId", done)).getString("status"));
        assertEquals("Only done entries go", new JSONObject(post("delete", "user1", page, "entryId", open)).getString("status"));
        assertEquals("NOT FOUND", new JSONObject(post("delete", "user1", page, "entryId", "unknown")).getString("status"));
        String left = fixture.get("/rest/confiforms/1.0/search/" + page + "/people", "admin");
        assertTrue(left.contains("Bob") && !left.contains("Ann"), left);
    }

    @Test
    void tryFixRefReplacesAPageReference() throws Exception {
        long page = fixture.createPage("FE", "Refs", form("", ""));
        String id = save(page, "name", "Ann", "link", String.valueOf(page));
        // Called as admin with a raw send, so the status code is not checked. It swaps oldVal for
        // newVal in the link field of the given entry.
        String answer = fixture.send("POST", "/plugins/confiforms/tryfixref.action?" + query("formName", "people", "pageId", String.valueOf(page), "entryId", id,
                "field", "link", "oldVal", String.valueOf(page), "newVal", "4242"), "admin", null).body();
        assertTrue(answer.contains("Reference updated for 'link'"), answer);
        // The stored value becomes 4242 exactly as sent.
        assertEquals("4242", entry(page, id).getString("link"));
    }

    @Test
    void aChangeSetOfAnAuditedFormShowsTheEntrysFieldsAndCleanUpRemovesIt() throws Exception {
        long page = fixture.createPage("FE", "Audit", form(param("enableAudit", "true"), ""));
        save(page, "name", "Ann", "status", "new");
        PageManager pages = fixture.host.get(PageManager.class);
        // Change sets are kept in a text content property of the form page, keyed by the prefix
        // plus the form name. String.valueOf turns a missing property into "null", so the matcher
        // still runs and the find assert fails with that value shown.
        String sets = fixture.host.get(ConfiContentPropertyManager.class).getTextProperty(pages.getAbstractPage(page), StorageManager.CHANGESETS_PROPERTY_PREFIX + "people");
        // Change set ids may contain hyphens as well as word characters.
        Matcher setId = Pattern.compile("<id>([-\\w]+)</id>").matcher(String.valueOf(sets));
        assertTrue(setId.find(), sets);
        String shown = post("changeset", "admin", page, "setId", setId.group(1));
        assertTrue(shown.contains("i_confiform_log_entry_") && shown.contains("Ann") && shown.contains("new"), shown);
        assertTrue(post("changesetcleanup", "admin", page).contains("Changeset data has been cleaned"));
        // After cleanup, the same set id no longer shows the entry's data.
        assertFalse(post("changeset", "admin", page, "setId", setId.group(1)).contains("Ann"));
    }

    @Test
    void confiformFieldAloneShowsNothing() throws Exception {
        long page = fixture.createPage("FE", "Alone", macro("confiform-field", param("fieldName", "name"), null) + "<p>after</p>");
        String html = fixture.get("/pages/viewpage.action?pageId=" + page, "user1");
        // The macro renders nothing, so the main content begins directly with the paragraph.
        assertTrue(html.contains("<div id=\"main-content\"><p>after</p>"), html);
    }

    @Test
    void successGoesBackToThePage() throws Exception {
        long page = fixture.createPage("FE", "Success", form("", ""));
        // A default HttpClient does not follow redirects, so the 302 and its Location header can
        // be read.
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(fixture.baseUrl + "/plugins/confiforms/success.action?pageId=" + page))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("user1:pw".getBytes(StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(302, response.statusCode());
        assertEquals("/pages/viewpage.action?pageId=" + page, response.headers().firstValue("Location").orElse(""));
    }

    @Test
    void aSaveRunsTheFormsRulesWhichThePageDoesNotShowAndSuccessShowsTheRedirectARuleLeft() throws Exception {
        // Two redirect rules, where the second applies only when name is Bob, a JavaScript rule
        // and a delete rule. Saving Ann fires the first redirect and the script, so executedRules
        // counts 2.
        long page = fixture.createPage("FE", "Rules", form("", FormsRulesTest.rule("Redirect to URL", "onCreated", param("title", "/display/FE/[entry.name]"), null)
                + FormsRulesTest.rule("Redirect to URL", "onCreated", param("title", "/display/FE/Other") + param("condition", "name:Bob"), null)
                + FormsRulesTest.rule("Run JavaScript", "onCreated", "", FormsRulesTest.code("alert('[entry.name]')"))
                + macro("confiform-field-definition-rules", param("action", "Validate on delete") + param("actionFieldName", "status") + param("values", "done"), null)));
        // This one client, with a cookie store, makes every later request, so the views and
        // success see the session that the save started.
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new java.net.CookieManager()).build();
        String auth = "Basic " + Base64.getEncoder().encodeToString("user1:pw".getBytes(StandardCharsets.UTF_8));
        JSONObject saved = new JSONObject(browser.send(HttpRequest.newBuilder(URI.create(fixture.baseUrl + "/plugins/confiforms/trysave.action?" + query("pageId",
                String.valueOf(page), "storagePageId", String.valueOf(page), "registrationFormName", "people", "name", "Ann"))).header("Authorization", auth)
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString()).body());
        assertEquals(2, saved.getJSONArray("executedRules").length(), saved.toString());
        // Two views of the page: the script shows on the first view only, and both views render
        // the form without an error class.
        for (int view = 0; view < 2; view++) {
            String html = browser.send(HttpRequest.newBuilder(URI.create(fixture.baseUrl + "/pages/viewpage.action?pageId=" + page)).header("Authorization", auth)
                    .build(), HttpResponse.BodyHandlers.ofString()).body();
            assertEquals(view == 0, html.contains("<script>alert('Ann')</script>"), html);
            assertTrue(html.contains("name=\"name\"") && !html.contains("class=\"error\""), html);
        }
        // success now shows a link to the target the first rule built from Ann's name, instead of
        // answering a bare 302.
        String shown = browser.send(HttpRequest.newBuilder(URI.create(fixture.baseUrl + "/plugins/confiforms/success.action?pageId=" + page)).header("Authorization", auth)
                .build(), HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(shown.contains("href=\"/display/FE/Ann\""), shown);
    }

    @Test
    void aCalendarItemShowsTheEntriesOfThatDay() throws Exception {
        // The calendar macro is written by hand to give it the macro id cal1, which
        // rendercalendaritem takes as calendarBodyHash. Its body shows the name and a
        // confiform-field for status.
        long page = fixture.createPage("FE", "Calendar", form("", field("day", "date", ""))
                + "<ac:structured-macro ac:name=\"confiform-calendar\" ac:macro-id=\"cal1\">" + param("formName", "people") + param("groupingFieldName", "day")
                + "<ac:rich-text-body><p>[entry.name] " + macro("confiform-field", param("fieldName", "status"), null) + "</p></ac:rich-text-body></ac:structured-macro>");
        save(page, "name", "Ann", "status", "confirmed", "day", "Dec 24, 2026");
        save(page, "name", "Bob", "day", "Dec 25, 2026");
        // onDate is the day, month and year run together, so 24122026 picks Dec 24, 2026, Ann's
        // day and not Bob's.
        String day = post("rendercalendaritem", "user1", page, "calendarBodyHash", "cal1", "onDate", "24122026", "formNameHash", "h");
        assertTrue(day.contains("cf-calendar-entry") && day.contains("Ann") && !day.contains("Bob"), day);
        // The confiform-field in the body is rendered into a span and not left as storage markup.
        assertTrue(day.contains(">confirmed</span>") && !day.contains("ac:structured-macro"), day);
    }

    @Test
    void userSettingsListOnlyTheWebServiceConnectionsTheUserOwns() throws Exception {
        WSConfig own = new WSConfig();
        own.setId("ws1");
        own.setName("Weather");
        own.setOwners("user7");
        WSConfig other = new WSConfig();
        other.setId("ws2");
        other.setName("Payroll");
        other.setOwners("someone");
        // Both connections are stored straight through StorageManager. Only the first lists user7
        // among its owners.
        fixture.host.get(StorageManager.class).saveWsConfigs(List.of(own, other));
        String html = fixture.get("/plugins/confiforms/usersettings.action", "user7");
        assertTrue(html.contains("Weather") && !html.contains("Payroll"), html);
    }

    @Test
    void withoutALicenceTheActionsAnswerWithTheLicenceMessage() throws Exception {
        // A separate host built with false serves as the unlicensed case, and try-with-resources
        // closes it.
        try (HostFixture unlicensed = new HostFixture(false)) {
            long page = unlicensed.createPage("FE", "Unlicensed", form("", ""));
            String query = "?" + query("pageId", String.valueOf(page), "storagePageId", String.valueOf(page), "registrationFormName", "people", "name", "Ann", "entryId", "x");
            // trysave gets the query without entryId=x, so it is a plain create; delete keeps it
            // so that it names an entry.
            assertTrue(unlicensed.send("POST", "/plugins/confiforms/trysave.action" + query.replace("&entryId=x", ""), "user1", null).body().contains("This app is not licensed"));
            assertTrue(unlicensed.send("POST", "/plugins/confiforms/delete.action" + query, "user1", null).body().contains("This app is not licensed"));
            // The refused save left no entry, even when read as admin.
            assertFalse(unlicensed.get("/rest/confiforms/1.0/search/" + page + "/people", "admin").contains("Ann"));
        }
    }
}
