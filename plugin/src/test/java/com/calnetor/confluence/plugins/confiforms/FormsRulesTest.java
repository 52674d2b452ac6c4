/*
 * Checks the IFTTT rules a form runs when the running host saves, modifies or deletes an entry
 * through the REST API. Each test builds a form page in space RS holding text fields and rule
 * macros, creates entries with create(), whose _debug=true flag makes the answer carry a _stats
 * array with one record (action, result) for each rule that ran, and then looks for the rule's
 * effect. Effects are read back from the host's mail server, Workbox, Jira server, local HTTP
 * servers, an in-memory H2 database or the entries of another form. One host is shared by every
 * test, so web service and database configurations saved by one test stay in it. Mail is queued,
 * so tests flush the "mail" queue before reading sent mail.
 */
package com.calnetor.confluence.plugins.confiforms;

import static host.HostFixture.macro;
import static host.HostFixture.param;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.mail.Email;

import com.calnetor.confluence.plugins.confiforms.action.config.DBConfig;
import com.calnetor.confluence.plugins.confiforms.action.config.WSConfig;
import com.calnetor.confluence.plugins.confiforms.service.StorageManager;
import com.sun.net.httpserver.HttpServer;

import host.HostFixture;
import host.HostRunner;
import host.JiraServer;
import host.MailServer;
import host.Workbox;

import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** IFTTT rules of a form run by the running host when an entry is saved or deleted through the REST API. */
class FormsRulesTest {
    /**
     * Shared by every test of the class; configurations and pages saved by one test stay for the
     * others.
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

    /** A form with the fields name, email and city whose body holds the rules. */
    static long formPage(String title, String form, String rules) throws Exception {
        String fields = "";
        // Four text fields, with label equal to name; tests that need more append further field
        // definitions through the rules argument.
        for (String field : new String[]{"name", "email", "city", "number"}) {
            fields += macro("confiform-field-definition", param("fieldName", field) + param("fieldLabel", field) + param("type", "text"), null);
        }
        // The rules go into the form body after the field definitions.
        return fixture.createPage("RS", title, macro("confiform", param("formName", form), fields + rules));
    }

    static String rule(String action, String event, String params, String body) {
        // Builds a confiform-ifttt macro; the extra params are appended after action and event,
        // and body may be null for rules without one.
        return macro("confiform-ifttt", param("action", action) + param("event", event) + params, body);
    }

    /** A body the rule reads as it is (a code macro). */
    static String code(String text) {
        // CDATA keeps the JSON and script text unescaped, so placeholders such as [entry.name]
        // reach the rule literally.
        return "<ac:structured-macro ac:name=\"code\"><ac:plain-text-body><![CDATA[" + text + "]]></ac:plain-text-body></ac:structured-macro>";
    }

    /** Creates the entry as admin; the answer with the rules run (_stats). */
    static JSONObject create(long page, String form, String fields) throws Exception {
        // _debug=true is what makes the answer include the _stats array.
        HttpResponse<String> response = fixture.send("POST", "/rest/confiforms/1.0/create/" + page + "/" + form + "?_debug=true", "admin", "{\"fields\":" + fields + "}");
        // Fails here with the body shown when the create itself is refused.
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    @Test
    void mailNotificationAndTaskAreSentAndARuleWhoseConditionFailsIsNot() throws Exception {
        // Four onCreated rules; the second one carries condition city:Rome, which an Oslo entry
        // does not meet.
        long page = formPage("Mails", "mails", rule("Send Email", "onCreated", param("who", "[entry.email]") + param("title", "Hello [entry.name]"), "<p>Welcome [entry.name]</p>")
                + rule("Send Email", "onCreated", param("who", "[entry.email]") + param("title", "Rome [entry.name]") + param("condition", "city:Rome"), "<p>x</p>")
                + rule("Send Notification", "onCreated", param("who", "user1") + param("title", "New [entry.name]"), "<p>From [entry.city]</p>")
                + rule("Create Task", "onCreated", param("who", "user1") + param("title", "Call [entry.name]"), "<p>Soon</p>"));
        JSONObject saved = create(page, "mails", "{\"name\":\"Ann\",\"email\":\"ann@example.com\",\"city\":\"Oslo\"}");
        // Three records, not four: the email rule whose condition fails does not run.
        assertEquals(3, saved.getJSONArray("_stats").length(), saved.toString());
        // Mail goes out through a task queue, so it is flushed before MailServer is read.
        fixture.host.get(MultiQueueTaskManager.class).flush("mail");
        List<Email> sent = MailServer.getSent();
        assertTrue(sent.stream().anyMatch(m -> "ann@example.com".equals(m.getTo()) && "Hello Ann".equals(m.getSubject()) && m.getBody().contains("Welcome Ann")));
        // No mail whose subject starts with Rome, the conditional rule's title.
        assertFalse(sent.stream().anyMatch(m -> m.getSubject().startsWith("Rome")));
        Workbox workbox = fixture.host.get(Workbox.class);
        assertTrue(workbox.getNotifications("user1").stream().anyMatch(n -> "New Ann".equals(n.getTitle()) && n.getDescription().contains("From Oslo")));
        assertTrue(workbox.getTasks("user1").stream().anyMatch(t -> "Call Ann".equals(t.getTitle())));
    }

    @Test
    void jiraIssueIsCreatedUpdatedAndReadOverTheApplicationLinkAndAnInsightObjectIsCreated() throws Exception {
        // Links the host to the Jira server before the page is made, since all four rules go
        // through that link ("Jira").
        HostRunner.linkJira(fixture.host);
        // resultName "issue" stores this rule's result as iftttResult_issue, which the later rules
        // put into their title.
        long page = formPage("Issues", "issues", rule("Create JIRA Issue", "onCreated", param("who", "Jira") + param("resultName", "issue"),
                code("{\"fields\":{\"project\":{\"key\":\"CF\"},\"summary\":\"[entry.name] asks\"}}"))
                + rule("Update JIRA Issue", "onCreated", param("who", "Jira") + param("title", "[entry.iftttResult_issue]"), code("{\"fields\":{\"city\":\"[entry.city]\"}}"))
                + rule("Create Insight Object", "onCreated", param("who", "Jira"), code("{\"objectTypeId\":1,\"label\":\"[entry.name]\"}"))
                + rule("AppLink service", "onCreated", param("who", "Jira") + param("title", "/rest/api/2/issue/[entry.iftttResult_issue]") + param("extras", "GET"), null));
        JSONObject saved = create(page, "issues", "{\"name\":\"Ann\",\"city\":\"Oslo\"}");
        // The first record belongs to the create rule, and its result is the new issue's key.
        String key = saved.getJSONArray("_stats").getJSONObject(0).getString("result");
        JSONObject fields = fixture.host.get(JiraServer.class).get(key).getJSONObject("fields");
        assertEquals("Ann asks", fields.getString("summary"));
        // The update rule, run after the create one, set city from the entry.
        assertEquals("Oslo", fields.getString("city"));
        assertTrue(fixture.host.get(JiraServer.class).getObjects().stream().anyMatch(o -> "Ann".equals(o.optString("label"))));
        // The fourth record is the AppLink GET of the issue; its result holds the issue's data
        // including Oslo.
        assertTrue(saved.getJSONArray("_stats").getJSONObject(3).getString("result").contains("Oslo"), saved.toString());
    }

    @Test
    void requestAndWebServiceRequestReachALocalServer() throws Exception {
        // The handler runs on the server's threads while the test reads the list, hence a
        // thread-safe list.
        List<String> received = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
            // The length is the byte count of the answer, so the client reads exactly that body.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort();
            WSConfig ws = new WSConfig();
            ws.setId("ws1");
            ws.setName("Local");
            ws.setConnectionUrl(url);
            // Saves a web service configuration named ws1 whose base URL is the local server, so
            // the WebService rule can refer to it by id.
            fixture.host.get(StorageManager.class).saveWsConfigs(Collections.singletonList(ws));
            // extras gives the method (PUT); the second rule calls ws1 with a path relative to its
            // URL and stores the answer as ws; the third sends that stored answer on.
            long page = formPage("Hooks", "hooks", rule("Make request", "onCreated", param("title", url + "/hook") + param("extras", "PUT"), code("{\"name\":\"[entry.name]\"}"))
                    + rule("WebService Request", "onCreated", param("who", "ws1") + param("title", "/people?city=[entry.city]") + param("resultName", "ws"), null)
                    + rule("Make request", "onCreated", param("title", url + "/after"), code("[entry.iftttResult_ws]")));
            create(page, "hooks", "{\"name\":\"Ann\",\"city\":\"Oslo\"}");
            assertTrue(received.contains("PUT /hook {\"name\":\"Ann\"}"), received.toString());
            // The trailing space is the empty body of the GET.
            assertTrue(received.contains("GET /people?city=Oslo "), received.toString());
            // The third rule names no method in extras and is expected to send POST, with the web
            // service's answer as body.
            assertTrue(received.contains("POST /after {\"ok\":true}"), received.toString());
        } finally {
            // Stops the server in finally, so a failed assertion does not leave it listening.
            server.stop(0);
        }
    }

    @Test
    void aWebServiceRequestThroughAProxyWithItsOwnUserAnswersTheTargetsNtlmChallenge() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        HttpServer proxy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        proxy.createContext("/", exchange -> {
            // Records only the first word of Authorization, the scheme, and treats a request
            // without it as the first attempt.
            String toTarget = exchange.getRequestHeaders().getFirst("Authorization");
            received.add(exchange.getRequestURI() + " " + (toTarget == null ? null : toTarget.split(" ")[0]));
            exchange.getResponseHeaders().add("WWW-Authenticate", "NTLM");
            // Without Authorization the proxy answers 401 with an NTLM challenge, with it 200; -1
            // means no response body.
            exchange.sendResponseHeaders(toTarget == null ? 401 : 200, -1);
            exchange.close();
        });
        proxy.start();
        // These JVM-wide properties send the host's plain HTTP through the local proxy, and
        // http.proxyUser names a proxy user.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
        System.setProperty("http.proxyUser", "p");
        try {
            WSConfig ws = new WSConfig();
            ws.setId("behindProxy");
            ws.setConnectionUrl("http://target.test");
            ws.setUsername("u");
            ws.setPassword("pw");
            ws.setDomain("CORP");
            fixture.host.get(StorageManager.class).saveWsConfigs(Collections.singletonList(ws));
            // Credentials and a domain are given to the web service; target.test is reached only
            // through the proxy.
            create(formPage("Proxied", "proxied", rule("WebService Request", "onCreated", param("who", "behindProxy") + param("title", "/people"), null)), "proxied", "{\"name\":\"Ann\"}");
            // The retried request carries the full target URL and an NTLM Authorization header, so
            // the target's challenge was answered.
            assertTrue(received.contains("http://target.test/people NTLM"), received.toString());
        } finally {
            // The proxy properties are JVM-wide, so they are cleared in finally to keep later
            // tests off the proxy.
            for (String name : new String[]{"http.proxyHost", "http.proxyPort", "http.proxyUser"}) {
                System.clearProperty(name);
            }
            proxy.stop(0);
        }
    }

    @Test
    void entriesAreCreatedCopiedNumberedAuditedAndCopiedToADatabase() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive across connections, so the
        // host's own connection sees the table created here.
        try (Connection db = DriverManager.getConnection("jdbc:h2:mem:rules;DB_CLOSE_DELAY=-1")) {
            db.createStatement().execute("CREATE TABLE people (name VARCHAR(50), city VARCHAR(50), number VARCHAR(10))");
            DBConfig config = new DBConfig();
            config.setId("db1");
            config.setName("People");
            config.setDriver("org.h2.Driver");
            config.setConnectionUrl("jdbc:h2:mem:rules;DB_CLOSE_DELAY=-1");
            fixture.host.get(StorageManager.class).saveDbConfig(config);
            // The log form's own rule sets city Rome on entries matching name:Bob whenever an
            // entry is created in it.
            long log = formPage("Log", "log", rule("Update ConfiForms entries by filter", "onCreated", param("additionalExtras", "name:Bob"), code("{\"city\":\"Rome\"}")));
            // Creating Bob fires that rule, which is where the Rome checked below comes from.
            create(log, "log", "{\"name\":\"Bob\"}");
            // Rules, in _stats order: next number into "number", a new log entry, a copy of the
            // entry to the log, a copy to the people table through db1, and an audit record.
            long page = formPage("People", "people", rule("Generate next number", "onCreated", param("title", "number"), null)
                    + rule("Create ConfiForms Entry", "onCreated", param("title", "log") + param("extras", log), code("{\"name\":\"[entry.name] joined\"}"))
                    + rule("Copy ConfiForms Data", "onCreated", param("title", "log") + param("extras", log), null)
                    + rule("Copy ConfiForms Data to DB", "onCreated", param("who", "db1") + param("title", "people"), null)
                    + rule("Audit", "onCreated", param("resultName", "audit"), null));
            create(page, "people", "{\"name\":\"Ann\",\"city\":\"Oslo\"}");
            // The second entry created; its answer's _stats are read below.
            JSONObject saved = create(page, "people", "{\"name\":\"Cid\",\"city\":\"Oslo\"}");
            // Ann got 1 and Cid got 2, so the next-number rule counts the form's entries in
            // creation order.
            assertTrue(api("/search/" + page + "/people/name:Cid").contains("\"number\":\"2\""));
            String logged = api("/search/" + log + "/log");
            // The log holds both the entry made by the create rule ("Cid joined") and the copy
            // that keeps the name Cid.
            assertTrue(logged.contains("Cid joined") && logged.contains("\"name\":\"Cid\""), logged);
            assertTrue(logged.contains("Rome"), logged);
            // The fifth record is the audit rule's, and its result is the id of a change set.
            String audit = saved.getJSONArray("_stats").getJSONObject(4).getString("result");
            // The change set's first log holds the entry as audited, named Cid.
            assertEquals("Cid", fixture.host.get(StorageManager.class).getChangeSet(fixture.host.get(com.atlassian.confluence.pages.PageManager.class)
                    .getAbstractPage(page), "people", audit).getLogs().get(0).getRegEntry().getFieldValue("name"));
            ResultSet rows = db.createStatement().executeQuery("SELECT city FROM people WHERE name = 'Cid'");
            // The copy-to-database rule wrote Cid's row with city Oslo.
            assertTrue(rows.next() && "Oslo".equals(rows.getString(1)));
        }
    }

    @Test
    void aModifiedValueIsPutInPlaceOfTheOldOneWhereAnotherFormRefersToIt() throws Exception {
        long trips = formPage("Trips", "trips", "");
        create(trips, "trips", "{\"name\":\"T1\",\"city\":\"Oslo\"}");
        // On modification of a cities entry, the trips entries whose city refers to it are updated
        // using the cities field name.
        long page = formPage("Cities", "cities", rule("Synchronize smart field references", "onModified", param("title", "trips") + param("extras", trips)
                + param("who", "city") + param("additionalExtras", "name"), null));
        String id = create(page, "cities", "{\"name\":\"Oslo\"}").getString("id");
        // Renames the city Oslo to Bergen through the update endpoint, which fires the onModified
        // rule.
        HttpResponse<String> response = fixture.send("POST", "/rest/confiforms/1.0/update/" + page + "/cities/" + id, "admin", "{\"fields\":{\"name\":\"Bergen\"}}");
        assertEquals(200, response.statusCode(), response.body());
        // The trip's city now reads Bergen in place of Oslo.
        assertTrue(api("/search/" + trips + "/trips").contains("\"city\":\"Bergen\""));
    }

    @Test
    void aPropertyWhoseNameBeginsWithAFunctionNameIsReadFromTheReferredEntry() throws Exception {
        // The places form gets an extra address field, which the visits rule reads through the
        // reference.
        long places = formPage("Places", "places", macro("confiform-field-definition", param("fieldName", "address") + param("fieldLabel", "address") + param("type", "text"), null));
        String id = create(places, "places", "{\"name\":\"Home\",\"address\":\"Main St 1\"}").getString("id");
        // place is a smartselect over the places form, and the rule's script reads the address of
        // the entry that place refers to.
        long page = formPage("Visits", "visits", macro("confiform-field-definition", param("fieldName", "place") + param("fieldLabel", "place") + param("type", "smartselect")
                + param("values", places + "|places|name|true"), null) + rule("Run JavaScript", "onCreated", "", code("alert([entry.place.address])")));
        JSONObject saved = create(page, "visits", "{\"name\":\"Ann\",\"place\":\"" + id + "\"}");
        // The placeholder is replaced by the referred entry's address, giving alert(Main St 1).
        assertEquals("alert(Main St 1)", saved.getJSONArray("_stats").getJSONObject(0).getString("result"), saved.toString());
    }

    @Test
    void deletingRunsTheDeleteRulesWhichDeleteEntriesOfAnotherForm() throws Exception {
        long log = formPage("Deleted log", "dlog", "");
        create(log, "dlog", "{\"name\":\"Ann\"}");
        // When an entry is deleted, the dlog entries matching its name are deleted too.
        long page = formPage("Deleting", "deleting", rule("Delete ConfiForms Entry", "onDeleted", param("title", "dlog") + param("extras", log)
                + param("additionalExtras", "name:[entry.name]"), null));
        String id = create(page, "deleting", "{\"name\":\"Ann\"}").getString("id");
        // Precondition: the dlog entry exists before the delete.
        assertTrue(api("/search/" + log + "/dlog").contains("Ann"));
        HttpResponse<String> response = fixture.send("DELETE", "/rest/confiforms/1.0/deleteById/" + page + "/deleting/" + id, "admin", null);
        assertEquals(200, response.statusCode(), response.body());
        // Deleting by id ran the onDeleted rule, which removed Ann from the other form.
        assertFalse(api("/search/" + log + "/dlog").contains("Ann"));
    }

    @Test
    void javaScriptAndRedirectRulesLeaveTheirInstructionsAndAFailingRuleRunsTheErrorRule() throws Exception {
        // The third rule sends to localhost port 1 with silent set, and the last one is an onError
        // rule that sends mail.
        long page = formPage("Scripts", "scripts", rule("Run JavaScript", "onCreated", "", code("alert('[entry.name]')"))
                + rule("Redirect to URL", "onCreated", param("title", "/display/RS/[entry.name]"), null)
                + rule("Make request", "onCreated", param("title", "http://localhost:1/none") + param("silent", "true"), null)
                + rule("Send Email", "onError", param("who", "admin@example.com") + param("title", "Failed for [entry.name]"), null));
        JSONObject saved = create(page, "scripts", "{\"name\":\"Ann\"}");
        List<Object> actions = saved.getJSONArray("_stats").toList().stream().map(r -> ((java.util.Map<?, ?>) r).get("action")).collect(java.util.stream.Collectors.toList());
        // The error rule's record comes after the records of the three onCreated rules.
        assertEquals(List.of("Run JavaScript", "Redirect to URL", "Make request", "Send Email"), actions);
        // The JavaScript rule's result is its script with the placeholder filled in.
        assertTrue(saved.getJSONArray("_stats").getJSONObject(0).getString("result").startsWith("alert("), saved.toString());
        // The redirect rule's result ends with the filled-in path.
        assertTrue(saved.getJSONArray("_stats").getJSONObject(1).getString("result").endsWith("/display/RS/Ann"), saved.toString());
        // Flushes the mail queue so that the error rule's mail can be read.
        fixture.host.get(MultiQueueTaskManager.class).flush("mail");
        assertTrue(MailServer.getSent().stream().anyMatch(m -> "Failed for Ann".equals(m.getSubject())));
    }

    /**
     * GET only, as admin; fails the test unless 200 and returns the body for substring checks.
     */
    static String api(String path) throws Exception {
        HttpResponse<String> response = fixture.send("GET", "/rest/confiforms/1.0" + path, "admin", null);
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }
}
