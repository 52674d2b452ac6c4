/*
 * Gives request, response, action and context lookups that work with either web framework. Each
 * method calls isStrutsOrWebWork, which reads the major Confluence version number, and then uses
 * either the Struts 2 ServletActionContext or the WebWork one. getRequest and getResponse return
 * null when there is no action context.
 */
package com.calnetor.confluence.plugins.confirest.utils;

import com.atlassian.confluence.util.GeneralUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.struts2.ServletActionContext;

public class AppActionContext {
    public static HttpServletResponse getResponse() {
        if (isStrutsOrWebWork()) {
            // The context is checked first so that a call made outside an action gets null.
            return ServletActionContext.getActionContext() != null ? ServletActionContext.getResponse() : null;
        }else {
            return com.opensymphony.webwork.ServletActionContext.getContext() != null ? com.opensymphony.webwork.ServletActionContext.getResponse() : null;
        }
    }


    public static HttpServletRequest getRequest() {
        if (isStrutsOrWebWork()) {
            return ServletActionContext.getActionContext() != null ? ServletActionContext.getRequest() : null;
        }else {
            return com.opensymphony.webwork.ServletActionContext.getContext() != null ? com.opensymphony.webwork.ServletActionContext.getRequest() : null;
        }
    }

    public static Object getAction() {
        // Gives null when the context has no ActionInvocation, and otherwise gives the action of
        // that invocation.
        return isStrutsOrWebWork()?
                ServletActionContext.getActionContext().getActionInvocation() == null ? null : ServletActionContext.getActionContext().getActionInvocation().getAction():
                com.opensymphony.webwork.ServletActionContext.getContext().getActionInvocation() == null ? null : com.opensymphony.webwork.ServletActionContext.getContext().getActionInvocation().getAction();
    }

    public static Object getContext() {
        return isStrutsOrWebWork()? ServletActionContext.getActionContext() : com.opensymphony.webwork.ServletActionContext.getContext();
    }

    /**
     * True for 8.x and later versions, which use the Struts 2 context; every other version goes
     * through the WebWork classes.
     */
    public static boolean isStrutsOrWebWork() {
        // The major version is the text before the first dot, trimmed. For example, "8.5.4" gives
        // 8 and so true, while "7.19.0" gives 7 and so false. A non-numeric first part throws
        // NumberFormatException.
        return Integer.parseInt(GeneralUtil.getVersionNumber().split("\\.")[0].trim()) >= 8;
    }
}
