/*
 * Turns an export request into a redirect to the export servlet. execute reads its inputs through
 * getParameters, which snapshots the current request's parameter map once and reuses it. It then
 * builds exportRedirect from the base URL, the page id and each request value URL-encoded, and
 * returns "toredirect". Access is decided by isPermitted, which checks space permissions and page
 * VIEW itself, while the framework's view-permission requirement is switched off.
 */
package com.calnetor.confluence.plugins.confirest.action;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.confluence.pages.actions.AbstractPageAwareAction;
import com.atlassian.confluence.security.Permission;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.struts2.interceptor.parameter.StrutsParameter;

@UnrestrictedAccess
public class ExportAction extends AbstractPageAwareAction {

	/**
	 * Stays empty until execute runs; the view reads it through getExportRedirect.
	 */
	private String exportRedirect = "";

	   private String contentType = "";

	   private Map<String, String[]> parameters;

	public String getContentType() {
		return contentType;
	}

	protected String getParameterValue(final String key) {
        return getParameterValue(key, getParameters());
    }

    protected boolean hasParameterValue(final String key) {
        return getParameters().containsKey(key);
    }

    /**
     * Only the first value of a repeated parameter is used, so for "?t=a&t=b" the result is "a";
     * an absent key gives null.
     */
    protected String getParameterValue(final String key, final Map parameters) {
        return parameters.containsKey(key) ? ((String[]) parameters.get(key))[0] : null;
    }

    /**
     * Built lazily as a LinkedHashMap copy of the request map, so every lookup within this action
     * sees the same snapshot in request order.
     */
    public Map getParameters() {
        if (parameters == null) {
            parameters = new LinkedHashMap<>(GeneralUtils.getRequest().getParameterMap());
        }
        return parameters;
    }

    @StrutsParameter
	public void setContentType( String contentType )
	{
		this.contentType = contentType;
	}

    public String getExportRedirect() {
		return exportRedirect;
	}

	protected String readyHtml = "";

    /**
     * HtmlSafe tells Velocity to output readyHtml without HTML escaping.
     */
    @HtmlSafe
    public String getReadyHtml() {
        return readyHtml;
    }

    public String doDefault() throws Exception {
        return execute();
    }

    public String execute() throws Exception {// NOSONAR
        String serviceId = getParameterValue("serviceId");
        String type = getParameterValue("t");
        String headers = getParameterValue("headers");
        String fields = getParameterValue("fields");
        String filter = getParameterValue("filter");
        String sort = getParameterValue("sort");
        long actionPageId = GeneralUtils.toLong(getParameterValue("actionPageId"));
        String urlEncoded = getParameterValue("urlEncoded");
    	String paramValues = getParameterValue("paramValues");
        String root = getParameterValue("root");
        // Each value is encoded on its own, so a filter such as "a&b=c" stays inside the filter
        // argument instead of adding new query parameters.
        exportRedirect = GeneralUtils.getBaseUrl() + "/plugins/servlet/confidoc/export?pageId=" + GeneralUtils.urlEncode(getPageId()) + "&fields=" + GeneralUtils.urlEncode(fields)
                + "&t=" + GeneralUtils.urlEncode(type) + "&serviceId=" + GeneralUtils.urlEncode(serviceId) + "&headers=" + GeneralUtils.urlEncode(headers)
                + "&filter=" + GeneralUtils.urlEncode(filter) + "&sort=" + GeneralUtils.urlEncode(sort) + "&actionPageId=" + GeneralUtils.urlEncode(actionPageId)
                + "&urlEncoded=" + GeneralUtils.urlEncode(urlEncoded)
        		+ "&root=" + GeneralUtils.urlEncode(root)
        		+ "&paramValues=" + GeneralUtils.urlEncode(paramValues);

        return "toredirect";
    }


    public void validate() {
	}

    /**
     * The framework's view check is turned off here; isPermitted below applies its own space and
     * page checks instead.
     */
    @Override
    public boolean isViewPermissionRequired() {
        return false;
    }

    @Override
    public boolean isEditPermissionRequired() {
        return super.isEditPermissionRequired();
    }

    @Override
	@SuppressWarnings("deprecation")
    public boolean isPermitted() {
        // The user needs every permission type from getPermissionTypes in the page's space;
        // otherwise access is refused before the page is considered.
        if (!this.spacePermissionManager.hasAllPermissions(this.getPermissionTypes(), this.getSpace(), this.getAuthenticatedUser())) {
            return false;
        }
        // With no page resolved, passing the space check is enough; otherwise the user also needs
        // VIEW on that page.
        return getPage() == null || this.permissionManager.hasPermission(this.getAuthenticatedUser(), Permission.VIEW, this.getPage());
    }

}
