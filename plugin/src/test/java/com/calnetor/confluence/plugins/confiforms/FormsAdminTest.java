/*
 * Drives the forms' administration screens and REST endpoints over HTTP against a host started
 * once for the whole class. Before the host starts, a local stub web service on a free port is set
 * up: it answers /colors.json with two items and "{}" to any other path, and records every request
 * for the migration test. An in-memory H2 database holds fruit and city tables, which the database
 * connections query. The host, the stub, the database, the recorded requests and the
 * cookie-keeping client are all static and outlive single tests. Each test therefore creates its
 * own named connections, spaces and pages.
 */
package com.calnetor.confluence.plugins.confiforms;

import static host.HostFixture.macro;
import static host.HostFixture.param;
import static host.HostFixture.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.calnetor.confluence.plugins.confiforms.action.config.VarConfig;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.calnetor.confluence.plugins.confiforms.util.MacroUtils;
import com.sun.net.httpserver.HttpServer;

import host.HostFixture;
import host.HostRunner;

import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The forms' administration through the running host, as admin: settings, connections, mappings, Jira issue mapping, cloud migration. */
class FormsAdminTest {
    /**
     * Path prefix of the administrator actions; USER below is the prefix of the actions under
     * /plugins.
     */
    static final String ADMIN = "/admin/plugins/confiforms/";
    static final String USER = "/plugins/confiforms/";
    static HostFixture fixture;
    static HttpServer service;
    /**
     * Thread-safe, because the stub's handler thread adds to it while a test thread reads it.
     */
    static final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * The CookieManager keeps the session cookie the host sets, so later requests reuse the
     * session.
     */
    static final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    /**
     * Kept open for the whole class. Together with DB_CLOSE_DELAY=-1, this keeps the in-memory
     * database alive, so the host, connecting to jdbc:h2:mem:cfadmin in the same JVM, sees the
     * tables created here.
     */
    static Connection db;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port; serviceUrl reads the real port back.
        service = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        service.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            // Only the exact path /colors.json gets the item list; a request with a query string
            // gets "{}".
            byte[] answer = path.equals("/colors.json") ? "{\"data\":{\"items\":[{\"id\":\"r\",\"name\":\"Red\"},{\"id\":\"g\",\"name\":\"Green\"}]}}"
                    .getBytes(StandardCharsets.UTF_8) : "{}".getBytes(StandardCharsets.UTF_8);
            // Each request is recorded as "method path token body", for example "POST /x t-42
            // {..}". A missing Auth-Token header shows as "null".
            received.add(exchange.getRequestMethod() + " " + path + " " + exchange.getRequestHeaders().getFirst("Auth-Token") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The body length is sent up front because the answer is already in bytes.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        service.start();
        // Set before the host is created, and cleared in stop so other test classes do not inherit
        // it.
        System.setProperty("confiforms.reportsUrl", serviceUrl());
        fixture = new HostFixture();
        // The linked Jira is what the jira fields, the issue mapping and the "Application link:
        // Jira" check depend on.
        HostRunner.linkJira(fixture.host);
        db = DriverManager.getConnection("jdbc:h2:mem:cfadmin;DB_CLOSE_DELAY=-1", "sa", "");
        // H2 runs the semicolon-separated statements in one call, leaving fruit with 3 rows and
        // city with 2.
        db.createStatement().execute("CREATE TABLE fruit(id INT PRIMARY KEY, name VARCHAR(20)); INSERT INTO fruit VALUES (1, 'Apple'), (2, 'Banana'), (3, 'Cherry');"
                + "CREATE TABLE city(code VARCHAR(5), title VARCHAR(20)); INSERT INTO city VALUES ('OSL', 'Oslo'), ('ROM', 'Rome')");
    }

    @AfterAll
    static void stop() throws Exception {
        fixture.close();
        service.stop(0);
        db.close();
        System.clearProperty("confiforms.reportsUrl");
    }

    static String serviceUrl() {
        return "http://localhost:" + service.getAddress().getPort();
    }

    /** A request with the session cookie the host gave before; a form body is posted. */
    static HttpResponse<String> send(String path, String user, String form) throws Exception {
        // Every request uses Basic authentication with the fixed password "pw"; only the user name
        // varies.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(fixture.baseUrl + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":pw").getBytes(StandardCharsets.UTF_8)));
        // A non-null form makes the request a url-encoded POST; otherwise it is a GET.
        if (form != null) {
            request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static String get(String path) throws Exception {
        HttpResponse<String> response = send(path, "admin", null);
        // The body is given as the failure message, so an unexpected status shows what the host
        // answered.
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    /** The security token the admin screen gives to its forms. */
    static String token() throws Exception {
        // Each call loads the config screen again, giving a fresh token, which the settings test
        // shows is needed after every save.
        Matcher token = Pattern.compile("name=\"atl_token\" value=\"([^\"]+)\"").matcher(get(ADMIN + "config.action"));
        assertTrue(token.find());
        return token.group(1);
    }

    static String saveDbConnection(String... fields) throws Exception {
        // The fixed fields point the connection at the same H2 database the test filled; the
        // caller's pairs add the name and the queries.
        HttpResponse<String> response = send(ADMIN + "dbconfigupdate.action", "admin", query("atl_token", token(), "configConnectionUrl", "jdbc:h2:mem:cfadmin",
                "configDriver", "org.h2.Driver", "configUsername", "sa") + "&" + query(fields));
        // A successful save redirects, so 302 is expected; the Location header is returned for
        // checking, for example a value ending in config.action?tab=db.
        assertEquals(302, response.statusCode());
        return response.headers().firstValue("Location").orElse("");
    }

    static String dbId(String name) throws Exception {
        // Finds the table row whose first cell is the name, then the first loaddbconfig link after
        // it; DOTALL lets the lazy .*? cross line breaks. The name enters the pattern unescaped,
        // so it must be plain text.
        Matcher id = Pattern.compile("<tr><td>" + name + "</td>.*?loaddbconfig.action\\?id=([^\"&]+)", Pattern.DOTALL).matcher(get(ADMIN + "config.action"));
        assertTrue(id.find(), name);
        return id.group(1);
    }

    @Test
    void settingsAreSavedFromTheAdminScreenWithItsToken() throws Exception {
        String token = token();
        assertEquals(302, send(ADMIN + "confiformssettings.action", "admin", query("atl_token", token, "parameter", "maxRecordsInView", "paramState", "50")).statusCode());
        assertTrue(get(ADMIN + "config.action").contains("name=\"paramState\" value=\"50\""));
        // Reusing a token that was already spent on a save is rejected with a redirect flagged
        // invalidToken=true.
        HttpResponse<String> stale = send(ADMIN + "confiformssettings.action", "admin", query("atl_token", token, "parameter", "maxRecordsInView", "paramState", "7"));
        assertTrue(stale.headers().firstValue("Location").orElse("").endsWith("config.action?invalidToken=true"));
        assertTrue(get(ADMIN + "config.action?invalidToken=true").contains("security token is missing or out of date"));
        // The non-admin user1 is refused the admin screen outright.
        assertEquals(403, send(ADMIN + "config.action", "user1", null).statusCode());
    }

    @Test
    void dbConnectionsAreAddedEditedAndMappedToEntries() throws Exception {
        assertTrue(saveDbConnection("configName", "Fruits", "configQueryName0", "All", "configQuery0", "SELECT id, name FROM fruit ORDER BY id",
                "configQueryName1", "Bs", "configQuery1", "SELECT id, name FROM fruit WHERE name LIKE 'B%'").endsWith("config.action?tab=db"));
        // The same connection is saved twice: first as Towns, then, with its id, as Cities. The
        // screen check below proves the edit renamed it rather than adding a second one.
        saveDbConnection("configName", "Towns", "configQueryName0", "", "configQuery0", "SELECT code, title FROM city", "configRestrictions", "admin");
        saveDbConnection("configId", dbId("Towns"), "configName", "Cities", "configQueryName0", "", "configQuery0", "SELECT code, title FROM city", "configRestrictions", "admin");
        String screen = get(ADMIN + "config.action?tab=db");
        // Cities is listed before Fruits, which is alphabetical order rather than the order they
        // were saved in.
        assertTrue(screen.indexOf("<td>Cities</td>") < screen.indexOf("<td>Fruits</td>") && !screen.contains("<td>Towns</td>"), screen);
        String fruits = dbId("Fruits");
        assertTrue(get(ADMIN + "loaddbconfig.action?id=" + fruits).contains("name=\"configQuery1\">SELECT id, name FROM fruit WHERE name LIKE 'B%'"));
        // The query is picked by the signature of its name, so "Bs" returns Banana and not Apple.
        String bs = get(USER + "showdbtoregentrymapping.action?id=" + fruits + "&queryId=" + MacroUtils.signature("Bs"));
        assertTrue(bs.contains("Banana") && !bs.contains("Apple"), bs);
        // An unknown query id still yields rows, including Cherry, which the Bs query would
        // exclude.
        assertTrue(get(USER + "showdbtoregentrymapping.action?id=" + fruits + "&queryId=unknown").contains("Cherry"));
        // After the Fruits row, a cell begins with two three-letter words and a digit, such as
        // "Mon Jan 5".
        assertTrue(Pattern.compile("<td>Fruits</td>.*?</td>\\s*<td>\\w{3} \\w{3} \\d", Pattern.DOTALL).matcher(get(ADMIN + "config.action")).find());
        // Cities has the admin restriction, so user1 gets the administrator message instead of
        // rows.
        assertTrue(send(USER + "showdbtoregentrymapping.action?id=" + dbId("Cities"), "user1", null).body().startsWith("You must have Confluence administrator"));
        assertEquals("Configuration was not found. Configuration id is incorrect", get(USER + "showdbtoregentrymapping.action?id=nothing").trim());
    }

    @Test
    void variablesAreListedByNameAndShownForEdit() throws Exception {
        StorageManager storage = fixture.host.get(StorageManager.class);
        VarConfig zone = new VarConfig();
        zone.setId("v1");
        zone.setName("zone");
        zone.setVariableValue("Europe");
        VarConfig area = new VarConfig();
        area.setId("v2");
        area.setName("area");
        area.setVariableValue("North");
        // The variables are written straight into Bandana storage as XML, zone first, bypassing
        // the admin screen.
        fixture.host.get(BandanaManager.class).setValue(new ConfluenceBandanaContext(), StorageManager.VAR_CONFIGS, storage.transformConfigsToXml(List.of(zone, area)));
        String screen = get(ADMIN + "config.action");
        // area is shown before zone even though zone was stored first, so the list is sorted by
        // name.
        assertTrue(screen.indexOf("<td>area</td>") < screen.indexOf("<td>zone</td>"), screen);
        assertTrue(get(ADMIN + "loadvariableconfig.action?id=v1").contains("value=\"Europe\""));
    }

    @Test
    void webServiceConnectionsAreImportedExportedAndMapped() throws Exception {
        // Both web service configs point at the local stub.
        String configs = "<list><ws-config><id>colors</id><name>Colors</name><connectionUrl>" + serviceUrl() + "</connectionUrl></ws-config>"
                + "<ws-config><id>shapes</id><name>Shapes</name><connectionUrl>" + serviceUrl() + "</connectionUrl></ws-config></list>";
        assertEquals(403, send(ADMIN + "importwsconfigs.action", "user1", query("config", configs)).statusCode());
        assertTrue(send(ADMIN + "importwsconfigs.action", "admin", query("config", configs)).body().contains("Imported successfully"));
        // The export page shows the XML escaped inside a textarea; stripping the tags and
        // unescaping makes it valid input for the import again.
        String exported = get(ADMIN + "exportwsconfigs.action").replaceAll("</?textarea[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">");
        assertTrue(exported.contains("<ws-config>") && exported.contains("<name>Shapes</name>"), exported);
        assertTrue(send(ADMIN + "importwsconfigs.action", "admin", query("config", exported, "replace", "true")).body().contains("Imported successfully"));
        // With root data.items and fieldId id, the stub's two items map to rows labeled Red and
        // Green.
        String mapping = get(USER + "showwstoregentrymapping.action?id=colors&serviceUrl=/colors.json&root=data.items&fieldId=id");
        assertTrue(mapping.contains("\"Red\"") && mapping.contains("\"Green\""), mapping);
        // A service URL containing an [entry.color] placeholder is refused with the proxy message.
        assertTrue(get(USER + "showwstoregentrymapping.action?id=colors&serviceUrl=/colors.json?c=[entry.color]").contains("proxy enabled configurations is not supported"));
        assertTrue(get(USER + "loadwsconfig.action?id=shapes").contains("Application link: Jira"));
    }

    @Test
    void formFieldsOfferTheRowsOfDbAndWebServiceConnectionsAndShowJiraIssues() throws Exception {
        send(ADMIN + "importwsconfigs.action", "admin", query("config", "<list><ws-config><id>paints</id><name>Paints</name><connectionUrl>"
                + serviceUrl() + "</connectionUrl></ws-config></list>"));
        saveDbConnection("configName", "Stock", "configQueryName0", "", "configQuery0", "SELECT id, name FROM fruit");
        fixture.send("POST", "/jira/rest/api/2/issue", "admin", "{\"fields\":{\"project\":{\"key\":\"OPS\"},\"summary\":\"Printer broken\"}}");
        String db = dbId("Stock");
        // One page carries a field of each connection kind. The dbdynamicselect uses the
        // connection's own query, the multilabel field runs its own SQL on city, and the web
        // service mapping "data.items|id|name" gives the root path, the option value and the
        // label.
        long page = fixture.createPage("FA", "Order", macro("confiform", param("formName", "order"),
                field("fruit", "dbdynamicselect", param("extras", db)) + field("cities", "dbdynamicmultilabel", param("extras", db) + param("values", "SELECT code, title FROM city"))
                        + field("color", "wsdynamicselect", param("extras", "paints") + param("values", "/colors.json") + param("mapping", "data.items|id|name"))
                        + field("issue", "jira", param("extras", "Jira")) + field("issues", "multijira", param("extras", "Jira")) + field("open", "jql", param("extras", "Jira"))));
        String html = fixture.get("/pages/viewpage.action?pageId=" + page, "admin");
        // The two spaces in the option tag match the rendered markup exactly; the city labels
        // appear HTML-escaped inside JSON.
        assertTrue(html.contains("<option  value=\"2\">Banana</option>") && html.contains("&quot;label&quot;:&quot;Rome&quot;"), html);
        assertTrue(html.contains("<option  value=\"g\">Green</option>") && html.contains("name=\"issue\"") && html.contains("appLink=\"Jira\""), html);
        fixture.send("POST", "/rest/confiforms/1.0/create/" + page + "/order", "admin", "{\"fields\":{\"fruit\":\"1\",\"issue\":\"OPS-1\",\"issues\":\"OPS-1\",\"open\":\"project = OPS\"}}");
        // A JQL field with text Jira rejects makes the create call fail with 400.
        HttpResponse<String> badJql = fixture.send("POST", "/rest/confiforms/1.0/create/" + page + "/order", "admin", "{\"fields\":{\"open\":\"nonsense\"}}");
        assertTrue(badJql.statusCode() == 400 && badJql.body().contains("JQL validation has failed"), badJql.body());
        // Records can be searched by a property of the linked issue: the OPS-1 summary starts with
        // "Printer", while "Nothing*" matches no record.
        assertTrue(fixture.get("/rest/confiforms/1.0/search/" + page + "/order/issue.summary:Printer*", "admin").contains("OPS-1"));
        assertEquals("[]", fixture.get("/rest/confiforms/1.0/search/" + page + "/order/issue.summary:Nothing*", "admin"));
    }

    static String field(String name, String type, String params) {
        // A field definition macro with the name used as its label, the given type and extra
        // parameters, and no body.
        return macro("confiform-field-definition", param("fieldName", name) + param("fieldLabel", name) + param("type", type) + params, null);
    }

    @Test
    void jiraIssueMappingListsProjectsIssueTypesAndFields() throws Exception {
        // Two SUP issues of different types, so the project offers both Bug and Task; only the Bug
        // has a priority.
        fixture.send("POST", "/jira/rest/api/2/issue", "admin", "{\"fields\":{\"project\":{\"key\":\"SUP\"},\"summary\":\"Broken\",\"issuetype\":{\"name\":\"Bug\"},\"priority\":{\"name\":\"High\"}}}");
        fixture.send("POST", "/jira/rest/api/2/issue", "admin", "{\"fields\":{\"project\":{\"key\":\"SUP\"},\"summary\":\"Laptop\",\"issuetype\":{\"name\":\"Task\"}}}");
        assertTrue(get(USER + "jiraissuemapping.action").contains("name=\"applinkName\" value=\"Jira\""));
        String types = get(USER + "jiraissuemapping.action?applinkName=Jira&projectKey=SUP");
        assertTrue(types.contains("issueType=Bug\">Bug</a>") && types.contains(">Task</a>"), types);
        String bug = get(USER + "jiraissuemapping.action?applinkName=Jira&projectKey=SUP&issueType=Bug");
        // The suggested mapping for Bug holds a priority template with the [entry.field_name]
        // placeholder, HTML-escaped in the page.
        assertTrue(bug.contains("&quot;priority&quot;: {&quot;name&quot;: &quot;Priority [entry.field_name]&quot;}"), bug);
        // With mandatoryOnly=true the optional priority field is left out.
        assertFalse(get(USER + "jiraissuemapping.action?applinkName=Jira&projectKey=SUP&issueType=Bug&mandatoryOnly=true").contains("priority"));
        assertEquals("Project key parameter 'projectKey' is missing", get(USER + "jiraissuemapping.action?applinkName=Jira").trim());
    }

    @Test
    void aSpaceMigrationUploadsTheFormsAndReportsProgress() throws Exception {
        // A new token is fetched for each setting because a token works for one save only.
        for (String[] setting : new String[][]{{"apiToken", "t-42"}, {"confiFormsServer", serviceUrl()}}) {
            send(ADMIN + "confiformssettings.action", "admin", query("atl_token", token(), "parameter", setting[0], "paramState", setting[1]));
        }
        long page = fixture.createPage("MIG", "Contacts", FormsRestApiTest.form("contacts"));
        fixture.send("POST", "/rest/confiforms/1.0/create/" + page + "/contacts", "admin", "{\"fields\":{\"name\":\"Ann\"}}");
        fixture.send("POST", "/rest/confiforms/1.0/create/" + page + "/contacts", "admin", "{\"fields\":{\"name\":\"Bob\"}}");
        // Only an admin may start the migration.
        assertEquals(403, fixture.send("POST", "/admin/migration?spaceKey=MIG", "user1", null).statusCode());
        String transferId = new JSONObject(fixture.send("POST", "/admin/migration?spaceKey=MIG", "admin", null).body()).getString("transferId");
        // The upload of the form's records is the recorded POST to the raw endpoint for this page
        // and form.
        String upload = received.stream().filter(r -> r.startsWith("POST /rest/api/v1/raw/" + page + "/contacts?")).findFirst().orElse("");
        // The spaces around t-42 anchor it as the recorded Auth-Token field, proving the saved
        // apiToken was sent with both records.
        assertTrue(upload.contains(" t-42 ") && upload.contains("Ann") && upload.contains("Bob"), String.join("\n", received));
        // The progress report must match the recorded line exactly, including an empty body after
        // the token.
        assertTrue(received.contains("POST /rest/api/v1/progress-report/" + transferId + "?hasErrors=false&totalPages=6 t-42 "), String.join("\n", received));
        // The migration stores, under the transfer id, app data mapping the page id to itself.
        assertEquals(Map.of(String.valueOf(page), String.valueOf(page)).toString(), new JSONObject(fixture.host.get(AppCloudMigrationGateway.class)
                .getAppData(transferId, "confluence-page")).toMap().toString());
        // The config screen lists the transfer id at the start of an item.
        assertTrue(get(ADMIN + "config.action").contains("<li>" + transferId + " ("));
    }
}
