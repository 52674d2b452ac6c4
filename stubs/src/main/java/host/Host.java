// Stand-in for the host (Confluence): loads the plugin descriptor, creates and wires the plugin's parts, in memory.
package host;

import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.FileUploadManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.util.Option;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

/**
 * The host's services and the plugin's parts as the descriptor (atlassian-plugin.xml) declares
 * them. Parts are created with constructor injection by type and then setter injection, as
 * Confluence autowires them.
 */
public class Host {
    public static final String DESCRIPTOR = "atlassian-plugin.xml";

    /** A servlet module: its URL patterns (below /plugins/servlet) and class. */
    public record ServletModule(List<String> urlPatterns, String className) {
    }

    /** An action: its namespace, name, class, method and results (name to type and location). */
    public record ActionModule(String namespace, String name, String className, String method, Map<String, String[]> results) {
    }

    /** A REST module: served below /rest/{path}/{version}; its resources are the @Path classes of its packages. */
    public record RestModule(String path, String version, List<String> packages) {
    }

    private final List<Object> services = new ArrayList<>();
    private final List<Class<?>> componentClasses = new ArrayList<>();
    private final Map<String, Macro> macros = new LinkedHashMap<>();
    final List<ServletModule> servlets = new ArrayList<>();
    final List<ActionModule> actions = new ArrayList<>();
    final List<RestModule> rests = new ArrayList<>();

    /** The host's services; each of the given replacements takes the place of the host's own of its type. */
    public Host(Object... replacements) {
        UserAccessor userAccessor = new UserAccessor();
        services.addAll(Arrays.asList(replacements));
        // Unless a PluginLicenseManager is passed in, the plugin's license lookup always answers
        // Option.none(), as if no license were installed, whereas the UPM manager returns the
        // license installed for the app.
        for (Object service : new Object[]{userAccessor, new PermissionManager(userAccessor), new PageManager(), new SpaceManager(),
                new PageTemplateManager(), new XhtmlContent(), new BandanaManager(), new PluginSettingsFactory(), new CacheManager(),
                new TemplateRenderer(), new ContentPropertyManager(), new LicenseService(), (PluginLicenseManager) Option::none}) {
            if (find(service.getClass()) == null && !(service instanceof PluginLicenseManager && find(PluginLicenseManager.class) != null)) {
                services.add(service);
            }
        }
        provide(new AttachmentManager(), new SearchManager(get(PageManager.class), get(SpaceManager.class)), new ApplicationLinkService(),
                new OutboundWhitelist(), new FormatConverter(), new FormatSettingsManager(), new LocaleManager(), new TimeZoneManager(),
                new I18NBeanFactory(), new WikiStyleRenderer(), new TransactionTemplate(), new SettingsManager(), new SpacePermissionManager(), new JiraServer());
        provide(new FileUploadManager(get(AttachmentManager.class)), new com.atlassian.sal.api.user.UserManager(get(UserAccessor.class)));
        provide(new com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService(), new com.atlassian.beehive.ClusterLockService(),
                new com.atlassian.plugin.PluginAccessor());
        provide(new com.atlassian.confluence.setup.BootstrapManager(), new com.atlassian.confluence.security.GateKeeper(),
                new com.atlassian.migration.app.gateway.AppCloudMigrationGateway());
        provide(new com.atlassian.confluence.labels.LabelManager(), new com.atlassian.confluence.pages.CommentManager(),
                new com.atlassian.confluence.mail.notification.NotificationManager());
        provide(new com.atlassian.core.task.MultiQueueTaskManager(), new Workbox());
        com.atlassian.plugins.osgi.javaconfig.OsgiServices.exportOsgiService(com.atlassian.mywork.service.NotificationService.class, get(Workbox.class));
        com.atlassian.plugins.osgi.javaconfig.OsgiServices.exportOsgiService(com.atlassian.mywork.service.TaskService.class, get(Workbox.class));
        loadDescriptor();
    }

    /** Adds each service whose type no replacement has taken. */
    private void provide(Object... more) {
        for (Object service : more) {
            if (find(service.getClass()) == null) {
                services.add(service);
            }
        }
    }

    public <T> T get(Class<T> type) {
        T found = find(type);
        if (found == null) {
            for (Class<?> componentClass : componentClasses) {
                if (type.isAssignableFrom(componentClass)) {
                    return type.cast(create(componentClass));
                }
            }
        }
        return found;
    }

    private <T> T find(Class<T> type) {
        for (Object service : services) {
            if (type.isInstance(service)) {
                return type.cast(service);
            }
        }
        return null;
    }

    public Map<String, Macro> getMacros() {
        return macros;
    }

    private void loadDescriptor() {
        Document descriptor;
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream(DESCRIPTOR)) {
            if (in == null) {
                throw new IllegalStateException("No " + DESCRIPTOR + " on the classpath");
            }
            descriptor = Jsoup.parse(in, "UTF-8", "", Parser.xmlParser());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        Element plugin = descriptor.selectFirst("atlassian-plugin");
        get(com.atlassian.plugin.PluginAccessor.class).install(new com.atlassian.plugin.Plugin(plugin.attr("key"), plugin.attr("name"),
                new com.atlassian.plugin.PluginInformation(plugin.select("plugin-info > version").text(), plugin.select("plugin-info > description").text())));
        for (Element component : descriptor.select("atlassian-plugin > component")) {
            componentClasses.add(load(component.attr("class")));
        }
        for (Class<?> componentClass : componentClasses) {
            get(componentClass);
        }
        for (Element exported : descriptor.select("atlassian-plugin > component[public=true] > interface")) {
            offer(load(exported.text().trim()), get(load(exported.parent().attr("class"))));
        }
        XhtmlContent xhtmlContent = get(XhtmlContent.class);
        for (Element macro : descriptor.select("atlassian-plugin > xhtml-macro")) {
            Macro instance = (Macro) create(load(macro.attr("class")));
            macros.put(macro.attr("name"), instance);
            xhtmlContent.registerMacro(macro.attr("name"), instance);
        }
        for (Element servlet : descriptor.select("atlassian-plugin > servlet")) {
            servlets.add(new ServletModule(servlet.select("url-pattern").eachText(), servlet.attr("class")));
        }
        for (Element i18n : descriptor.select("atlassian-plugin > resource[type=i18n]")) {
            try (InputStream in = Host.class.getClassLoader().getResourceAsStream(i18n.attr("location").replace('.', '/') + ".properties")) {
                java.util.Properties texts = new java.util.Properties();
                texts.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
                texts.forEach((key, text) -> get(I18NBeanFactory.class).addText((String) key, (String) text));
            } catch (java.io.IOException | NullPointerException e) {
                throw new IllegalStateException("i18n resource not found: " + i18n.attr("location"), e);
            }
        }
        for (Element rest : descriptor.select("atlassian-plugin > rest")) {
            rests.add(new RestModule(rest.attr("path"), rest.attr("version"), rest.select("package").eachText()));
        }
        for (Element pkg : descriptor.select("atlassian-plugin > xwork > package")) {
            for (Element action : pkg.select("action")) {
                Map<String, String[]> results = new LinkedHashMap<>();
                for (Element result : action.select("result")) {
                    results.put(result.attr("name"), new String[]{result.attr("type"), result.text().trim()});
                }
                actions.add(new ActionModule(pkg.attr("namespace"), action.attr("name"), action.attr("class"),
                        action.hasAttr("method") ? action.attr("method") : "execute", results));
            }
        }
    }

    /** A public component is offered to other apps under its interface, in the host's service registry. */
    @SuppressWarnings("unchecked")
    private static <T> void offer(Class<T> type, Object component) {
        com.atlassian.plugins.osgi.javaconfig.OsgiServices.exportOsgiService(type, (T) component);
    }

    static Class<?> load(String className) {
        try {
            return Class.forName(className, true, Host.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Class of the descriptor not found: " + className, e);
        }
    }

    /**
     * A new instance: the public constructor with the most parameters that the host can all
     * give, then each public setter whose type the host has, then afterPropertiesSet if the
     * class has one. A component is created once and kept.
     */
    public Object create(Class<?> type) {
        try {
            Constructor<?>[] constructors = type.getConstructors();
            Arrays.sort(constructors, Comparator.comparingInt(c -> -c.getParameterCount()));
            Object instance = null;
            for (Constructor<?> constructor : constructors) {
                Object[] args = Arrays.stream(constructor.getParameterTypes()).map(this::get).toArray();
                if (Arrays.stream(args).allMatch(a -> a != null)) {
                    instance = constructor.newInstance(args);
                    break;
                }
            }
            if (instance == null) {
                throw new IllegalStateException("No constructor of " + type.getName() + " can be satisfied");
            }
            if (componentClasses.contains(type)) {
                services.add(instance);
            }
            for (Method method : type.getMethods()) {
                if (method.getName().startsWith("set") && method.getParameterCount() == 1 && !Modifier.isStatic(method.getModifiers())
                        && !method.getParameterTypes()[0].isPrimitive() && !method.getParameterTypes()[0].getName().startsWith("java.")) {
                    Object value = get(method.getParameterTypes()[0]);
                    if (value != null) {
                        method.invoke(instance, value);
                    }
                }
            }
            try {
                // Any public no-argument method named afterPropertiesSet is called here, whether
                // or not the class implements InitializingBean, while Spring calls it only on
                // beans that implement that interface; a class without such a public method gets
                // NoSuchMethodException, which is skipped.
                type.getMethod("afterPropertiesSet").invoke(instance);
            } catch (NoSuchMethodException ignored) {
                // not an initialising bean
            }
            return instance;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create " + type.getName(), e);
        }
    }
}
