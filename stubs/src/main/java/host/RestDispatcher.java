// Stand-in for the host (Confluence): serves the plugin's JAX-RS resources, in memory.
package host;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Matches /rest/{path}/{version}/... to a resource method by HTTP method and @Path template,
 * binds @PathParam, @QueryParam, @FormParam and @Context (request, response), calls it and writes
 * the Response: its status, and its entity as JSON (text as it is).
 */
class RestDispatcher {
    private record Route(String httpMethod, Pattern pattern, List<String> names, Class<?> resource, Method method) {
    }

    private final Host host;
    private final Map<String, List<Route>> routes = new HashMap<>();
    private final Map<Class<?>, Object> resources = new HashMap<>();

    RestDispatcher(Host host) {
        this.host = host;
        for (Host.RestModule module : host.rests) {
            List<Route> moduleRoutes = new ArrayList<>();
            for (String pkg : module.packages()) {
                for (Class<?> type : classesOf(pkg)) {
                    if (type.isAnnotationPresent(Path.class)) {
                        for (Method method : type.getMethods()) {
                            String httpMethod = httpMethod(method);
                            if (httpMethod != null) {
                                String template = (type.getAnnotation(Path.class).value() + "/" +
                                        (method.isAnnotationPresent(Path.class) ? method.getAnnotation(Path.class).value() : "")).replaceAll("/+", "/");
                                List<String> names = new ArrayList<>();
                                Matcher m = Pattern.compile("\\{(\\w+)}").matcher(template);
                                while (m.find()) {
                                    names.add(m.group(1));
                                }
                                String regex = template.replaceAll("\\{\\w+}", "([^/]+)").replaceAll("/$", "");
                                // Only plain {name} parts become groups, so a JAX-RS {name: regex}
                                // part stays literal; routes are tried in list order, not the
                                // most-specific-first order JAX-RS uses.
                                moduleRoutes.add(new Route(httpMethod, Pattern.compile(regex.startsWith("/") ? regex : "/" + regex), names, type, method));
                            }
                        }
                    }
                }
            }
            routes.put("/rest/" + module.path().replaceAll("^/", "") + "/" + module.version(), moduleRoutes);
        }
    }

    private static String httpMethod(Method method) {
        for (Class<? extends Annotation> a : List.of(GET.class, POST.class, PUT.class, DELETE.class)) {
            if (method.isAnnotationPresent(a)) {
                return a.getSimpleName();
            }
        }
        return null;
    }

    /** The classes of a package, from a folder or a jar of the classpath. */
    private static List<Class<?>> classesOf(String pkg) {
        List<Class<?>> classes = new ArrayList<>();
        String folder = pkg.replace('.', '/');
        try {
            for (URL url : Collections.list(Host.class.getClassLoader().getResources(folder))) {
                List<String> names = new ArrayList<>();
                if ("jar".equals(url.getProtocol())) {
                    ((JarURLConnection) url.openConnection()).getJarFile().stream().map(e -> e.getName())
                            .filter(n -> n.startsWith(folder + "/") && n.indexOf('/', folder.length() + 1) < 0).forEach(names::add);
                } else {
                    for (String file : new File(URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8)).list()) {
                        names.add(folder + "/" + file);
                    }
                }
                for (String name : names) {
                    if (name.endsWith(".class") && !name.contains("$")) {
                        classes.add(Host.load(name.substring(0, name.length() - 6).replace('/', '.')));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return classes;
    }

    /** Serves the request if a REST module holds its path; false otherwise. */
    boolean serve(HttpServletRequest req, HttpServletResponse resp, String path) throws Exception {
        for (Map.Entry<String, List<Route>> module : routes.entrySet()) {
            if (path.startsWith(module.getKey() + "/")) {
                String rest = path.substring(module.getKey().length()).replaceAll("/$", "");
                for (Route route : module.getValue()) {
                    Matcher m = route.pattern().matcher(rest);
                    if (route.httpMethod().equals(req.getMethod()) && m.matches()) {
                        Map<String, String> values = new HashMap<>();
                        for (int i = 0; i < route.names().size(); i++) {
                            values.put(route.names().get(i), URLDecoder.decode(m.group(i + 1), StandardCharsets.UTF_8));
                        }
                        write(route, invoke(route, values, req, resp), resp);
                        return true;
                    }
                }
                // A path that matches only under another HTTP method gets 404 here, where JAX-RS
                // answers 405.
                resp.sendError(404);
                return true;
            }
        }
        return false;
    }

    private Object invoke(Route route, Map<String, String> values, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        Object resource;
        synchronized (resources) {
            resource = resources.computeIfAbsent(route.resource(), host::create);
        }
        Class<?>[] types = route.method().getParameterTypes();
        Annotation[][] annotations = route.method().getParameterAnnotations();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            String value = null;
            String defaultValue = null;
            for (Annotation a : annotations[i]) {
                if (a instanceof PathParam) {
                    value = values.get(((PathParam) a).value());
                } else if (a instanceof QueryParam) {
                    // getParameter also reads form-body values for @QueryParam and query values
                    // for @FormParam, which JAX-RS keeps apart.
                    value = req.getParameter(((QueryParam) a).value());
                } else if (a instanceof FormParam) {
                    value = req.getParameter(((FormParam) a).value());
                } else if (a instanceof DefaultValue) {
                    defaultValue = ((DefaultValue) a).value();
                } else if (a instanceof Context) {
                    args[i] = types[i].isInstance(req) ? req : types[i].isInstance(resp) ? resp : null;
                }
            }
            // A parameter with no annotation gets null or a primitive zero, not the request body
            // as in JAX-RS.
            if (args[i] == null) {
                args[i] = convert(value != null ? value : defaultValue, types[i]);
            }
        }
        try {
            return route.method().invoke(resource, args);
        } catch (InvocationTargetException e) {
            // Exceptions, WebApplicationException included, are thrown on as they are instead of
            // being mapped to a response as JAX-RS does.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    private static Object convert(String value, Class<?> type) {
        // Types other than these get the raw string, where JAX-RS would use valueOf or a String
        // constructor; a bad number throws instead of giving 404 or 400.
        if (type == long.class || type == Long.class) {
            return value == null ? (type == long.class ? 0L : null) : Long.valueOf(value);
        } else if (type == int.class || type == Integer.class) {
            return value == null ? (type == int.class ? 0 : null) : Integer.valueOf(value);
        } else if (type == boolean.class || type == Boolean.class) {
            return value == null ? (type == boolean.class ? false : null) : Boolean.valueOf(value);
        }
        return value;
    }

    private static void write(Route route, Object result, HttpServletResponse resp) throws IOException {
        Response response = result instanceof Response ? (Response) result : Response.ok(result).build();
        resp.setStatus(response.getStatus());
        Object entity = response.getEntity();
        // Only a method-level @Produces is read, not one on the class, and the Accept header is
        // not consulted.
        String type = response.getMediaType() != null ? response.getMediaType().toString()
                : route.method().isAnnotationPresent(Produces.class) ? route.method().getAnnotation(Produces.class).value()[0] : "application/json";
        resp.setContentType(type + ";charset=utf-8");
        if (entity != null) {
            resp.getWriter().write(entity instanceof String || !type.contains("json") ? entity.toString() : toJson(entity));
        }
    }

    private static String toJson(Object entity) {
        if (entity instanceof JSONObject || entity instanceof JSONArray) {
            return entity.toString();
        } else if (entity instanceof Map) {
            return new JSONObject((Map<?, ?>) entity).toString();
        } else if (entity instanceof Collection || entity.getClass().isArray()) {
            return new JSONArray(entity).toString();
        }
        return new JSONObject(entity).toString();
    }
}
