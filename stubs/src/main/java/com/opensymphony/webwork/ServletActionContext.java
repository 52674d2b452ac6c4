// Stand-in for the host (Confluence) API: only what the plugin calls, in memory.
package com.opensymphony.webwork;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/** The old action context of the host: request, response and action invocation of this thread. */
public class ServletActionContext {
    private static final ThreadLocal<ServletActionContext> CONTEXT = new ThreadLocal<>();
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final ActionInvocation actionInvocation;

    /**
     * This stub builds a context straight from a request, a response and an action, which the
     * public class has no public constructor for; a null action leaves getActionInvocation null.
     */
    public ServletActionContext(HttpServletRequest request, HttpServletResponse response, Object action) {
        this.request = request;
        this.response = response;
        this.actionInvocation = action == null ? null : new ActionInvocation(action);
    }

    public static void setContext(ServletActionContext context) {
        CONTEXT.set(context);
    }

    public static ServletActionContext getContext() {
        return CONTEXT.get();
    }

    public static HttpServletRequest getRequest() {
        return CONTEXT.get() == null ? null : CONTEXT.get().request;
    }

    public static HttpServletResponse getResponse() {
        return CONTEXT.get() == null ? null : CONTEXT.get().response;
    }

    public ActionInvocation getActionInvocation() {
        return actionInvocation;
    }

    public static class ActionInvocation {
        private final Object action;

        ActionInvocation(Object action) {
            this.action = action;
        }

        public Object getAction() {
            return action;
        }
    }
}
