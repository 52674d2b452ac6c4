/*
 * Exercises the smart template and smart excerpt macros end to end on one host started for the
 * whole class, driving it over HTTP through HostFixture. start stores a source page that mixes
 * page variables with two named excerpts, and records the macro id the host gave excerpt part1,
 * which later tests pass back to select it; stop shuts the server down after all tests. Each test
 * makes its own pages in space DS and checks the returned HTML or servlet reply for expected text.
 * Pages are never deleted, so content from earlier tests stays in the host, which matters where a
 * search counts results.
 */
package com.calnetor.confluence.plugins.smarttemplates;

import static host.HostFixture.macro;
import static host.HostFixture.param;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.PageManager;

import host.HostFixture;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The smart template jobs through the running host, with a licensed app. */
class SmartTemplatesJobsTest {
    static HostFixture fixture;
    /**
     * Id of page Source A, the content most tests embed.
     */
    static long source;
    /**
     * Host-assigned macro id of the part1 excerpt, used in the form calnetor-smart-excerpt#id to
     * pick that excerpt.
     */
    static String excerptId;

    @BeforeAll
    static void start() throws Exception {
        fixture = new HostFixture();
        // The variables resolve against the page that embeds this one, not against Source A:
        // embedsAPageWithItsVariablesFilled expects Target B's title, space and id, the status
        // value from its details table, and the colour from the color request parameter.
        source = fixture.createPage("DS", "Source A", "<p>Hello from $pagetitle in $spacekey ($pageid), status $status, colour $reqcolor</p>"
                + macro("calnetor-smart-excerpt", param("name", "part1"), "<p>Excerpt one</p>")
                + macro("calnetor-smart-excerpt", param("name", "part2") + param("divId", "box2") + param("hidden", "true"), "<p>Excerpt two</p>"));
        excerptId = macroId(source, "part1");
    }

    @AfterAll
    static void stop() throws Exception {
        fixture.close();
    }

    /**
     * Reads the stored storage body rather than the HTML, because macro writes no ac:macro-id and
     * only the saved body carries the id the host assigned. The id attribute must close the
     * opening tag and the name parameter must come first: ...macro-id="X"><ac:parameter
     * ac:name="name">part1< gives X. The name goes into the regex unquoted, so it must hold no
     * regex metacharacters.
     */
    static String macroId(long pageId, String name) {
        String body = fixture.host.get(PageManager.class).getAbstractPage(pageId).getBodyAsString();
        Matcher m = Pattern.compile("ac:macro-id=\"([^\"]+)\"><ac:parameter ac:name=\"name\">" + name + "<").matcher(body);
        assertTrue(m.find());
        return m.group(1);
    }

    static String view(long pageId, String query) throws Exception {
        // query is appended as is, so it must be empty or start with &; every view is made as
        // user1.
        return fixture.get("/pages/viewpage.action?pageId=" + pageId + query, "user1");
    }

    @Test
    void embedsAPageWithItsVariablesFilled() throws Exception {
        long target = fixture.createPage("DS", "Target B", macro("details", "", "<table><tbody><tr><td>status</td><td>Open</td></tr></tbody></table>")
                + macro("calnetor-smart-template", param("content", source) + param("applyRequestParams", "true"), null));
        // The color parameter reaches the source as $reqcolor only because applyRequestParams is
        // true.
        String html = view(target, "&color=red");
        assertTrue(html.contains("Hello from Target B in DS (" + target + "), status Open, colour red"), html);
        assertTrue(html.contains("Excerpt one"), html);
    }

    @Test
    void embedsOneExcerptOfAPage() throws Exception {
        long target = fixture.createPage("DS", "Excerpt user", macro("calnetor-smart-template",
                param("content", source) + param("excerpt", "calnetor-smart-excerpt#" + excerptId), null));
        String html = view(target, "");
        assertTrue(html.contains("Excerpt one"), html);
        assertFalse(html.contains("Hello from"), html);
    }

    @Test
    void embedsAPageTemplate() throws Exception {
        // Template content uses at:var variables instead of $names; with source set to template,
        // pagetitle takes the embedding page's title, Weekly.
        long template = fixture.createContent("template", "DS", "Meeting notes", "<p>Notes of <at:var at:name=\"pagetitle\" /></p>");
        long target = fixture.createPage("DS", "Weekly", macro("calnetor-smart-template", param("content", template) + param("source", "template"), null));
        assertTrue(view(target, "").contains("Notes of Weekly"));
    }

    @Test
    void rendersItsOwnBodyWhenNoContentIsGiven() throws Exception {
        long target = fixture.createPage("DS", "Own body", macro("calnetor-smart-template", "", "<p>Own text on $pagetitle</p>"));
        assertTrue(view(target, "").contains("Own text on Own body"));
    }

    @Test
    void showsTheWarningWhenTheContentIsMissing() throws Exception {
        // 999999 is taken to be an id that no content has in this host.
        long target = fixture.createPage("DS", "Missing", macro("calnetor-smart-template", param("content", 999999), "<p>Body text</p>"));
        String html = view(target, "");
        assertTrue(html.contains("Smart template could not find the contents configured"), html);
        assertFalse(html.contains("Body text"), html);
        long noTemplate = fixture.createPage("DS", "Missing template", macro("calnetor-smart-template", param("content", 999999) + param("source", "template"), null));
        assertTrue(view(noTemplate, "").contains("Smart template could not find the contents configured"));
    }

    @Test
    void embedsAPageThatEmbedsTheSameSourceTwice() throws Exception {
        // Two sibling uses of one source on a page are not a cycle, so embedding that page must
        // render both without the recursion warning.
        long twice = fixture.createPage("DS", "Twice", macro("calnetor-smart-template", param("content", source), null)
                + macro("calnetor-smart-template", param("content", source), null));
        String html = view(fixture.createPage("DS", "Twice user", macro("calnetor-smart-template", param("content", twice), null)), "");
        assertFalse(html.contains("Recursive configuration has been found"), html);
        // $pagetitle resolves to the outermost page, Twice user, not to the intermediate Twice
        // page.
        assertTrue(html.contains("Hello from Twice user"), html);
    }

    @Test
    void refusesARecursiveConfiguration() throws Exception {
        // The page is created first because its id is needed before its body can point at itself.
        long target = fixture.createPage("DS", "Loop", "<p>x</p>");
        fixture.updatePage(target, "Loop", macro("calnetor-smart-template", param("content", target), null));
        assertTrue(view(target, "").contains("Recursive configuration has been found"));
    }

    @Test
    void cachedRenderStaysUntilTheCacheIsInvalidated() throws Exception {
        long cachedSource = fixture.createPage("DS", "Cached source", "<p>first version</p>");
        // useCache keeps the rendered result, so later views ignore edits to the source until the
        // cache entry is invalidated.
        long target = fixture.createPage("DS", "Cached", macro("calnetor-smart-template", param("content", cachedSource) + param("useCache", "true"), null));
        assertTrue(fixture.get("/display/DS/Cached", "user1").contains("first version"));
        fixture.updatePage(cachedSource, "Cached source", "<p>second version</p>");
        assertTrue(fixture.get("/display/DS/Cached", "user1").contains("first version"));
        // Reduces the whole stored body to the macro-id of its only macro; (?s) lets .* cross line
        // breaks, and with several macros the greedy match would keep the last id.
        String id = fixture.host.get(PageManager.class).getAbstractPage(target).getBodyAsString().replaceAll("(?s).*ac:macro-id=\"([^\"]+)\".*", "$1");
        // The invalidate servlet takes the page id and the macro id and answers with this exact
        // text when it finds the macro.
        assertEquals("Macro found, cache has been invalidated", fixture.get("/plugins/servlet/smarttemplates/invalidate?contentId=" + target + "&macroId=" + id, "user1"));
        assertTrue(fixture.get("/display/DS/Cached", "user1").contains("second version"));
    }

    @Test
    void asyncLoadingRendersTheLoaderThenTheServletRendersTheContent() throws Exception {
        long target = fixture.createPage("DS", "Async", macro("calnetor-smart-template", param("content", source) + param("asyncLoading", "true"), null));
        String html = view(target, "");
        assertFalse(html.contains("Hello from"), html);
        // Picks the async servlet path and its query out of a quoted attribute in the loader HTML;
        // group 1 starts at /plugins, so it can go straight to fixture.get.
        Matcher url = Pattern.compile("\"[^\"]*(/plugins/servlet/smarttemplates/async\\?[^\"]+)\"").matcher(html);
        assertTrue(url.find(), html);
        assertTrue(fixture.get(url.group(1), "user1").contains("Hello from Async in DS"));
    }

    @Test
    void excerptMacroShowsItsBodyInItsDivAndHidesWhenHidden() throws Exception {
        long page = fixture.createPage("DS", "Excerpts", macro("calnetor-smart-excerpt", param("name", "a") + param("divId", "d1"), "<p>shown</p>")
                + macro("calnetor-smart-excerpt", param("name", "b") + param("hidden", "true"), "<p>not shown</p>"));
        String html = view(page, "");
        assertTrue(html.contains("<div class=\"st-excerpt\" id=\"d1\"><p>shown</p></div>"), html);
        assertFalse(html.contains("not shown"), html);
    }

    @Test
    void twoExcerptsWithOneNameGiveAnError() throws Exception {
        long page = fixture.createPage("DS", "Twins", macro("calnetor-smart-excerpt", param("name", "same"), "<p>1</p>")
                + macro("calnetor-smart-excerpt", param("name", "same"), "<p>2</p>"));
        // Two excerpts sharing one name on a page produce this error.
        assertTrue(view(page, "").contains("Excerpt must have a unique name within a page"));
        // An unnamed excerpt beside a named one is not taken as a duplicate, and its body still
        // renders.
        long unnamed = fixture.createPage("DS", "Unnamed", macro("calnetor-smart-excerpt", "", "<p>no name</p>")
                + macro("calnetor-smart-excerpt", param("name", "x"), "<p>named</p>"));
        assertTrue(view(unnamed, "").contains("<p>no name</p>"));
    }

    @Test
    void editorServletsListExcerptsParamsAndTemplates() throws Exception {
        // Lists a page's excerpts as options whose value is macro name#id and whose label is the
        // type name with the excerpt name.
        String defs = fixture.get("/plugins/servlet/smarttemplates/excerpts?type=Page&content=" + source + "&pageId=" + source, "user1");
        assertTrue(defs.contains("value=\"calnetor-smart-excerpt#" + excerptId + "\">Smart Excerpt (part1)"), defs);
        // The # is sent as %23 so it is not read as the start of a URL fragment; the reply must
        // preselect that excerpt and show the page title.
        String params = fixture.get("/plugins/servlet/smarttemplates/params?type=Page&content=" + source + "&pageId=" + source
                + "&excerpt=calnetor-smart-excerpt%23" + excerptId, "user1");
        assertTrue(params.contains("value=\"Source A\""), params);
        assertTrue(params.contains("value=\"calnetor-smart-excerpt#" + excerptId + "\" selected=\"selected\""), params);
        long markup = fixture.createPage("DS", "Markup", macro("excerpt", "", "<p>Short excerpt</p>"));
        // A plain excerpt macro has no name, so its label shows the escaped start of its body:
        // "<p>Short excerpt</p>" keeps its first ten characters, "<p>Short e", then "...".
        String cut = ">Excerpt (&lt;p>Short e...)</option>";
        assertTrue(fixture.get("/plugins/servlet/smarttemplates/excerpts?type=Page&content=" + markup + "&pageId=" + markup, "user1").contains(cut));
        assertTrue(fixture.get("/plugins/servlet/smarttemplates/params?type=Page&content=" + markup + "&pageId=" + markup, "user1").contains(cut));
        fixture.createContent("template", null, "Global report", "<p>g</p>");
        fixture.createContent("template", "OTHER", "Other report", "<p>o</p>");
        // The search matches REPORT regardless of case and is scoped to DS: the global template
        // counts and the one in space OTHER does not, giving totalSize 1 under the space key
        // [GLOBAL].
        JSONObject found = new JSONObject(fixture.get("/plugins/servlet/smarttemplates/templates?query=REPORT&spaceKey=DS", "user1"));
        assertEquals(1, found.getInt("totalSize"));
        assertEquals("[GLOBAL]", found.getJSONArray("group").getJSONObject(0).getJSONArray("result").getJSONObject(0).getJSONObject("space").getString("key"));
    }

    @Test
    void administratorManagesExcerptTypes() throws Exception {
        String list = fixture.get("/admin/plugins/smarttemplates/config.action", "admin");
        assertTrue(list.contains("Smart Excerpt") && list.contains("Panel"), list);
        assertEquals(403, fixture.send("GET", "/admin/plugins/smarttemplates/load.action?macroName=panel", "user1", null).statusCode());
        assertTrue(fixture.get("/admin/plugins/smarttemplates/load.action?macroName=panel", "admin").contains("value=\"Panel\""));
        assertTrue(fixture.get("/admin/plugins/smarttemplates/load.action", "admin").contains("name=\"configName\" value=\"\""));
        // update adds an excerpt type by display name and macro name; remove takes it off the list
        // again by macro name.
        fixture.get("/admin/plugins/smarttemplates/update.action?configName=Expand&configMacroName=expand", "admin");
        assertTrue(fixture.get("/admin/plugins/smarttemplates/config.action", "admin").contains("expand"));
        fixture.get("/admin/plugins/smarttemplates/remove.action?configMacroName=expand", "admin");
        assertFalse(fixture.get("/admin/plugins/smarttemplates/config.action", "admin").contains("expand"));
    }
}
