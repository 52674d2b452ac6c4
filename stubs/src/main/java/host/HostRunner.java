// Stand-in for the host (Confluence): serves pages, the plugin's servlets and actions over HTTP on localhost, in memory.
package host;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.web.context.StaticHttpContext;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.struts2.ActionContext;
import org.apache.struts2.ActionInvocation;
import org.apache.struts2.ServletActionContext;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

/**
 * The host over HTTP (Jetty on localhost): the content REST calls that put pages and templates
 * in, page views, the plugin's servlets under /plugins/servlet and its actions (*.action). Users
 * come from HTTP Basic auth; "admin" is a Confluence administrator.
 */
public class HostRunner extends HttpServlet {
    private final Host host;
    private final Map<String, HttpServlet> servlets = new LinkedHashMap<>();
    private RestDispatcher rest;

    public HostRunner(Host host) {
        this.host = host;
    }

    public static void main(String[] args) throws Exception {
        Host host = new Host();
        Server server = start(host, Integer.getInteger("host.port", 8090));
        linkJira(host);
        System.out.println("Host running on " + GeneralUtil.getGlobalSettings().getBaseUrl());
        server.join();
    }

    /** Starts the host on localhost at the port (0 takes a free one) and returns the running server. */
    public static Server start(Host host, int port) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        ServletHolder holder = new ServletHolder(new HostRunner(host));
        holder.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        context.addServlet(holder, "/*");
        server.setHandler(context);
        server.start();
        GeneralUtil.getGlobalSettings().setBaseUrl("http://localhost:" + connector.getLocalPort());
        return server;
    }

    @Override
    public void init() {
        rest = new RestDispatcher(host);
        for (Host.ServletModule module : host.servlets) {
            HttpServlet servlet = (HttpServlet) host.create(Host.load(module.className()));
            try {
                servlet.init(getServletConfig());
            } catch (jakarta.servlet.ServletException e) {
                throw new IllegalStateException(e);
            }
            for (String pattern : module.urlPatterns()) {
                servlets.put("/plugins/servlet" + pattern, servlet);
            }
        }
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        req.setCharacterEncoding("UTF-8");
        String path = req.getRequestURI();
        AuthenticatedUserThreadLocal.set(authenticate(req));
        StaticHttpContext.setActiveRequest(req);
        try {
            if (path.matches("/rest/api/content/\\d+/child/attachment")) {
                attach(req, resp, Long.parseLong(path.split("/")[4]));
            } else if (path.startsWith("/download/attachments/")) {
                download(resp, path.split("/", 5));
            } else if (path.startsWith("/jira/")) {
                host.get(JiraServer.class).serve(req, resp, path.substring("/jira".length()));
            } else if (path.equals("/admin/migration") && "POST".equals(req.getMethod())) {
                migrate(req, resp);
            } else if (path.startsWith("/rest/api/content")) {
                content(req, resp, path.substring("/rest/api/content".length()));
            } else if (path.startsWith("/rest/") && rest.serve(req, resp, path)) {
                return;
            } else if (path.equals("/pages/viewpage.action") || path.startsWith("/display/")) {
                viewPage(req, resp, path);
            } else if (path.endsWith(".action")) {
                action(req, resp, path);
            } else if (servlets.containsKey(path.replaceAll("/$", ""))) {
                servlets.get(path.replaceAll("/$", "")).service(req, resp);
            } else {
                resp.sendError(404);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (!resp.isCommitted()) {
                resp.sendError(500, String.valueOf(e));
            }
        } finally {
            ActionContext.clear();
            StaticHttpContext.setActiveRequest(null);
            AuthenticatedUserThreadLocal.set(null);
        }
    }

    private ConfluenceUser authenticate(HttpServletRequest req) {
        String header = req.getHeader("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        // Only the user name of the Basic credentials is read: the password is never checked and
        // an unknown name gets a user created for it, while Confluence answers 401 to wrong or
        // unknown credentials.
        String name = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2)[0];
        UserAccessor userAccessor = host.get(UserAccessor.class);
        // Logging in as "admin" puts that user in the administrators group on the spot; in
        // Confluence administrator rights come from permissions granted beforehand, not from the
        // user name.
        if ("admin".equals(name)) {
            userAccessor.addMembership(UserAccessor.ADMINISTRATORS, name);
        }
        return userAccessor.createUser(name);
    }

    private void bindActionContext(HttpServletRequest req, HttpServletResponse resp, Object action) {
        ActionContext context = ActionContext.of(new HashMap<>()).bind();
        ServletActionContext.setRequest(req);
        ServletActionContext.setResponse(resp);
        if (action != null) {
            context.withActionInvocation((ActionInvocation) Proxy.newProxyInstance(Host.class.getClassLoader(), new Class[]{ActionInvocation.class},
                    (proxy, method, args) -> "getAction".equals(method.getName()) ? action : null));
        }
    }

    /** POST creates a page (type "page") or a page template (type "template"); PUT /{id} changes a page. */
    private void content(HttpServletRequest req, HttpServletResponse resp, String rest) throws IOException {
        // Only a login is needed; unlike Confluence, no space or page permission is checked before
        // content is created or changed.
        if (AuthenticatedUserThreadLocal.get() == null) {
            resp.sendError(401);
            return;
        }
        JSONObject json = new JSONObject(new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        String storage = withMacroIds(json.getJSONObject("body").getJSONObject("storage").getString("value"));
        JSONObject space = json.optJSONObject("space");
        SpaceManager spaceManager = host.get(SpaceManager.class);
        PageManager pageManager = host.get(PageManager.class);
        long id;
        if ("template".equals(json.optString("type")) && "POST".equals(req.getMethod())) {
            PageTemplate template = new PageTemplate();
            template.setTitle(json.getString("title"));
            template.setContent(storage);
            template.setSpace(space == null ? null : spaceManager.getOrCreateSpace(space.getString("key")));
            host.get(PageTemplateManager.class).savePageTemplate(template);
            id = template.getId();
        } else {
            Page page;
            if ("PUT".equals(req.getMethod())) {
                page = pageManager.getPage(Long.parseLong(rest.substring(1)));
                if (page == null) {
                    resp.sendError(404);
                    return;
                }
                // The version goes up by one whatever the body says; the Confluence REST API
                // expects the caller to send the next version number and answers 409 when it does
                // not match.
                page.setVersion(page.getVersion() + 1);
            } else {
                page = new Page();
                page.setSpace(spaceManager.getOrCreateSpace(space.getString("key")));
                JSONArray ancestors = json.optJSONArray("ancestors");
                if (ancestors != null && !ancestors.isEmpty()) {
                    page.setParent(pageManager.getPage(ancestors.getJSONObject(0).getLong("id")));
                }
            }
            page.setTitle(json.optString("title", page.getTitle()));
            page.setBodyAsString(storage);
            pageManager.saveContentEntity(page);
            id = page.getId();
        }
        resp.setContentType("application/json;charset=utf-8");
        resp.getWriter().write(new JSONObject().put("id", String.valueOf(id)).put("title", json.optString("title"))
                .put("body", new JSONObject().put("storage", new JSONObject().put("value", storage))).toString());
    }

    /** Gives every structured macro without a macro id a new one, as the editor does on save. */
    static String withMacroIds(String storage) {
        Document document = Parser.xmlParser().parseInput(storage, "");
        document.outputSettings().prettyPrint(false).syntax(Document.OutputSettings.Syntax.xml);
        for (Element macro : document.getElementsByTag("ac:structured-macro")) {
            if (!macro.hasAttr("ac:macro-id")) {
                macro.attr("ac:macro-id", UUID.randomUUID().toString());
            }
        }
        return document.html();
    }

    private void viewPage(HttpServletRequest req, HttpServletResponse resp, String path) throws Exception {
        PageManager pageManager = host.get(PageManager.class);
        AbstractPage page;
        if (path.startsWith("/display/")) {
            String[] parts = path.substring("/display/".length()).split("/", 2);
            page = parts.length < 2 ? null : pageManager.getPage(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        } else {
            page = pageManager.getAbstractPage(Long.parseLong(req.getParameter("pageId")));
        }
        // No view permission is checked, so any caller, even an anonymous one, sees any page;
        // Confluence refuses a page the user may not view.
        if (page == null) {
            resp.sendError(404);
            return;
        }
        bindActionContext(req, resp, null);
        String view = host.get(XhtmlContent.class).convertStorageToView(page.getBodyAsString(), new DefaultConversionContext(page.toPageContext()));
        resp.setContentType("text/html;charset=utf-8");
        resp.getWriter().write("<html><head><title>" + GeneralUtil.htmlEncode(page.getTitle()) + "</title></head><body><h1>"
                + GeneralUtil.htmlEncode(page.getTitle()) + "</h1><div id=\"main-content\">" + view + "</div></body></html>");
    }

    /**
     * Creates the action, sets the request parameters through its setters, calls its method and
     * renders the result. Actions below /admin are for administrators only; a multipart request
     * reaches the action wrapped around a Struts MultiPartRequestWrapper, as the host hands uploads on.
     */
    private void action(HttpServletRequest req, HttpServletResponse resp, String path) throws Exception {
        Host.ActionModule module = null;
        // Only namespace and name are matched; the HTTP method is not checked against
        // @PermittedMethods as Confluence does.
        for (Host.ActionModule candidate : host.actions) {
            if (path.equals(candidate.namespace() + "/" + candidate.name() + ".action")) {
                module = candidate;
            }
        }
        if (module == null) {
            resp.sendError(404);
            return;
        }
        if (module.namespace().startsWith("/admin") && !host.get(PermissionManager.class).isConfluenceAdministrator(AuthenticatedUserThreadLocal.get())) {
            resp.sendError(403);
            return;
        }
        if (req.getSession(true).getAttribute("atl_token") == null) {
            // The token is kept in the session but never compared with the request's atl_token, so
            // actions marked @RequireSecurityToken or @XsrfProtectionRequired run without it;
            // Confluence rejects such a request when the token does not match.
            req.getSession().setAttribute("atl_token", UUID.randomUUID().toString()); // the session's XSRF token
        }
        Object action = host.create(Host.load(module.className()));
        bindActionContext(req, resp, action);
        if (String.valueOf(req.getContentType()).startsWith("multipart/form-data")) {
            req = new jakarta.servlet.http.HttpServletRequestWrapper(new org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper(
                    new PartsMultiPartRequest(), req, System.getProperty("java.io.tmpdir"), new org.apache.struts2.locale.DefaultLocaleProvider()));
            ServletActionContext.setRequest(req);
        }
        // Only top-level setters of String, long, int and boolean get parameters (for example
        // ?pageId=12 calls a long setPageId with 12); Struts converts more types and sets nested
        // properties such as a.b on @ParameterSafe properties.
        for (Method setter : action.getClass().getMethods()) {
            String name = setter.getName().length() > 3 ? Character.toLowerCase(setter.getName().charAt(3)) + setter.getName().substring(4) : "";
            if (setter.getName().startsWith("set") && setter.getParameterCount() == 1 && req.getParameter(name) != null) {
                Object value = convert(req.getParameter(name), setter.getParameterTypes()[0]);
                if (value != null) {
                    setter.invoke(action, value);
                }
            }
        }
        String outcome = (String) action.getClass().getMethod(module.method()).invoke(action);
        String[] result = module.results().get(outcome);
        // A result of any type other than redirect or velocity writes nothing, leaving an empty
        // 200 response, while Struts offers further result types.
        if ("none".equals(outcome)) {
            return; // the action wrote the response itself
        } else if (result == null) {
            resp.sendError(500, "No result '" + outcome + "' for " + path);
        } else if ("redirect".equals(result[0])) {
            // Only ${name} backed by a plain getter is filled in, e.g. ${pageId} from getPageId();
            // Struts evaluates such a placeholder as an OGNL expression.
            Matcher property = Pattern.compile("\\$\\{(\\w+)}").matcher(result[1]);
            StringBuilder location = new StringBuilder();
            while (property.find()) {
                String name = property.group(1);
                property.appendReplacement(location, Matcher.quoteReplacement(String.valueOf(action.getClass()
                        .getMethod("get" + Character.toUpperCase(name.charAt(0)) + name.substring(1)).invoke(action))));
            }
            resp.sendRedirect(property.appendTail(location).toString());
        } else if ("velocity".equals(result[0])) {
            Map<String, Object> context = new HashMap<>();
            context.put("action", action);
            context.put("req", req);
            context.put("generalUtil", new GeneralUtil());
            StringWriter writer = new StringWriter();
            VelocityUtils.writeRenderedTemplate(writer, result[1], context);
            resp.setContentType(resp.getContentType() == null ? "text/html;charset=utf-8" : resp.getContentType());
            resp.setCharacterEncoding("UTF-8");
            resp.getWriter().write(writer.toString());
        }
    }

    /** Struts' multipart request over the parts the servlet container has parsed: form fields and uploaded files. */
    static class PartsMultiPartRequest extends org.apache.struts2.dispatcher.multipart.AbstractMultiPartRequest {
        @Override
        protected void processUpload(HttpServletRequest request, String saveDir) throws IOException {
            try {
                for (Part part : request.getParts()) {
                    if (part.getSubmittedFileName() == null) {
                        parameters.computeIfAbsent(part.getName(), n -> new java.util.ArrayList<>()).add(new String(part.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                    } else if (!part.getSubmittedFileName().isEmpty()) {
                        java.io.File file = java.io.File.createTempFile("upload", ".tmp", new java.io.File(saveDir));
                        java.nio.file.Files.copy(part.getInputStream(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                        uploadedFiles.computeIfAbsent(part.getName(), n -> new java.util.ArrayList<>()).add(org.apache.struts2.dispatcher.multipart.StrutsUploadedFile.Builder
                                .create(file).withContentType(part.getContentType()).withOriginalName(part.getSubmittedFileName()).withInputName(part.getName()).build());
                    }
                }
            } catch (jakarta.servlet.ServletException e) {
                throw new IOException(e);
            }
        }

        @Override
        protected org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletDiskFileUpload createJakartaFileUpload(java.nio.charset.Charset charset, java.nio.file.Path saveDir) {
            return null;
        }
    }

    /** Attaches each file of the multipart request to the page; answers with the attachments as JSON. */
    private void attach(HttpServletRequest req, HttpServletResponse resp, long pageId) throws Exception {
        AbstractPage page = host.get(PageManager.class).getAbstractPage(pageId);
        // Only a login and an existing page are required: neither the right to attach to the page
        // nor the X-Atlassian-Token: no-check header that Confluence's REST API demands for
        // uploads is checked.
        if (AuthenticatedUserThreadLocal.get() == null || page == null) {
            resp.sendError(page == null ? 404 : 401);
            return;
        }
        JSONArray results = new JSONArray();
        for (Part part : req.getParts()) {
            if (part.getSubmittedFileName() != null) {
                Attachment attachment = new Attachment();
                attachment.setContainer(page);
                attachment.setFileName(part.getSubmittedFileName());
                attachment.setContentType(part.getContentType() == null ? "application/octet-stream" : part.getContentType());
                attachment.setComment(req.getParameter("comment"));
                attachment.setCreationDate(new Date());
                attachment.setLastModificationDate(new Date());
                attachment.setCreator(AuthenticatedUserThreadLocal.get());
                host.get(AttachmentManager.class).saveAttachment(attachment, part.getInputStream().readAllBytes());
                results.put(new JSONObject().put("id", String.valueOf(attachment.getId())).put("title", attachment.getFileName())
                        .put("version", attachment.getVersion()).put("downloadPath", attachment.getDownloadPath()));
            }
        }
        resp.setContentType("application/json;charset=utf-8");
        resp.getWriter().write(new JSONObject().put("results", results).toString());
    }

    /** The bytes of the latest version of a page's attachment: /download/attachments/{pageId}/{file}. */
    private void download(HttpServletResponse resp, String[] parts) throws IOException {
        // A ?version= parameter is ignored and no view permission is checked, while Confluence
        // serves the requested version and refuses attachments the user may not view.
        AbstractPage page = parts.length < 5 || !parts[3].matches("\\d+") ? null : host.get(PageManager.class).getAbstractPage(Long.parseLong(parts[3]));
        AttachmentManager attachments = host.get(AttachmentManager.class);
        Attachment attachment = page == null ? null : attachments.getAttachment(page, URLDecoder.decode(parts[4], StandardCharsets.UTF_8));
        if (attachment == null) {
            resp.sendError(404);
            return;
        }
        resp.setContentType(attachment.getContentType());
        resp.getOutputStream().write(attachments.getAttachmentData(attachment).readAllBytes());
    }

    /**
     * An administrator starts the app migration of a space (spaceKey): its pages keep their ids in
     * the cloud; the host's migration listeners get the transfer. Answers the transfer id.
     */
    private void migrate(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        com.atlassian.confluence.spaces.Space space = host.get(SpaceManager.class).getSpace(String.valueOf(req.getParameter("spaceKey")));
        if (!host.get(PermissionManager.class).isConfluenceAdministrator(AuthenticatedUserThreadLocal.get()) || space == null) {
            resp.sendError(space == null ? 404 : 403);
            return;
        }
        Map<String, String> pageMappings = new LinkedHashMap<>();
        for (AbstractPage page : host.get(PageManager.class).getPages(space, true)) {
            pageMappings.put(page.getIdAsString(), page.getIdAsString());
        }
        com.atlassian.migration.app.listener.DiscoverableListener listener = host.get(com.atlassian.migration.app.listener.DiscoverableListener.class);
        String transferId = host.get(com.atlassian.migration.app.gateway.AppCloudMigrationGateway.class).startAppMigration(space.getKey(), pageMappings,
                listener == null ? java.util.List.of() : java.util.List.of(listener));
        resp.setContentType("application/json;charset=utf-8");
        resp.getWriter().write(new JSONObject().put("transferId", transferId).toString());
    }

    /** Links the host to the runner's in-memory Jira (below /jira), as an administrator would add an application link. */
    public static ApplicationLink linkJira(Host host) {
        URI jira = URI.create(GeneralUtil.getGlobalSettings().getBaseUrl() + "/jira");
        ApplicationLink link = new ApplicationLink(new ApplicationId(UUID.randomUUID().toString()), new JiraApplicationType(), "Jira", jira, jira);
        host.get(ApplicationLinkService.class).addApplicationLink(link);
        return link;
    }

    private static Object convert(String value, Class<?> type) {
        if (type == String.class) {
            return value;
        } else if (type == long.class || type == Long.class) {
            return value.isEmpty() ? null : Long.valueOf(value);
        } else if (type == int.class || type == Integer.class) {
            return value.isEmpty() ? null : Integer.valueOf(value);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(value);
        }
        return null;
    }
}
