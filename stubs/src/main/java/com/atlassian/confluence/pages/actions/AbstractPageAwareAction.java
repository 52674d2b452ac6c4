// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;

import java.util.ArrayList;
import java.util.List;

/** An action on the page given by the pageId parameter; viewing it needs view permission. */
public abstract class AbstractPageAwareAction extends ConfluenceActionSupport {
    protected SpacePermissionManager spacePermissionManager;
    protected PageManager pageManager;
    private long pageId;

    public void setSpacePermissionManager(SpacePermissionManager spacePermissionManager) {
        this.spacePermissionManager = spacePermissionManager;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setPageId(long pageId) {
        this.pageId = pageId;
    }

    public long getPageId() {
        return pageId;
    }

    public AbstractPage getPage() {
        return pageManager == null ? null : pageManager.getAbstractPage(pageId);
    }

    public Space getSpace() {
        return getPage() == null ? null : getPage().getSpace();
    }

    public List<String> getPermissionTypes() {
        List<String> types = new ArrayList<>();
        types.add(SpacePermissionManager.VIEWSPACE_PERMISSION);
        return types;
    }

    public boolean isViewPermissionRequired() {
        return true;
    }

    public boolean isEditPermissionRequired() {
        return false;
    }

    public boolean isPermitted() {
        return getPage() == null || !isViewPermissionRequired() || permissionManager.hasPermission(getAuthenticatedUser(), Permission.VIEW, getPage());
    }
}
