/*
 * Builds a form page in a space, posts one entry for it over the create REST endpoint, and then
 * checks what the form's onCreated rules did to the host's content. Each form holds the confiform
 * macro with one text field, name, followed by a chain of confiform-ifttt rules. The entry always
 * sets name to Ann. The checks run through host managers and plain HTTP gets. A rule can read the
 * outcome of an earlier rule through [entry.iftttResult_<resultName>], so the order of the rules
 * in the markup matters. One fixture is started before all tests and closed after them, so the
 * tests share one host and stay apart by using a different space key each.
 */
package com.calnetor.confluence.plugins.confiforms;

import static host.HostFixture.macro;
import static host.HostFixture.param;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;

import host.HostFixture;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** IFTTT rules of a form that act on the host's content, run when an entry is created over the REST API. */
class FormsContentRulesTest {
    static HostFixture fixture;

    @BeforeAll
    static void start() throws Exception {
        fixture = new HostFixture();
    }

    @AfterAll
    static void stop() throws Exception {
        fixture.close();
    }

    /** A rule on onCreated; the body goes in a code block, as raw storage. */
    static String rule(String action, String title, String extras, String additionalExtras, String body, String resultName) {
        // Optional parameters are left out of the macro when null rather than written empty. As
        // the tests use them, title, extras, additionalExtras and resultName are where each action
        // finds its targets: Move Page, for example, takes the page from extras and the new parent
        // from additionalExtras.
        return macro("confiform-ifttt", param("action", action) + param("event", "onCreated") + (title == null ? "" : param("title", title))
                + (extras == null ? "" : param("extras", extras)) + (additionalExtras == null ? "" : param("additionalExtras", additionalExtras))
                + (resultName == null ? "" : param("resultName", resultName)),
                body == null ? null : macro("code", "", null).replace("</ac:structured-macro>", "<ac:plain-text-body><![CDATA[" + body + "]]></ac:plain-text-body></ac:structured-macro>"));
    }

    /** Creates an entry on a new form page in the space with the rules; the rules' results by result name. */
    static Map<String, String> createEntry(String space, String title, String rules) throws Exception {
        // The form is always named f with the single field name, and the given rules follow that
        // field definition inside the confiform body.
        long page = fixture.createPage(space, title, macro("confiform", param("formName", "f"),
                macro("confiform-field-definition", param("fieldName", "name") + param("fieldLabel", "Name") + param("type", "text"), null) + rules));
        // The _debug flag is sent with the create call so that the _stats array read below is
        // present in the answer.
        HttpResponse<String> response = fixture.send("POST", "/rest/confiforms/1.0/create/" + page + "/f?_debug=true", "admin", "{\"fields\":{\"name\":\"Ann\"}}");
        // The response body is the failure message, so a rejected create shows the server's
        // reason.
        assertEquals(200, response.statusCode(), response.body());
        Map<String, String> results = new HashMap<>();
        JSONArray stats = new JSONObject(response.body()).getJSONArray("_stats");
        for (int i = 0; i < stats.length(); i++) {
            // Results are keyed by resultName. Rules without one all share a single key, and a
            // later rule with the same key overwrites an earlier one.
            results.put(stats.getJSONObject(i).optString("resultName"), stats.getJSONObject(i).optString("result"));
        }
        // The form page's id is added under form so tests can reach what was made on that page,
        // and it would replace a rule result also named form.
        results.put("form", String.valueOf(page));
        return results;
    }

    static Page page(String space, String title) {
        return fixture.host.get(PageManager.class).getPage(space, title);
    }

    static int status(String path) throws Exception {
        // Only spaces are escaped, which is enough for the titles used here; any other character
        // in the path is sent as is.
        return fixture.send("GET", path.replace(" ", "%20"), "admin", null).statusCode();
    }

    @Test
    void pagesAreCreatedRenamedMovedCopiedAndDeleted() throws Exception {
        // Archive is where the moved and copied pages must end up, and Old is what the Delete Page
        // rule removes.
        fixture.createPage("CP", "Archive", "<p>archive</p>");
        fixture.createPage("CP", "Old", "<p>old</p>");
        // Trace: Create Page makes "Order Ann" and returns it as order. Rename Page finds it
        // through [entry.iftttResult_order] and renames it "Order of Ann". Move Page puts it under
        // Archive. Copy Page then copies "Order of Ann" as "Copy for Ann".
        createEntry("CP", "Orders", rule("Create Page", "Order [entry.name]", null, null, "<p>Ordered by [entry.name]</p>", "order")
                + rule("Rename Page", "Order of [entry.name]", "[entry.iftttResult_order]", null, null, null)
                + rule("Move Page", null, "[entry.iftttResult_order]", "Archive", null, null)
                + rule("Copy Page", "Copy for [entry.name]", "Order of [entry.name]", null, null, null)
                + rule("Delete Page", null, "Old", null, null, null));
        assertTrue(fixture.get("/display/CP/Order%20of%20Ann", "admin").contains("Ordered by Ann"));
        // The old title no longer resolving shows the page was renamed and not created a second
        // time.
        assertEquals(404, status("/display/CP/Order Ann"));
        assertEquals("Archive", page("CP", "Order of Ann").getParent().getTitle());
        assertTrue(fixture.get("/display/CP/Copy%20for%20Ann", "admin").contains("Ordered by Ann"));
        // The copy has the same parent as the moved original, Archive.
        assertEquals("Archive", page("CP", "Copy for Ann").getParent().getTitle());
        assertEquals(404, status("/display/CP/Old"));
    }

    @Test
    void aBlogPostAndACommentAreCreated() throws Exception {
        // Create BlogPost puts the post in the space named by additionalExtras, BLOG, rather than
        // the form's space CB, and its id comes back as the post result. Create Comment has no
        // target and lands on the form page News.
        Map<String, String> results = createEntry("CB", "News", rule("Create BlogPost", "News of [entry.name]", null, "BLOG", "<p>[entry.name] joined</p>", "post")
                + rule("Create Comment", null, null, null, "<p>Welcome [entry.name]</p>", null));
        String post = fixture.get("/pages/viewpage.action?pageId=" + results.get("post"), "admin");
        assertTrue(post.contains("News of Ann") && post.contains("Ann joined"), post);
        assertEquals("BLOG", fixture.host.get(PageManager.class).getBlogPost(Long.parseLong(results.get("post"))).getSpaceKey());
        // The comment is stored with [entry.name] already replaced and nothing else added.
        assertEquals("<p>Welcome Ann</p>", page("CB", "News").getComments().get(0).getBodyAsString());
    }

    @Test
    void labelsArePutOnAndTakenOffPagesAndAttachments() throws Exception {
        // Page labels are a comma list with the spaces around each label dropped: the page gets
        // Ann, orders and draft, and then Remove Page Label takes draft off. The attachment is
        // named through the note result for adding labels, and by its file name note.txt for
        // removing them.
        Map<String, String> results = createEntry("CL", "Labels", rule("Add Page Label", "[entry.name], orders, draft", null, null, null, null)
                + rule("Remove Page Label", "draft", null, null, null, null)
                + rule("Create Attachment", "note.txt", null, null, "for [entry.name]", "note")
                + rule("Add Attachment Label", "[entry.iftttResult_note]", null, "[entry.name],draft", null, null)
                + rule("Remove Attachment Label", "note.txt", null, "draft", null, null));
        LabelManager labels = fixture.host.get(LabelManager.class);
        // List equality also checks order, so the labels must come back as Ann then orders.
        assertEquals(List.of(new Label("Ann"), new Label("orders")), labels.getLabels(page("CL", "Labels")));
        // Only Ann is left on note.txt, so both ways of naming the attachment reached the same
        // file.
        assertEquals(List.of(new Label("Ann")), labels.getLabels(fixture.host.get(AttachmentManager.class).getAttachment(Long.parseLong(results.get("note")))));
    }

    @Test
    void attachmentsAreCreatedCopiedMovedAndDeleted() throws Exception {
        long files = fixture.createPage("CA", "Files", "<p>files</p>");
        long copies = fixture.createPage("CA", "Copies", "<p>copies</p>");
        // Each of the three files is the target of a different rule below.
        for (String name : new String[]{"a.txt", "b.txt", "c.txt"}) {
            fixture.attach(files, name, "text/plain", name.getBytes());
        }
        // For attachment rules, title names the file, extras the source page and additionalExtras
        // the target page. Create Attachment names no page and goes onto the form page, which is
        // why its download uses the form result.
        Map<String, String> results = createEntry("CA", "Uploads", rule("Create Attachment", "note-[entry.name].txt", null, null, "Note of [entry.name]", null)
                + rule("Copy Attachment", "a.txt", "Files", "Copies", null, null)
                + rule("Move Attachment", "b.txt", "Files", "Copies", null, null)
                + rule("Delete Attachment", "c.txt", "Files", null, null, null));
        assertEquals("Note of Ann", fixture.get("/download/attachments/" + results.get("form") + "/note-Ann.txt", "admin"));
        assertEquals("a.txt", fixture.get("/download/attachments/" + copies + "/a.txt", "admin"));
        // Copy leaves a.txt on Files, while Move takes b.txt away from it.
        assertEquals(200, status("/download/attachments/" + files + "/a.txt"));
        assertEquals("b.txt", fixture.get("/download/attachments/" + copies + "/b.txt", "admin"));
        assertEquals(404, status("/download/attachments/" + files + "/b.txt"));
        assertEquals(404, status("/download/attachments/" + files + "/c.txt"));
    }

    @Test
    void watchersRestrictionsRevisionReindexAndRender() throws Exception {
        // The answers are ignored; only the requests made as bob and carol matter before their
        // user objects are looked up below.
        fixture.get("/display/CW/none", "bob");
        fixture.get("/display/CW/none", "carol");
        long watched = fixture.createPage("CW", "Watched", "<p>first</p>");
        fixture.createPage("CW", "Open", "<p>open</p>");
        // On Watched, both users start watching and carol then stops, view is limited to bob, and
        // an Edit restriction naming no user follows. On Open, carol's edit restriction is added
        // and then cleared. The last rule renders a field definition whose name comes from the
        // entry, and returns it as html.
        Map<String, String> results = createEntry("CW", "Watch", rule("Add Page Watcher", "bob, carol", "Watched", null, null, null)
                + rule("Remove Page Watcher", "carol", "Watched", null, null, null)
                + rule("Restrict Page View", "bob", "Watched", null, null, null)
                + rule("Restrict Page Edit", null, "Watched", null, null, null)
                + rule("Restrict Page Edit", "carol", "Open", null, null, null)
                + rule("Remove Page Edit Restrictions", null, "Open", null, null, null)
                + rule("Set Page Revision", null, "Watched", null, "<p>Revised for [entry.name]</p>", "version")
                + rule("Force Page Re-index", null, "Watched", null, null, null)
                + rule("Render (execute) macro", null, null, null, macro("confiform-field-definition", param("fieldName", "[entry.name]")
                        + param("fieldLabel", "Label") + param("type", "text"), null), "html"));
        UserAccessor users = fixture.host.get(UserAccessor.class);
        Page page = page("CW", "Watched");
        NotificationManager watchers = fixture.host.get(NotificationManager.class);
        assertTrue(watchers.isWatchingContent(users.getUserByName("bob"), page));
        assertFalse(watchers.isWatchingContent(users.getUserByName("carol"), page));
        assertEquals(List.of(new UserKey("bob")), page.getContentPermissionSet("View").getUserKeys());
        // An Edit restriction without a user list leaves admin, the user who posted the entry, as
        // the only editor.
        assertEquals(List.of(new UserKey("admin")), page.getContentPermissionSet("Edit").getUserKeys());
        assertTrue(page("CW", "Open").getContentPermissionSet("Edit").isEmpty());
        // Watched starts with one version, so one Set Page Revision makes its result 2.
        assertEquals("2", results.get("version"));
        assertTrue(fixture.get("/pages/viewpage.action?pageId=" + watched, "admin").contains("Revised for Ann"));
        assertTrue(fixture.host.get(SearchManager.class).isReIndexed(watched));
        // The rendered field carries Ann in its holding-row id, so [entry.name] was filled in
        // before rendering.
        assertTrue(results.get("html").contains("input") && results.get("html").contains("i_holdingrow_Ann"), results.get("html"));
    }

    @Test
    void aRuleOnAMissingPageFailsTheSave() throws Exception {
        // The page is built here rather than through createEntry, because createEntry asserts a
        // 200 and this save must fail.
        long page = fixture.createPage("CM", "Missing", macro("confiform", param("formName", "f"),
                macro("confiform-field-definition", param("fieldName", "name") + param("fieldLabel", "Name") + param("type", "text"), null)
                        + rule("Rename Page", "New", "No such page", null, null, null)));
        HttpResponse<String> response = fixture.send("POST", "/rest/confiforms/1.0/create/" + page + "/f", "admin", "{\"fields\":{\"name\":\"Ann\"}}");
        // One rule that cannot find its page makes the whole create answer 400, with the missing
        // title in the message.
        assertEquals(400, response.statusCode());
        assertTrue(response.body().contains("Page not found: No such page"), response.body());
    }
}
