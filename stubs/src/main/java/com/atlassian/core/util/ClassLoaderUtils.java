// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.core.util;

public class ClassLoaderUtils {
    /** Loads the class through the thread's context loader, else through the caller's loader. */
    public static Class<?> loadClass(String className, Class<?> callingClass) throws ClassNotFoundException {
        try {
            return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException | NullPointerException e) {
            return Class.forName(className, true, callingClass.getClassLoader());
        }
    }
}
