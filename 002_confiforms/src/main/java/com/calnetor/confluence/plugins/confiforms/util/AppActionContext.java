/*
 * Static helpers that return the current Struts 2 response, request, running action and action
 * context, giving null instead of failing when no action context is present.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.struts2.ServletActionContext;

public class AppActionContext {

    public static HttpServletResponse getResponse() {
        if (ServletActionContext.getActionContext() != null)
            return ServletActionContext.getResponse();
        return null;
    }

    public static HttpServletRequest getRequest() {
        if (ServletActionContext.getActionContext() != null)
            return ServletActionContext.getRequest();
        return null;
    }

    public static Object getAction() {
        // The action invocation can be absent even when a context exists, so it is checked
        // separately before the action is read.
        if (ServletActionContext.getActionContext() != null)
            if (ServletActionContext.getActionContext().getActionInvocation() != null)
                return ServletActionContext.getActionContext().getActionInvocation().getAction();
        return null;
    }

    public static Object getContext() {
        // Unlike the other getters, this returns the context unchecked, so callers may receive
        // null.
        return ServletActionContext.getActionContext();
    }

    /** The host runs Struts 2 rather than WebWork (as 001's copy decides it). */
    public static boolean isStrutsOrWebWork() {
        return com.calnetor.confluence.plugins.confirest.utils.AppActionContext.isStrutsOrWebWork();
    }
}
