// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.pages;

/** A blog post: dated content in a space. */
public class BlogPost extends AbstractPage {
}
