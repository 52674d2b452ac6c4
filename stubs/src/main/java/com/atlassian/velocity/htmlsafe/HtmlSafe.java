// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.velocity.htmlsafe;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface HtmlSafe {
}
