// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package host;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Jira issues with key, summary, status and other fields: POST rest/api/{2|latest}/issue creates
 * one ({"fields":{"project":{"key":"P"},"summary":..,"status":..,...}}), GET .../issue/{key} gets
 * one and GET .../search?jql= searches with a plain JQL subset: conditions "field = v",
 * "field != v", "field ~ text" and "field in (a, b)" joined by AND or OR (AND binds tighter),
 * then "ORDER BY field [ASC|DESC]". PUT .../issue/{key} sets fields of an issue; POST
 * rest/insight/1.0/object/create keeps an Insight object and gives its id.
 */
public class JiraServer {
    private final Map<String, JSONObject> issues = new LinkedHashMap<>();
    private final List<JSONObject> objects = new ArrayList<>();

    /** A new issue of the project; status defaults to "Open". */
    public synchronized JSONObject create(String project, JSONObject fields) {
        String key = project + "-" + (issues.keySet().stream().filter(k -> k.startsWith(project + "-")).count() + 1);
        JSONObject all = new JSONObject(fields.toMap()).put("project", new JSONObject().put("key", project));
        Object status = fields.opt("status");
        // Status given in the create fields is kept, and "Open" is used when none is given; Jira
        // does not let a create set status, which comes from the workflow.
        all.put("status", new JSONObject().put("name", status instanceof JSONObject ? ((JSONObject) status).optString("name") : status == null ? "Open" : status));
        JSONObject issue = new JSONObject().put("id", String.valueOf(10000 + issues.size() + 1)).put("key", key).put("fields", all);
        issues.put(key, issue);
        return issue;
    }

    /** A new Insight object with the given attributes and the next id. */
    public synchronized JSONObject createObject(JSONObject object) {
        JSONObject created = new JSONObject(object.toMap()).put("id", objects.size() + 1);
        objects.add(created);
        return created;
    }

    public synchronized List<JSONObject> getObjects() {
        return new ArrayList<>(objects);
    }

    public synchronized JSONObject get(String key) {
        return issues.get(key);
    }

    public synchronized List<JSONObject> search(String jql) {
        String[] parts = jql.split("(?i)\\s+ORDER\\s+BY\\s+", 2);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject issue : issues.values()) {
            if (parts[0].isBlank() || matchesAny(issue, parts[0])) {
                found.add(issue);
            }
        }
        if (parts.length > 1) {
            String[] order = parts[1].trim().split("\\s+");
            Comparator<JSONObject> by = Comparator.comparing(issue -> value(issue, order[0]));
            found.sort(order.length > 1 && "DESC".equalsIgnoreCase(order[1]) ? by.reversed() : by);
        }
        return found;
    }

    private static boolean matchesAny(JSONObject issue, String jql) {
        for (String alternative : jql.split("(?i)\\s+OR\\s+")) {
            boolean all = true;
            for (String condition : alternative.split("(?i)\\s+AND\\s+")) {
                all &= matches(issue, condition.trim());
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(JSONObject issue, String condition) {
        String[] c = condition.split("\\s*(!=|=|~|(?i)\\s+in\\s+)\\s*", 2);
        if (c.length < 2) {
            throw new IllegalArgumentException("Unsupported JQL: " + condition);
        }
        String operator = condition.substring(c[0].length(), condition.length() - c[1].length()).trim().toLowerCase();
        String actual = value(issue, c[0].trim());
        if ("in".equals(operator)) {
            for (String option : c[1].replaceAll("^\\(|\\)$", "").split(",")) {
                if (actual.equalsIgnoreCase(unquote(option))) {
                    return true;
                }
            }
            return false;
        }
        String expected = unquote(c[1]);
        // Here ~ is a case-insensitive substring test, unlike Jira's full-text word search, and a
        // field the issue lacks reads as "" instead of the 400 Jira gives for an unknown field.
        return "~".equals(operator) ? actual.toLowerCase().contains(expected.toLowerCase()) : actual.equalsIgnoreCase(expected) == "=".equals(operator);
    }

    private static String unquote(String value) {
        return value.trim().replaceAll("^[\"']|[\"']$", "");
    }

    /** key, or a field's value; an object field (status, project) gives its name or key. */
    private static String value(JSONObject issue, String field) {
        if ("key".equalsIgnoreCase(field)) {
            return issue.getString("key");
        }
        Object value = issue.getJSONObject("fields").opt(field.toLowerCase());
        if (value instanceof JSONObject) {
            return ((JSONObject) value).optString("name", ((JSONObject) value).optString("key"));
        }
        return value == null ? "" : value.toString();
    }

    /**
     * The projects asked for (keys, comma separated) that have issues, each with the issue types of
     * its issues and the fields those issues use (summary, project and issue type are required).
     */
    public synchronized JSONObject createMeta(String projectKeys) {
        // Only projects that already have issues are listed, with types and fields taken from
        // those issues, and fields come without the expand Jira needs for them; Jira lists the
        // projects the user may create in.
        JSONArray projects = new JSONArray();
        for (String key : projectKeys.split(",")) {
            Map<String, JSONObject> types = new LinkedHashMap<>();
            for (JSONObject issue : issues.values()) {
                JSONObject fields = issue.getJSONObject("fields");
                if (key.trim().equals(fields.getJSONObject("project").getString("key"))) {
                    String typeName = fields.has("issuetype") ? value(issue, "issuetype") : "Task";
                    JSONObject type = types.computeIfAbsent(typeName, name -> new JSONObject().put("id", String.valueOf(types.size() + 1))
                            .put("name", name).put("subtask", false).put("fields", new JSONObject()));
                    for (String code : fields.keySet()) {
                        Object value = fields.get(code);
                        String schema = value instanceof JSONObject ? (code.matches("project|issuetype|priority") ? code : "option")
                                : value instanceof JSONArray ? "array" : value instanceof Number ? "number" : "string";
                        if (!"status".equals(code)) {
                            type.getJSONObject("fields").put(code, new JSONObject().put("name", Character.toUpperCase(code.charAt(0)) + code.substring(1))
                                    .put("required", code.matches("summary|project|issuetype")).put("schema", new JSONObject().put("type", schema).put("system", code)));
                        }
                    }
                }
            }
            if (!types.isEmpty()) {
                projects.put(new JSONObject().put("id", String.valueOf(projects.length() + 1)).put("key", key.trim()).put("name", key.trim())
                        .put("issuetypes", new JSONArray(types.values())));
            }
        }
        return new JSONObject().put("projects", projects);
    }

    /** The REST calls, path after /jira. */
    void serve(HttpServletRequest req, HttpServletResponse resp, String path) throws IOException {
        String url = req.getRequestURL().toString();
        String base = url.substring(0, url.indexOf("/jira/") + 5);
        JSONObject answer;
        if (path.matches("/rest/api/(2|latest)/issue/?") && "POST".equals(req.getMethod())) {
            JSONObject fields = new JSONObject(new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("fields");
            answer = withSelf(create(fields.getJSONObject("project").getString("key"), fields), base);
        } else if (path.matches("/rest/api/(2|latest)/issue/createmeta")) {
            answer = createMeta(String.valueOf(req.getParameter("projectKeys")));
        } else if (path.matches("/rest/api/(2|latest)/issue/[^/]+") && "PUT".equals(req.getMethod())) {
            JSONObject issue = get(path.substring(path.lastIndexOf('/') + 1));
            if (issue != null) {
                JSONObject fields = new JSONObject(new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("fields");
                // Fields are copied with no check, and an update part of the body is ignored,
                // unlike Jira's edit, which applies update operations too.
                fields.keySet().forEach(field -> issue.getJSONObject("fields").put(field, fields.get(field)));
                resp.setStatus(204);
                return;
            }
            answer = null;
        } else if (path.matches("/rest/api/(2|latest)/issue/[^/]+")) {
            answer = withSelf(get(path.substring(path.lastIndexOf('/') + 1)), base);
        } else if (path.equals("/rest/insight/1.0/object/create") && "POST".equals(req.getMethod())) {
            answer = createObject(new JSONObject(new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8)));
        } else if (path.matches("/rest/api/(2|latest)/search")) {
            JSONArray found = new JSONArray();
            try {
                String jql = "POST".equals(req.getMethod()) ? new JSONObject(new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).optString("jql")
                        : req.getParameter("jql");
                search(jql == null ? "" : jql).forEach(issue -> found.put(withSelf(issue, base)));
            } catch (IllegalArgumentException e) {
                resp.sendError(400, e.getMessage());
                return;
            }
            // All matches come in one page and startAt and maxResults parameters are ignored,
            // unlike Jira, which pages search results (50 by default).
            answer = new JSONObject().put("startAt", 0).put("maxResults", found.length()).put("total", found.length()).put("issues", found);
        } else {
            answer = null;
        }
        if (answer == null) {
            resp.sendError(404);
            return;
        }
        resp.setContentType("application/json;charset=utf-8");
        resp.getWriter().write(answer.toString());
    }

    private static JSONObject withSelf(JSONObject issue, String base) {
        return issue == null ? null : new JSONObject(issue.toMap()).put("self", base + "/rest/api/2/issue/" + issue.getString("id"));
    }
}
