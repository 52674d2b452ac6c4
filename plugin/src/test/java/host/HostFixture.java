/*
 * Starts the host in process through HostRunner and wraps it in helpers that create, update and
 * fetch content over HTTP, so tests reach the plugin as a browser or REST client would. Requests
 * made for a user carry HTTP Basic credentials with the fixed password pw, and creates, updates
 * and uploads always go as admin. macro and param write Confluence storage format for page bodies.
 * close stops the server, so the fixture belongs in a try-with-resources or an @AfterAll.
 */
package host;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.json.JSONObject;

/** Test helper: the host runner on a free port, with a licensed plugin licence manager unless told otherwise. */
public class HostFixture implements AutoCloseable {
    public final Host host;
    private final Server server;
    public final String baseUrl;
    private final HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

    public HostFixture(boolean licensed) throws Exception {
        // Without licensed the plugin sees the host's own licence manager, which holds no licence.
        host = licensed ? new Host(licensed()) : new Host();
        server = HostRunner.start(host, 0);
        // Port 0 lets the server take a free port, and the port it really bound is read back from
        // its URI.
        baseUrl = "http://localhost:" + server.getURI().getPort();
    }

    public HostFixture() throws Exception {
        this(true);
    }

    /** A licence manager with a valid commercial licence: the host's own has none. */
    static PluginLicenseManager licensed() {
        // A licence with no error, maintenance still current and a commercial type; the lambda
        // below answers every lookup with this one instance.
        PluginLicense license = new PluginLicense() {
            public Option<LicenseError> getError() {
                return Option.none();
            }

            public boolean isMaintenanceExpired() {
                return false;
            }

            public LicenseType getLicenseType() {
                return LicenseType.COMMERCIAL;
            }
        };
        return () -> Option.some(license);
    }

    public long createPage(String space, String title, String storage) throws Exception {
        return createContent("page", space, title, storage);
    }

    public long createContent(String type, String space, String title, String storage) throws Exception {
        JSONObject json = new JSONObject().put("type", type).put("title", title)
                .put("body", new JSONObject().put("storage", new JSONObject().put("value", storage)));
        // A null space leaves out the space key, which stores the content as global, as the
        // template search test expects.
        if (space != null) {
            json.put("space", new JSONObject().put("key", space));
        }
        // Reads id from the reply; a reply without id makes getLong throw a JSONException, which
        // is how a failed create surfaces.
        return new JSONObject(send("POST", "/rest/api/content", "admin", json.toString()).body()).getLong("id");
    }

    public void updatePage(long id, String title, String storage) throws Exception {
        // Sends only the title and storage body and ignores the reply, so a failed update shows
        // only in later assertions.
        send("PUT", "/rest/api/content/" + id, "admin", new JSONObject().put("title", title)
                .put("body", new JSONObject().put("storage", new JSONObject().put("value", storage))).toString());
    }

    public String get(String path, String user) throws Exception {
        return send("GET", path, user, null).body();
    }

    public HttpResponse<String> send(String method, String path, String user, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json");
        if (user != null) {
            // The credentials are the user name with the fixed password, e.g. user1:pw; a null
            // user sends the request without any.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":pw").getBytes(StandardCharsets.UTF_8)));
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static String macro(String name, String params, String body) {
        // Params are inserted as given; a null body leaves out the rich-text-body element, while
        // "" gives an empty one.
        return "<ac:structured-macro ac:name=\"" + name + "\">" + params + (body == null ? "" : "<ac:rich-text-body>" + body + "</ac:rich-text-body>") + "</ac:structured-macro>";
    }

    public static String param(String name, Object value) {
        return "<ac:parameter ac:name=\"" + name + "\">" + value + "</ac:parameter>";
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }

    /** "a=1&b=2" from name, value pairs, each URL-encoded. */
    public static String query(String... pairs) {
        StringBuilder query = new StringBuilder();
        // Pairs are read two at a time, so an odd count throws at pairs[i + 1]; only values are
        // encoded, e.g. ("q", "a b") gives q=a+b.
        for (int i = 0; i < pairs.length; i += 2) {
            query.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(java.net.URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        return query.toString();
    }

    /** Attaches a file to the page as a multipart upload; the host's answer. */
    public String attach(long pageId, String fileName, String contentType, byte[] bytes) throws Exception {
        String boundary = "b" + System.nanoTime();
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\nContent-Type: "
                + contentType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(bytes);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // Uploads in one part named file and returns the reply body whatever its status.
        return client.send(HttpRequest.newBuilder(URI.create(baseUrl + "/rest/api/content/" + pageId + "/child/attachment"))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary).header("Authorization", "Basic " + Base64.getEncoder()
                        .encodeToString("admin:pw".getBytes(StandardCharsets.UTF_8))).POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    public HttpResponse<byte[]> getBytes(String path, String user) throws Exception {
        // Unlike send, always adds the Basic header, so a null user goes out as the name null; the
        // whole response is returned so its status can be read.
        return client.send(HttpRequest.newBuilder(URI.create(baseUrl + path)).header("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((user + ":pw").getBytes(StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofByteArray());
    }
}
