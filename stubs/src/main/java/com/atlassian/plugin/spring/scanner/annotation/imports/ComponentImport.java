// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.plugin.spring.scanner.annotation.imports;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface ComponentImport {
}
