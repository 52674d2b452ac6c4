// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.renderer.radeox.macros;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.GeneralUtil;

import java.util.HashMap;
import java.util.Map;

public class MacroUtils {
    /** A new context holding the host's helpers and the current user. */
    public static Map<String, Object> defaultVelocityContext() {
        Map<String, Object> context = new HashMap<>();
        context.put("generalUtil", new GeneralUtil());
        context.put("remoteUser", AuthenticatedUserThreadLocal.get());
        return context;
    }
}
