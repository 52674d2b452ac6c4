/*
 * Runs the data connector jobs end to end against a running host, covering macros on pages, admin
 * actions, servlets and the query service. Before any test, start() launches a host fixture and a
 * local HTTP server that serves the in-memory FILES map. It then saves an HTTP source whose URL is
 * filled by a [file] placeholder and an H2 source whose SQL is filled by [not], and reads the ids
 * of the built-in local file, page and search sources. Each test builds macro storage with the
 * list, field and macro helpers, creates a page in space CD, and checks the rendered HTML for
 * user1 or admin. The sources, the server and FILES are static and shared, and some tests add
 * entries to FILES while the server is running.
 */
package com.calnetor.confluence.plugins.confirest;

import static host.HostFixture.macro;
import static host.HostFixture.param;
import static host.HostFixture.query;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import host.HostFixture;
import host.HostRunner;
import host.JiraServer;

import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The data connector jobs through the running host, over a local JSON server, H2 and the host's Jira. */
class ConfiDocJobsTest {
    /**
     * Three people, two of them in Oslo. The born values are ISO dates and the site values are
     * links; the field, table and card tests format both.
     */
    static final String PEOPLE = "{\"data\":{\"people\":[{\"name\":\"Ann\",\"age\":31,\"city\":\"Oslo\",\"born\":\"1993-04-01\",\"site\":\"http://a.example/ann\"},"
            + "{\"name\":\"Bob\",\"age\":25,\"city\":\"Rome\",\"born\":\"1999-12-24\",\"site\":\"http://a.example/bob\"},"
            + "{\"name\":\"Cid\",\"age\":40,\"city\":\"Oslo\",\"born\":\"1984-07-15\",\"site\":\"http://a.example/cid\"}]}}";
    /**
     * Maps a request path with no leading slash to a pair of content type and body. It is a
     * concurrent map because the server's handler reads it while tests add entries such as
     * cached.json and other.json.
     */
    static final Map<String, String[]> FILES = new ConcurrentHashMap<>();
    static HostFixture fixture;
    static HttpServer server;
    /**
     * Ids returned by the admin save action (http, db) or looked up in the configs servlet (files,
     * pages, search). Tests pass them as serviceId.
     */
    static String http, db, files, pages, search;

    @BeforeAll
    static void start() throws Exception {
        fixture = new HostFixture();
        // Port 0 lets the system pick a free port, and url() reads the chosen port back from the
        // server.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String[] file = FILES.get(exchange.getRequestURI().getPath().substring(1));
            // ISO-8859-1 turns each character below 256 into exactly one byte, so the escaped PNG
            // header in FILES reaches the client byte for byte.
            byte[] bytes = file == null ? new byte[0] : file[1].getBytes(StandardCharsets.ISO_8859_1);
            exchange.getResponseHeaders().add("Content-Type", file == null ? "text/plain" : file[0]);
            // An unknown path gets 404 with an empty body. A length of -1 tells HttpServer that no
            // body follows, which the zero-byte write still completes.
            exchange.sendResponseHeaders(file == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        FILES.put("people.json", new String[]{"application/json", PEOPLE});
        FILES.put("page.html", new String[]{"text/html", "<div><p>Hello <b>there</b></p><img src=\"" + url("pic.png") + "\"/><script>x()</script></div>"});
        FILES.put("doc.md", new String[]{"text/markdown", "# Title\n\n*soft* text"});
        FILES.put("wiki.txt", new String[]{"text/plain", "h1. Wiki\n*strong* words"});
        FILES.put("app.js", new String[]{"application/javascript", "var loaded = 42;"});
        FILES.put("pic.png", new String[]{"image/png", "\u0089PNG\r\n\u001a\nfake"});
        // The built-in local source must already be listed before any source is saved.
        assertTrue(admin("/admin/plugins/confidoc/config.action").contains("Local Pages/BlogPosts"));
        JSONObject configs = new JSONObject(fixture.get("/plugins/servlet/confidoc/configs", "user1"));
        for (Object config : configs.getJSONArray("configs")) {
            JSONObject json = (JSONObject) config;
            String type = json.getString("type");
            // Each ternary keeps the earlier value when the type differs, so if several configs
            // share a type the last one listed is used.
            files = "LF".equals(type) ? json.getString("id") : files;
            pages = "LO".equals(type) ? json.getString("id") : pages;
            search = "LS".equals(type) ? json.getString("id") : search;
        }
        // The URL ends in the [file] placeholder, so a macro value such as "[file]people.json"
        // chooses which FILES entry is fetched.
        http = save("configName", "People", "configUrl", url("[file]"));
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database open between connections. The [not]
        // placeholder in the WHERE clause is filled from values such as "[not]Rome".
        db = save("configName", "People DB", "configType", "DB", "configDriver", "org.h2.Driver", "configDomain", "jdbc:h2:mem:confidoc;DB_CLOSE_DELAY=-1",
                "configUrl", "SELECT * FROM (VALUES ('Ann', 31, 'Oslo'), ('Bob', 25, 'Rome'), ('Cid', 40, 'Oslo')) AS t(NAME, AGE, CITY) WHERE CITY <> [not]");
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop(0);
        fixture.close();
    }

    static String url(String file) {
        return "http://localhost:" + server.getAddress().getPort() + "/" + file;
    }

    static String admin(String path) throws Exception {
        return fixture.get(path, "admin");
    }

    static String save(String... fields) throws Exception {
        // The save action answers with JSON, and only its id is kept.
        return new JSONObject(admin("/admin/plugins/confidoc/save.action?" + query(fields))).getString("id");
    }

    static String view(String title, String storage) throws Exception {
        // Creates the page as a side effect and returns the HTML that user1 sees.
        return fixture.get("/pages/viewpage.action?pageId=" + fixture.createPage("CD", title, storage), "user1");
    }

    /**
     * Arguments are name/value pairs followed by one last body argument, so an even-length call
     * would treat its last value as the body. The loop bound stops before that body.
     */
    static String list(String... params) {
        StringBuilder parameters = new StringBuilder();
        for (int i = 0; i < params.length - 1; i += 2) {
            parameters.append(param(params[i], params[i + 1]));
        }
        return macro("confidoc-list", parameters.toString(), params[params.length - 1]);
    }

    static String field(String name, String... more) {
        StringBuilder parameters = new StringBuilder(param("name", name));
        for (int i = 0; i < more.length; i += 2) {
            parameters.append(param(more[i], more[i + 1]));
        }
        // A field macro has no body, so null is passed.
        return macro("confidoc-field", parameters.toString(), null);
    }

    /**
     * Collects capture group 1 of each match, separated by spaces, so a whole rendered sequence
     * can be compared with one string. No match gives an empty string.
     */
    static String texts(String html, String regex) {
        StringBuilder found = new StringBuilder();
        Matcher matcher = Pattern.compile(regex).matcher(html);
        while (matcher.find()) {
            found.append(matcher.group(1)).append(' ');
        }
        return found.toString().trim();
    }

    @Test
    void administratorManagesSources() throws Exception {
        // A missing name or URL is reported in the response text rather than saved.
        assertTrue(admin("/admin/plugins/confidoc/save.action?configUrl=http://x").contains("Configuration name is a required parameter"));
        assertTrue(admin("/admin/plugins/confidoc/save.action?configName=Nourl").contains("Configuration url is a required parameter"));
        // A non-admin user is refused the config page with status 403.
        assertEquals(403, fixture.send("GET", "/admin/plugins/confidoc/config.action", "user1", null).statusCode());
        // Restricting the source to admin is what hides it from user1 in the configs servlet
        // below.
        String id = save("configName", "Secret", "configUrl", url("[file]"), "configRestrictions", "admin");
        assertTrue(admin("/admin/plugins/confidoc/config.action").contains("Secret"));
        assertEquals(url("[file]"), new JSONObject(admin("/admin/plugins/confidoc/edit.action?configId=" + id)).getString("url"));
        String test = "/admin/plugins/confidoc/test.action?" + query("configId", id, "configName", "Secret", "configPassword", "", "configUrl", url("[file]"));
        // The [file] value decides the outcome: an existing file reports success and a missing one
        // shows the server's 404 code.
        assertTrue(admin(test + "&configParams=" + query("x", "[file]people.json").substring(2)).contains("Test was successful"));
        assertTrue(admin(test + "&configParams=" + query("x", "[file]none.json").substring(2)).contains("Response code = 404"));
        String stored = save("configName", "Stored", "configUrl", url("people.json"), "configUsername", "u", "configPassword", "p");
        // The config page offers a test link for a source saved with a username and password. The
        // link is HTML-escaped, so &amp; must become & before it is requested.
        Matcher testLink = Pattern.compile("href=\"(test\\.action\\?configId=" + stored + "[^\"]+)\"").matcher(admin("/admin/plugins/confidoc/config.action"));
        assertTrue(testLink.find());
        assertTrue(admin("/admin/plugins/confidoc/" + testLink.group(1).replace("&amp;", "&")).contains("Test was successful"));
        // The params action turns each bracket placeholder in the URL into a form field named
        // cr_field_ plus the placeholder name, here b from [b].
        assertTrue(fixture.get("/plugins/confidoc/params.action?configUrl=http://h/[a]?q=[b]", "user1").contains("name=\"cr_field_b\""));
        assertTrue(fixture.get("/plugins/servlet/confidoc/configs", "admin").contains("Secret"));
        assertFalse(fixture.get("/plugins/servlet/confidoc/configs", "user1").contains("Secret"));
        admin("/admin/plugins/confidoc/delete.action?configId=" + id);
        assertFalse(admin("/admin/plugins/confidoc/config.action").contains("Secret"));
        admin("/admin/plugins/confidoc/settings.action?parameter=whitelistEnforcement&paramState=true");
        assertTrue(fixture.host.get(ConfiDocConfigManager.class).isWhitelistEnforced());
        // paramState=null turns enforcement back off, so later tests are not affected by this
        // switch.
        admin("/admin/plugins/confidoc/settings.action?parameter=whitelistEnforcement&paramState=null");
        assertFalse(fixture.host.get(ConfiDocConfigManager.class).isWhitelistEnforced());
    }

    @Test
    void listRendersItsBodyPerEntry() throws Exception {
        // The filter keeps all three people (Ann and Cid in Oslo, Bob under 30). Sorting by age
        // DESC gives 40, 31, 25, which is the order in the assertion below.
        String html = view("List", list("serviceId", http, "values", "[file]people.json", "root", "data.people", "filter", "city:Oslo OR age:<30",
                "sort", "age DESC", "title", "People", "export", "true", "renderingMode", "parallel", "<p>[entry.name] is [entry.age]</p>"));
        assertEquals("Cid is 40 Ann is 31 Bob is 25", texts(html, "<p>([^<]+)</p>"), html);
        // export=true is expected to add a link carrying t=csv beside the titled list.
        assertTrue(html.contains("<h3 class=\"confidoc-title\">People</h3>") && html.contains("t=csv"), html);
        assertTrue(view("Empty", list("serviceId", http, "values", "[file]people.json", "root", "data.people", "filter", "city:Paris",
                "messageToShowWhenEmpty", "Nobody", "<p>[entry.name]</p>")).contains("Nobody"));
        // The [not] value excludes Rome in SQL, leaving Ann and Cid sorted by NAME.
        assertEquals("Ann Cid", texts(view("DB list", list("serviceId", db, "values", "[not]Rome", "sort", "NAME", "<p>[entry.NAME]</p>")), "<p>([^<]+)</p>"));
        FILES.put("cached.json", new String[]{"application/json", "[{\"v\":\"one\"}]"});
        // The same storage string is rendered twice, so the only change between the two views is
        // the served file.
        String cached = list("serviceId", http, "values", "[file]cached.json", "useCache", "true", "<p>[entry.v]</p>");
        assertTrue(view("Cached 1", cached).contains("<p>one</p>"));
        FILES.put("cached.json", new String[]{"application/json", "[{\"v\":\"two\"}]"});
        // The file now says "two", yet the page still shows "one", so the cached response from the
        // first view was reused.
        assertTrue(view("Cached 2", cached).contains("<p>one</p>"));
    }

    @Test
    void tableCardAndPlainShowTheSameData() throws Exception {
        String values = param("serviceId", http) + param("values", "[file]people.json") + param("root", "data.people");
        // The table is sorted by name and shows name labelled "Who" plus age under its own name.
        // The card keeps only people over 35, which is Cid alone. The plain macro repeats its body
        // for each person.
        String html = view("Views", macro("confidoc-table", values + param("sort", "name"), field("name", "label", "Who") + field("age"))
                + macro("confidoc-card", values + param("filter", "age:>35"), null)
                + macro("confidoc-plain", values, "<p>plain [entry.name]</p>"));
        assertEquals("Who age", texts(html, "<th>([^<]+)</th>"), html);
        // Table cells come first (Ann 31, Bob 25, Cid 40). Cid's card follows with field names in
        // alphabetical order, each before its value.
        assertEquals("Ann 31 Bob 25 Cid 40 age 40 born 1984-07-15 city Oslo name Cid site http://a.example/cid",
                texts(html, "<(?:span|strong)[^>]*>([^<]+)</(?:span|strong)>"), html);
        assertTrue(html.contains("<p>plain Ann</p><") && html.contains("<p>plain Cid</p>"), html);
        // Without field macros the DB table still renders the one row not in Oslo.
        assertTrue(view("DB table", macro("confidoc-table", param("serviceId", db) + param("values", "[not]Oslo"), null)).contains(">Bob</span>"));
    }

    @Test
    void fieldsConditionsAndCssRulesInsideAList() throws Exception {
        // Each list entry formats four fields. Age 31 with pattern 000.0 becomes 031.0, and born
        // 1993-04-01 read as yyyy-MM-dd and written as dd.MM.yy becomes 01.04.93. Three
        // conditional blocks follow: a filter condition, the same condition reversed, and an
        // expression whose < is escaped as &lt; inside the storage format. A CSS rule colours
        // Cid's name.
        String html = view("Fields", list("serviceId", http, "values", "[file]people.json", "root", "data.people",
                "<p>" + field("name", "css", "color:red") + " " + field("age", "type", "number", "outputFormat", "000.0") + " "
                        + field("born", "type", "date", "inputFormat", "yyyy-MM-dd", "outputFormat", "dd.MM.yy") + " " + field("site", "type", "link") + "</p>"
                        + macro("confidoc-ifmatches", param("type", "asFilter") + param("condition", "city:Oslo"), "<p>Oslo [entry.name]</p>")
                        + macro("confidoc-ifmatches", param("type", "asFilter") + param("condition", "city:Oslo") + param("reverse", "true"), "<p>Not Oslo [entry.name]</p>")
                        + macro("confidoc-ifmatches", param("condition", "$entry.getInt(\"age\") &lt; 30"), "<p>Young [entry.name]</p>")
                        + macro("confidoc-field-css", param("condition", "name:Cid") + param("fieldName", "name") + param("css", "color: green"), null)));
        assertTrue(html.contains("style=\"color:red\">Ann</span> <span  class=\"cf_age\" cf-field=\"age\" >031.0</span> <span  class=\"cf_born\" cf-field=\"born\" >01.04.93</span>"), html);
        assertTrue(html.contains("href=\"http://a.example/bob\""), html);
        // Per entry: Ann is in Oslo and 31, so she is not young. Bob is outside Oslo and 25, so
        // both his not-Oslo and young blocks show. Cid is in Oslo.
        assertEquals("Oslo Ann Not Oslo Bob Young Bob Oslo Cid", texts(html, "<p>([^<]+)</p>"), html);
        // Captures the generated class suffix of Cid's entry so the next assertion can check that
        // the green rule is scoped to that entry only.
        Matcher cid = Pattern.compile("<div class=\"i_confidoc_entry_(\\w+)\"><p><span  class=\"cf_name\" cf-field=\"name\"  style=\"color:red\">Cid").matcher(html);
        assertTrue(cid.find(), html);
        assertTrue(Pattern.compile("<style type=\"text/css\">\\s*#\\w+ \\.i_confidoc_entry_" + cid.group(1) + " \\.cf_name \\{ color: green; }\\s*</style>").matcher(html).find(), html);
    }

    @Test
    void excerptShowsEachType() throws Exception {
        // Each case is an excerpt type, the file it reads, and a fragment of the expected HTML.
        // Binary and Image are rendered as img tags that point at the fetcher servlet, not as
        // inline content.
        String[][] cases = {{"Text", "page.html", "<span><div><p>Hello <b>there</b></p>"}, {"Preformatted", "page.html", "<pre>&lt;div&gt;&lt;p&gt;Hello"},
                {"Code", "page.html", "<pre class=\"code\">&lt;div&gt;"}, {"Markup", "wiki.txt", "<h1>Wiki</h1><p><strong>strong</strong> words</p>"},
                {"Markdown", "doc.md", "<h1>Title</h1>\n<p><em>soft</em> text</p>"}, {"OWASPSafe", "page.html", "<p>Hello <b>there</b></p>"},
                {"Binary", "pic.png", "<img src=\"" + fixture.baseUrl + "/plugins/servlet/confidoc/fetcher?serviceId=" + http + "&amp;contentType=image/png&amp;params=%5Bfile%5Dpic.png"},
                {"Image", "app.js", "<img src=\"" + fixture.baseUrl + "/plugins/servlet/confidoc/fetcher?"}, {"JavaScript", "app.js", "<script type=\"text/javascript\"> \nvar loaded = 42;"}};
        for (String[] c : cases) {
            String html = view("Excerpt " + c[0], macro("confidoc-excerpt", param("serviceId", http) + param("values", "[file]" + c[1]) + param("type", c[0]), null));
            assertTrue(html.contains(c[2]), c[0] + ": " + html);
        }
        // The OWASPSafe type must drop the script element that page.html contains.
        assertFalse(view("Safe", macro("confidoc-excerpt", param("serviceId", http) + param("values", "[file]page.html") + param("type", "OWASPSafe"), null)).contains("<script"));
        // With downloadResources the image referenced by the page is stored as a page attachment,
        // and the img src is rewritten to that attachment's download path.
        long page = fixture.createPage("CD", "Downloads", macro("confidoc-excerpt", param("serviceId", http) + param("values", "[file]page.html")
                + param("type", "OWASPSafe") + param("downloadResources", "true"), null));
        String html = fixture.get("/pages/viewpage.action?pageId=" + page, "user1");
        assertTrue(html.contains("<img src=\"" + fixture.baseUrl + "/download/attachments/" + page + "/1pic.png\">"), html);
        assertEquals("image/png", fixture.getBytes("/download/attachments/" + page + "/1pic.png", "user1").headers().firstValue("Content-Type").orElse(""));
    }

    @Test
    void fetcherReturnsTheRawResource() throws Exception {
        HttpResponse<byte[]> raw = fixture.getBytes("/plugins/servlet/confidoc/fetcher?serviceId=" + http + "&params=%5Bfile%5Dpic.png", "user1");
        assertEquals("image/png", raw.headers().firstValue("Content-Type").orElse(""));
        // The fetcher must return the served bytes unchanged, including the non-ASCII PNG header
        // bytes.
        assertArrayEquals(FILES.get("pic.png")[1].getBytes(StandardCharsets.ISO_8859_1), raw.body());
        // A contentType parameter replaces the content type the source sent.
        assertTrue(fixture.getBytes("/plugins/servlet/confidoc/fetcher?serviceId=" + http + "&contentType=text/plain&params=%5Bfile%5Dapp.js", "user1")
                .headers().firstValue("Content-Type").orElse("").startsWith("text/plain"));
    }

    static String export(String type, String fields, String headers) {
        // paramValues carries the macro values Base64-encoded. With the Oslo filter and age sort,
        // every export lists Ann and then Cid.
        return "/plugins/confidoc/export.action?" + query("pageId", "0", "serviceId", http, "root", "data.people", "sort", "age", "filter", "city:Oslo",
                "fields", fields, "headers", headers, "t", type, "paramValues", java.util.Base64.getEncoder().encodeToString("[file]people.json".getBytes()));
    }

    @Test
    void exportGivesCsvXlsAndText() throws Exception {
        HttpResponse<byte[]> csv = fixture.getBytes(export("csv", "name,age", "Name,Age"), "user1");
        // The CSV starts with a UTF-8 byte order mark, uses the given header labels, and has one
        // line per exported person.
        assertEquals("\uFEFFName,Age\nAnn,31\nCid,40\n", new String(csv.body(), StandardCharsets.UTF_8));
        // The response is answered from the export servlet path, not from the action path in the
        // request.
        assertEquals("/plugins/servlet/confidoc/export", csv.uri().getPath());
        // Only the start of the XLS file is compared with the fixed leading bytes of the binary
        // spreadsheet format.
        assertArrayEquals(new byte[]{(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0}, Arrays.copyOf(fixture.getBytes(export("xls", "name", ""), "user1").body(), 4));
        String text = fixture.get(export("text", "", ""), "user1");
        // Empty fields and headers export every field: one header line plus the two Oslo people.
        // The header is compared as a set because key order is not fixed.
        assertEquals(3, text.split("\n").length, text);
        assertEquals(java.util.Set.of("name", "age", "city", "born", "site"), java.util.Set.of(text.split("\n")[0].split(",")), text);
    }

    @Test
    void globalsAreSavedByTheAdministratorAndShownToPermittedUsers() throws Exception {
        fixture.send("POST", "/plugins/servlet/confidoc/globals?subAction=save&name=greeting&value=Hello&restrictions=user1", "admin", null);
        fixture.send("POST", "/plugins/servlet/confidoc/globals?subAction=save&name=secret&value=Hidden&restrictions=admin", "admin", null);
        // This save is sent by user1, and the globals list checked below does not contain "other".
        fixture.send("POST", "/plugins/servlet/confidoc/globals?subAction=save&name=other&value=x", "user1", null);
        assertTrue(new JSONObject(fixture.get("/plugins/servlet/confidoc/globals", "user1")).getJSONArray("globals")
                .similar(new JSONArray().put(new JSONObject().put("name", "greeting").put("value", "Hello").put("restrictions", "user1"))));
        long page = fixture.createPage("CD", "Globals", "<p>" + macro("confidoc-globals", param("vars", "greeting"), null) + "|"
                + macro("confidoc-globals", param("vars", "secret"), null) + "</p>" + macro("confidoc-globals", param("vars", "*"), null));
        String user = fixture.get("/pages/viewpage.action?pageId=" + page, "user1");
        // A restricted global renders as nothing for user1, and the "*" form shows user1 a notice
        // instead of the table.
        assertTrue(user.contains("<p>Hello|</p>") && user.contains("Only users with administrative permissions"), user);
        String editor = admin("/pages/viewpage.action?pageId=" + page);
        // For admin the "*" form lists every global and includes a save form for editing them.
        assertTrue(editor.contains("<td>secret</td><td>Hidden</td>") && editor.contains("name=\"subAction\" value=\"save\""), editor);
        fixture.send("POST", "/plugins/servlet/confidoc/globals?subAction=remove&name=secret", "admin", null);
        assertFalse(admin("/pages/viewpage.action?pageId=" + page).contains("Hidden"));
    }

    @Test
    void attachmentsParamsRenderActionAndAnchor() throws Exception {
        long page = fixture.createPage("CD", "Files", "<p>people</p>");
        String id = new JSONObject(fixture.attach(page, "people.json", "application/json", PEOPLE.getBytes(StandardCharsets.UTF_8))).getJSONArray("results").getJSONObject(0).getString("id");
        // Attachment options use the form pageId:attachmentId as their value.
        assertTrue(fixture.get("/plugins/servlet/confidoc/attachments?pageId=" + page, "user1").contains("<option value=\"" + page + ":" + id + "\">people.json</option>"));
        // The params servlet preselects the saved attachment for the local file source, fills a
        // query box for the search source, and splits the HTTP source's [file] value into its
        // cr_field_file field.
        assertTrue(fixture.get("/plugins/servlet/confidoc/params?type=" + files + "&params=" + page + ":" + id, "user1").contains("value=\"" + page + ":" + id + "\" selected=\"selected\""));
        assertTrue(fixture.get("/plugins/servlet/confidoc/params?type=" + search + "&params=abc", "user1").contains("Search query <input type=\"text\" name=\"query\" value=\"abc\""));
        assertTrue(fixture.get("/plugins/servlet/confidoc/params?type=" + http + "&params=%5Bfile%5Dx.json", "user1").contains("name=\"cr_field_file\" value=\"x.json\""));
        FILES.put("other.json", new String[]{"application/json", "{\"data\":{\"people\":[{\"name\":\"Zed\"}]}}"});
        // enableLookup makes the list render a form with hidden pageId, viewType and bodyHash
        // inputs. The anchor macro wraps its body in a div with the given id.
        String html = view("Lookup", list("serviceId", http, "values", "[file]people.json", "root", "data.people", "enableLookup", "true", "<p>R [entry.name]</p>")
                + macro("confidoc-excerpt-anchor", param("anchorId", "top"), "<p>anchored</p>"));
        assertTrue(html.contains("<div id=\"top\"><p>anchored</p></div>"), html);
        Matcher form = Pattern.compile("name=\"pageId\" value=\"(\\d+)\"/><input type=\"hidden\" name=\"viewType\" value=\"list\"/><input type=\"hidden\" name=\"bodyHash\" value=\"(\\w+)\"").matcher(html);
        assertTrue(form.find(), html);
        // Sending the captured form values back to render.action with a different cr_field_file
        // re-renders the same list body against other.json, so only Zed appears.
        String rendered = fixture.get("/plugins/confidoc/render.action?pageId=" + form.group(1) + "&viewType=list&bodyHash=" + form.group(2) + "&cr_field_file=other.json", "user1");
        assertEquals("R Zed", texts(rendered, "<p>([^<]+)</p>"), rendered);
    }

    @Test
    void macroParamsListsThePagesAttachments() throws Exception {
        long page = fixture.createPage("CD", "Two files", "<p>two</p>");
        long a = new JSONObject(fixture.attach(page, "a.txt", "text/plain", "a".getBytes())).getJSONArray("results").getJSONObject(0).getLong("id");
        fixture.attach(page, "b.txt", "text/plain", "b".getBytes());
        // Attaching b.txt a second time adds version 2, and the listing is expected to show one
        // entry per file name at its latest version.
        long b = new JSONObject(fixture.attach(page, "b.txt", "text/plain", "b2".getBytes())).getJSONArray("results").getJSONObject(0).getLong("id");
        JSONArray list = new JSONArray(fixture.get("/plugins/servlet/confidoc/macro-params?pageId=" + page, "user1"));
        assertTrue(list.similar(new JSONArray().put(new JSONObject().put("id", a).put("name", "a.txt").put("version", 1))
                .put(new JSONObject().put("id", b).put("name", "b.txt").put("version", 2))), list.toString());
    }

    @Test
    void viewerAnswersTheAttachmentAndShowsIt() throws Exception {
        long page = fixture.createPage("CD", "Viewed", "<p>viewed</p>");
        String id = new JSONObject(fixture.attach(page, "pic.png", "image/png", "png".getBytes())).getJSONArray("results").getJSONObject(0).getString("id");
        JSONObject json = new JSONObject(fixture.get("/plugins/servlet/confidoc/viewer?attachmentId=" + id, "user1"));
        // Without show the viewer answers JSON holding the attachment's download URL, which must
        // serve the stored bytes.
        assertEquals(fixture.baseUrl + "/download/attachments/" + page + "/pic.png", json.getString("url"), json.toString());
        assertEquals("png", new String(fixture.getBytes(json.getString("url").substring(fixture.baseUrl.length()), "user1").body()));
        String html = fixture.get("/plugins/servlet/confidoc/viewer?show=true&attachmentId=" + id, "user1");
        // With show=true the same URL is embedded in an iframe.
        assertTrue(html.contains("<iframe class=\"confidoc-viewer\" src=\"" + json.getString("url") + "\">"), html);
        // An unknown attachment id gives 404.
        assertEquals(404, fixture.send("GET", "/plugins/servlet/confidoc/viewer?attachmentId=999999", "user1", null).statusCode());
    }

    @Test
    void queryServiceOfTheHost() throws Exception {
        IConfiDocDataQueryService service = fixture.host.get(IConfiDocDataQueryService.class);
        assertEquals("People", service.getConfigurations().get(http));
        // For the HTTP source the service returns the served text unchanged.
        assertEquals(PEOPLE, service.requestData(http, Map.of("file", "people.json"), false));
        // The DB rows come back as a JSON array, so they are wrapped in an object before parsing.
        assertTrue(new JSONObject("{\"rows\":" + service.requestData(db, Map.of("not", "Oslo"), false) + "}").getJSONArray("rows").toString().contains("\"NAME\":\"Bob\""));
        fixture.createPage("CD", "Queried", "<p>Queried words</p>");
        // The search source is expected to find the page just created by its body words and return
        // its title.
        assertEquals("Queried", new JSONArray(service.requestData(search, Map.of("query", "Queried words"), false)).getJSONObject(0).getString("title"));
    }

    @Test
    void localSourcesPagesAttachmentsAndSearch() throws Exception {
        long page = fixture.createPage("CD", "Local source", "<p>Local words</p>");
        String id = new JSONObject(fixture.attach(page, "note.txt", "text/plain", "note text".getBytes())).getJSONArray("results").getJSONObject(0).getString("id");
        // The page source takes "space:title". The file source lists a page's attachments given
        // its id, or shows one attachment given "pageId:attachmentId". The search source takes
        // query words.
        String html = view("Local views", macro("confidoc-excerpt", param("serviceId", pages) + param("values", "CD:Local source"), null)
                + list("serviceId", files, "values", String.valueOf(page), "<p>file [entry.name] [entry.contentType]</p>")
                + macro("confidoc-excerpt", param("serviceId", files) + param("values", page + ":" + id), null)
                + list("serviceId", search, "values", "Local words", "<p>found [entry.title]</p>"));
        assertTrue(html.contains("<span><p>Local words</p></span>") && html.contains("<p>file note.txt text/plain</p>"), html);
        assertTrue(html.contains("<span>note text</span>") && html.contains("<p>found Local source</p>"), html);
    }

    @Test
    void applicationLinkSourcesReachTheHostsJira() throws Exception {
        // Links the host's Jira and keeps the link id that the application-link sources are saved
        // with.
        String link = HostRunner.linkJira(fixture.host).getId().toString();
        JiraServer jira = fixture.host.get(JiraServer.class);
        jira.create("PRJ", new JSONObject().put("summary", "Fix login"));
        // The first created issue becomes PRJ-1 and keeps the default status, while PRJ-2 is set
        // to Done.
        jira.create("PRJ", new JSONObject().put("summary", "Add export").put("status", "Done"));
        String rest = fixture.baseUrl + "/jira/rest/api/latest/";
        // Three sources share the link: a JQL search written with [(JQL)], a lookup by issue key
        // with [KEY], and the same search written with [JQL]. Each placeholder is filled from a
        // macro value that starts with the same bracket text.
        String byJql = save("configName", "Issues", "configType", "AL-", "appLinkId", link, "configUrl", rest + "search?jql=[(JQL)]");
        String byKey = save("configName", "Issue", "configType", "AL-", "appLinkId", link, "configUrl", rest + "issue/[KEY]");
        String seeded = save("configName", "Issues as seeded", "configType", "AL-", "appLinkId", link, "configUrl", rest + "search?jql=[JQL]");
        String html = view("Jira", list("serviceId", byJql, "values", "[(JQL)]project = PRJ AND status = Open", "root", "issues", "<p>[entry.key] [entry.fields.summary]</p>")
                + macro("confidoc-table", param("serviceId", byKey) + param("values", "[KEY]PRJ-2"), field("fields.status.name", "label", "Status"))
                + list("serviceId", seeded, "values", "[JQL]project = PRJ AND status = Done", "root", "issues", "<p>[entry.key] as seeded</p>"));
        // The Open filter must keep PRJ-1 and drop PRJ-2, whose summary is Add export.
        assertTrue(html.contains("<p>PRJ-1 Fix login</p>") && !html.contains("Add export"), html);
        // The key lookup shows PRJ-2's nested status name, and the search written with [JQL] finds
        // the Done issue.
        assertTrue(html.contains(">Done</span>") && html.contains("<p>PRJ-2 as seeded</p>"), html);
        // The stored configuration keeps the application link id it was saved with.
        assertEquals(link, fixture.host.get(ConfiDocConfigManager.class).load(byJql).getAppLinkId());
    }
}
