package com.calnetor.confluence.plugins.confiforms;

import static host.HostFixture.macro;
import static host.HostFixture.param;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.mail.Email;

import host.HostFixture;
import host.MailServer;
import host.Workbox;

import java.net.http.HttpResponse;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** IFTTT rules of a form run by the running host when an entry is saved or deleted through the REST API. */
class FormsRulesTest {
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
        for (String field : new String[]{"name", "email", "city", "number"}) {
            fields += macro("confiform-field-definition", param("fieldName", field) + param("fieldLabel", field) + param("type", "text"), null);
        }
        return fixture.createPage("RS", title, macro("confiform", param("formName", form), fields + rules));
    }

    static String rule(String action, String event, String params, String body) {
        return macro("confiform-ifttt", param("action", action) + param("event", event) + params, body);
    }

    /** Creates the entry as admin; the answer with the rules run (_stats). */
    static JSONObject create(long page, String form, String fields) throws Exception {
        HttpResponse<String> response = fixture.send("POST", "/rest/confiforms/1.0/create/" + page + "/" + form + "?_debug=true", "admin", "{\"fields\":" + fields + "}");
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    @Test
    void mailNotificationAndTaskAreSentAndARuleWhoseConditionFailsIsNot() throws Exception {
        long page = formPage("Mails", "mails", rule("Send Email", "onCreated", param("who", "[entry.email]") + param("title", "Hello [entry.name]"), "<p>Welcome [entry.name]</p>")
                + rule("Send Email", "onCreated", param("who", "[entry.email]") + param("title", "Rome [entry.name]") + param("condition", "city:Rome"), "<p>x</p>")
                + rule("Send Notification", "onCreated", param("who", "user1") + param("title", "New [entry.name]"), "<p>From [entry.city]</p>")
                + rule("Create Task", "onCreated", param("who", "user1") + param("title", "Call [entry.name]"), "<p>Soon</p>"));
        JSONObject saved = create(page, "mails", "{\"name\":\"Ann\",\"email\":\"ann@example.com\",\"city\":\"Oslo\"}");
        assertEquals(3, saved.getJSONArray("_stats").length(), saved.toString());
        fixture.host.get(MultiQueueTaskManager.class).flush("mail");
        List<Email> sent = MailServer.getSent();
        assertTrue(sent.stream().anyMatch(m -> "ann@example.com".equals(m.getTo()) && "Hello Ann".equals(m.getSubject()) && m.getBody().contains("Welcome Ann")));
        assertFalse(sent.stream().anyMatch(m -> m.getSubject().startsWith("Rome")));
        Workbox workbox = fixture.host.get(Workbox.class);
        assertTrue(workbox.getNotifications("user1").stream().anyMatch(n -> "New Ann".equals(n.getTitle()) && n.getDescription().contains("From Oslo")));
        assertTrue(workbox.getTasks("user1").stream().anyMatch(t -> "Call Ann".equals(t.getTitle())));
    }
}
