// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.user.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;

/** Base of the actions on the current user's profile pages. */
public abstract class AbstractUserProfileAction extends ConfluenceActionSupport {
}
