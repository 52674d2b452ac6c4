// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.util.velocity;

import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/** Renders Velocity templates from the classpath, and Velocity text. */
public class VelocityUtils {
    private static final VelocityEngine ENGINE = createEngine();

    /**
     * Templates here come only from the classpath, with any leading slash dropped, unlike the
     * host's engine, which also loads them through its other configured resource loaders.
     */
    private static VelocityEngine createEngine() {
        VelocityEngine engine = new VelocityEngine();
        engine.setProperty("resource.loaders", "classpath");
        engine.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        engine.setProperty("parser.allow_hyphen_in_identifiers", true);
        engine.init();
        return engine;
    }

    public static void writeRenderedTemplate(Writer writer, String templateName, Map<?, ?> contextMap) {
        Template template = ENGINE.getTemplate(templateName.startsWith("/") ? templateName.substring(1) : templateName, "UTF-8");
        template.merge(new VelocityContext(new HashMap<String, Object>(toStringKeys(contextMap))), writer);
    }

    public static void writeRenderedContent(Writer writer, String templateContent, Map<?, ?> contextMap) {
        ENGINE.evaluate(new VelocityContext(new HashMap<String, Object>(toStringKeys(contextMap))), writer, "content", templateContent);
    }

    private static Map<String, Object> toStringKeys(Map<?, ?> contextMap) {
        Map<String, Object> map = new HashMap<>();
        if (contextMap != null) {
            contextMap.forEach((k, v) -> map.put(String.valueOf(k), v));
        }
        return map;
    }
}
