/*
 * Handles a field whose stored value is a content id. getContentObject resolves the id to a page
 * or a blog post, applying the current user's VIEW permission when a permission manager is set.
 * asHtml, asReadOnlyHtml, getValueForExport, getOriginalFieldValue and isEmptyValue all resolve
 * ids through it, so an id the user cannot view is treated like one that does not exist. The page
 * manager must be set before any id is resolved.
 */
package com.calnetor.confluence.plugins.confiforms.model.types;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import org.apache.commons.lang.StringUtils;

public class PageRegEntryDef extends RegEntryDef
{
    protected PageManager pageManager;

    protected PermissionManager permissionManager;
    /**
     * When true, the space key prefix is left out of export and read-only link text.
     */
    protected boolean hideSpaceKey;
    /**
     * Passed to the editor's autocomplete in the data-spaces attribute, escaped, or empty when
     * blank.
     */
    private String spacesToLook;
    
    private boolean openInNewTab = false;

    public PageRegEntryDef(String name, String title, String description, String placeholder, boolean required, String css, String validation, String validationMessage, boolean strictValidation, Restrictions restrictions)
    {
        super(name, title, description, placeholder, required, css, validation, validationMessage, strictValidation, restrictions);
    }

    public void setPageManager(PageManager pageManager)
    {
        this.pageManager = pageManager;
    }

    public void setPermissionManager(PermissionManager permissionManager)
    {
        this.permissionManager = permissionManager;
    }
    
    public void setHideSpaceKey(boolean hideSpaceKey)
    {
        this.hideSpaceKey = hideSpaceKey;
    }

    /**
     * Renders a visible autocomplete box showing the content's display title and a hidden input,
     * named after the field, that holds the raw id, so the title is shown while the id is
     * submitted. If resolving fails the raw id is shown as the title.
     */
    @Override
    protected String asHtml(String value)
    {
        if (value == null)
            value = "";
        
        String valueTitle = value;
        if (StringUtils.isNotBlank(value)) {
            try {
                AbstractPage contentObject = getContentObject(value);
                valueTitle = contentObject != null ? contentObject.getDisplayTitle() : value;
            } catch (Exception ignore) {}
        }
        
        return "<span style=\"margin:0;padding:0\" id=\"i_"+name+"\"><input "+getCssAsStyle(css)+" type=\"text\" class=\"text large-field "+getCSSClasses(css)+ "\" data-target=\"#i_" + name + "_Label\" data-none-message=\"Not Found\" data-template=\"\" data-spaces=\"" + (StringUtils.isBlank(spacesToLook) ? "" : GeneralUtils.xssSafe(spacesToLook)) + "\" data-autocomplete-content-bound=\"true\" role=\"textbox\" autocomplete=\"off\" " + (isPlaceholderSet() ? " placeholder=\"" + GeneralUtils.xssSafe(placeholder)+ "\" " : "") + (isRequired()?" aria-required=\"true\" required ":"") + " name=\"" + name + "_Label\" id=\"i_" + name + "_Label\" value=\"" + GeneralUtils.xssSafe(valueTitle) +
               "\">  <input type=\"hidden\" id=\"i_" + name + "_Value\" name=\"" + name + "\" value=\"" + GeneralUtils.xssSafe(value) + "\"/></span>";
    }

    

	/**
	 * Returns null for blank, non-numeric or unresolved ids, and when the user lacks VIEW
	 * permission; lookup errors are swallowed. A page with the id is tried first, then a blog
	 * post.
	 */
	private AbstractPage getContentObject(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }

        try {
            // the id may belong to a page or to a blog post
            try {
                Page page = pageManager.getPage(Long.parseLong(value));
                if (page != null) {
                    if (permissionManager != null && !permissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(), Permission.VIEW, page))
                        return null;                    
                    return page;
                } else {
                    BlogPost blogPost = pageManager.getBlogPost(Long.parseLong(value));
                    if ((permissionManager != null) && !permissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(), Permission.VIEW, blogPost)) {
                        return null;
                    } else {
                        return blogPost;
                    }
                }
            } catch (Exception e) {
                // If the page lookup throws, the blog post lookup is tried directly.
                BlogPost blogPost = pageManager.getBlogPost(Long.parseLong(value));
                if ((permissionManager != null) && !permissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(), Permission.VIEW, blogPost)) {
                    return null;
                } else {
                    return blogPost;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }
	
	/**
	 * A blank value gives an empty string and an unresolved id gives the original string;
	 * otherwise the content object itself is returned.
	 */
	@Override
	public Object getOriginalFieldValue(String value) {
		if ( StringUtils.isBlank(value) ){
			return "";
		}
		
		AbstractPage contentObject = getContentObject(value);
		
		return  contentObject == null ? value : (Object)contentObject;
	}
	
    /**
     * Gives "SPACE : Title", or only the title when the space key is hidden, and an empty string
     * when the id does not resolve.
     */
    @Override
    public String getValueForExport(String value)
    {
	    try {
	    	AbstractPage contentObject = getContentObject(value);
            
	    	return contentObject == null ? "" : ( hideSpaceKey ? "" : contentObject.getSpaceKey() + " : " ) + contentObject.getTitle();
	    } catch( Exception e ){
	    	return super.getValueForExport(value);
	    }       
    }
    
    /**
     * Renders a link built from the base URL and the content's URL path, with an optional new-tab
     * target. Blank or unresolved ids give an empty string, and an exception returns the raw
     * value.
     */
    @Override
    public String asReadOnlyHtml(String value, String css, boolean withDescriptionAsTooltip)
    {
        try {
            if (StringUtils.isNotBlank(value)) {
                String contextPath = GeneralUtils.getBaseUrl();
                
                AbstractPage contentObject = getContentObject(value); 

                return value.trim().isEmpty() || contentObject == null ? "" : "<a href=\"" + contextPath + contentObject.getUrlPath() + "\""+(openInNewTab ? "target=\"_blank\"" : "")+getCssAsStyleAndClasses(css)+">" + (hideSpaceKey ? "" : contentObject.getSpaceKey() + " : " ) + GeneralUtils.xssSafe(contentObject.getDisplayTitle()) + "</a>";             
            }
            
        } catch( Exception e ) {
            return value;
        }
        return ""; 
    }

    @Override
    public String getType()
    {
        return "page";
    }

    public void setSpacesToLook(String spacesToLook)
    {
        this.spacesToLook = spacesToLook;
    }

    public String getSpacesToLook()
    {
        return spacesToLook;
    }

    void setOpenInNewTab(boolean openInNewTab)
    {
        this.openInNewTab = openInNewTab;
    }
    
    @Override
    public boolean requiresInitialization()
    {
        return true;
    }

    /**
     * An id counts as empty when the current user cannot resolve it, not only when it is blank.
     */
    @Override
    public boolean isEmptyValue(String value)
    {
        return StringUtils.isBlank( value ) || getContentObject(value) == null; 
    }
}
