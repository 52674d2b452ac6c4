/*
 * Creates a form on a page of a running host and drives it mainly through the REST API under
 * /rest/confiforms/1.0: creating, searching, updating and deleting entries, reading the
 * definition, and checking refusals for a required field, a delete rule and a missing licence. One
 * host is shared by all tests and each test makes its own page in space FS. The helper api sends
 * every call as admin and fails the test on any status other than 200. Tests that expect a refusal
 * call fixture.send themselves to read the 400.
 */
package com.calnetor.confluence.plugins.confiforms;

import static host.HostFixture.macro;
import static host.HostFixture.param;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostFixture;

import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A form defined on a page, through the running host: its field previews and its entries over the REST API. */
class FormsRestApiTest {
    /**
     * One host for the whole class, started before the first test and closed after the last.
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

    static String form(String name) {
        // The form has a required text field "name" and a text field "city"; the required flag is
        // what aRequiredFieldMissingIsRefused relies on.
        return macro("confiform", param("formName", name),
                macro("confiform-field-definition", param("fieldName", "name") + param("fieldLabel", "Name") + param("type", "text") + param("required", "true"), null)
                        + macro("confiform-field-definition", param("fieldName", "city") + param("fieldLabel", "City") + param("type", "text"), null));
    }

    /**
     * Prefixes the REST base path, sends as admin and returns the body only after asserting 200.
     */
    static String api(String method, String path, String body) throws Exception {
        HttpResponse<String> response = fixture.send(method, "/rest/confiforms/1.0" + path, "admin", body);
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    @Test
    void entriesAreCreatedFoundUpdatedAndDeleted() throws Exception {
        long page = fixture.createPage("FS", "Contacts", form("contacts"));
        api("POST", "/create/" + page + "/contacts", "{\"fields\":{\"name\":\"Ann\",\"city\":\"Oslo\"}}");
        api("POST", "/create/" + page + "/contacts", "{\"fields\":{\"name\":\"Bob\",\"city\":\"Rome\"}}");
        assertTrue(api("GET", "/search/" + page + "/contacts", null).contains("Bob"));
        // The filter is appended to the search path as field:value; city:Oslo matches Ann only.
        String found = api("GET", "/search/" + page + "/contacts/city:Oslo", null);
        assertTrue(found.contains("Ann") && !found.contains("Bob"), found);
        // fv gives field:value for each entry matched by name:Ann.
        api("PUT", "/updateFieldValue/" + page + "/contacts/name:Ann?fv=city:Bergen", null);
        assertTrue(api("GET", "/search/" + page + "/contacts/name:Ann", null).contains("Bergen"));
        // Deletes every entry matching name:Bob; the unfiltered search after it must no longer
        // contain Bob.
        api("DELETE", "/deleteByFilter/" + page + "/contacts/name:Bob", null);
        assertFalse(api("GET", "/search/" + page + "/contacts", null).contains("Bob"));
    }

    @Test
    void deleteByFilterDeletesTheOtherMatchesWhenARuleRefusesOne() throws Exception {
        // Puts a "Validate on delete" rule macro into the form's body by inserting it in front of
        // the closing rich-text-body tag; the rule checks the name field against Ann|Cid.
        long page = fixture.createPage("FS", "Refused", form("refused").replace("</ac:rich-text-body>", macro("confiform-field-definition-rules",
                param("action", "Validate on delete") + param("actionFieldName", "name") + param("values", "Ann|Cid") + param("fieldName", "Kept"), null) + "</ac:rich-text-body>"));
        // All three entries have city Oslo, so the filter below matches every one of them.
        for (String name : new String[]{"Bob", "Ann", "Cid"}) {
            api("POST", "/create/" + page + "/refused", "{\"fields\":{\"name\":\"" + name + "\",\"city\":\"Oslo\"}}");
        }
        api("DELETE", "/deleteByFilter/" + page + "/refused/city:Oslo", null);
        String left = api("GET", "/search/" + page + "/refused", null);
        // Only Bob is left: the entries named Ann and Cid were deleted, and the one whose name is
        // not in Ann|Cid was kept.
        assertTrue(left.contains("Bob") && !left.contains("Ann") && !left.contains("Cid"), left);
    }

    @Test
    void aFieldSentAsJsonNullIsStoredEmpty() throws Exception {
        long page = fixture.createPage("FS", "Nulls", form("nulls"));
        // city is sent as JSON null; the create answer holds the new entry's id.
        String id = new JSONObject(api("POST", "/create/" + page + "/nulls", "{\"fields\":{\"name\":\"Ann\",\"city\":null}}")).getString("id");
        // optString returns "" both for an empty value and for an absent key, so either passes
        // this check.
        assertEquals("", new JSONArray(api("GET", "/get/" + page + "/nulls/" + id, null)).getJSONObject(0).getJSONObject("fields").optString("city"));
    }

    @Test
    void aCalcFieldWhoseIfGuardsADivisionByZeroIsSaved() throws Exception {
        // The condition is written as &gt; because the page body is XML storage format; ratio is
        // computed as IF(qty > 0, total / qty, 0).
        long page = fixture.createPage("FS", "Calc", macro("confiform", param("formName", "calc"), FormsEntryActionsTest.field("qty", "text", "")
                + FormsEntryActionsTest.field("total", "text", "") + FormsEntryActionsTest.field("ratio", "calc", param("extras", "IF(qty &gt; 0, total / qty, 0)"))));
        String id = new JSONObject(api("POST", "/create/" + page + "/calc", "{\"fields\":{\"qty\":\"0\",\"total\":\"10\"}}")).getString("id");
        // With qty 0 and total 10 the IF takes its else branch, so ratio is "0" and the entry is
        // saved without a division by zero.
        assertEquals("0", new JSONArray(api("GET", "/get/" + page + "/calc/" + id, null)).getJSONObject(0).getJSONObject("fields").getString("ratio"));
    }

    @Test
    void definitionListsTheFormsFields() throws Exception {
        long page = fixture.createPage("FS", "Definition", form("people"));
        String definition = api("GET", "/definition/" + page + "/people", null);
        // Checks only that both field names occur, quoted, in the definition.
        assertTrue(definition.contains("\"name\"") && definition.contains("\"city\""), definition);
    }

    @Test
    void formPageShowsEachFieldsInputAndRefusesAReservedName() throws Exception {
        // An extra field definition named "submit" is appended after the form macro.
        long page = fixture.createPage("FS", "Preview", form("preview")
                + macro("confiform-field-definition", param("fieldName", "submit") + param("fieldLabel", "Bad") + param("type", "text"), null));
        String html = fixture.get("/pages/viewpage.action?pageId=" + page, "user1");
        // Each defined field is rendered as an input named after its field.
        assertTrue(html.contains("name=\"name\"") && html.contains("name=\"city\""), html);
        // Instead of failing the page, the reserved name shows up as a message in the rendered
        // HTML.
        assertTrue(html.contains("Field definition: 'submit'. This field name is not allowed"), html);
    }

    @Test
    void aRequiredFieldMissingIsRefused() throws Exception {
        long page = fixture.createPage("FS", "Required", form("required"));
        HttpResponse<String> response = fixture.send("POST", "/rest/confiforms/1.0/create/" + page + "/required", "admin", "{\"fields\":{\"city\":\"Oslo\"}}");
        // The missing required field gives 400, not 200, so api() cannot be used here.
        assertEquals(400, response.statusCode());
        assertTrue(response.body().contains("Field 'Name' is required"), response.body());
        // The refused entry was not stored.
        assertFalse(api("GET", "/search/" + page + "/required", null).contains("Oslo"));
    }

    @Test
    void withoutALicenceTheDataIsReadOnly() throws Exception {
        // A second, unlicensed host, closed by try-with-resources.
        try (HostFixture unlicensed = new HostFixture(false)) {
            long page = unlicensed.createPage("FS", "Contacts", form("contacts"));
            HttpResponse<String> response = unlicensed.send("POST", "/rest/confiforms/1.0/create/" + page + "/contacts", "admin", "{\"fields\":{\"name\":\"Ann\"}}");
            assertEquals(400, response.statusCode());
            // Without a licence, creating an entry gives 400 with a READONLY message.
            assertTrue(response.body().contains("READONLY"), response.body());
        }
    }
}
