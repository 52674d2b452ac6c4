// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.setup;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's home directory (system property confluence.home, else confluence-home in the JVM temp
 * directory) and its file path properties; the multipart save directory is the home's temp folder.
 */
public class BootstrapManager {
    private final String home;
    private final Map<String, String> filePathProperties = new ConcurrentHashMap<>();

    public BootstrapManager() {
        home = System.getProperty("confluence.home", System.getProperty("java.io.tmpdir") + File.separator + "confluence-home");
        filePathProperties.put("struts.multipart.saveDir", home + File.separator + "temp");
        filePathProperties.put("webwork.multipart.saveDir", home + File.separator + "temp");
    }

    public String getConfluenceHome() {
        return home;
    }

    /** The property's path, or null when it is not set. */
    public String getFilePathProperty(String name) {
        return name == null ? null : filePathProperties.get(name);
    }
}
