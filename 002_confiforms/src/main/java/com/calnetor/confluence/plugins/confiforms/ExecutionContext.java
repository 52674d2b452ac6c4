package com.calnetor.confluence.plugins.confiforms;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.web.context.StaticHttpContext;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import jakarta.servlet.http.HttpServletRequest;

/**
 * What a form's work runs with on the calling thread (the user and the request, and with it the
 * request's cache), captured so that work handed to other threads runs with the same.
 */
public class ExecutionContext {
    private final ConfluenceUser user;
    private final HttpServletRequest request;

    private ExecutionContext(ConfluenceUser user, HttpServletRequest request) {
        this.user = user;
        this.request = request;
    }

    /** Captures the context of the current thread. */
    public static ExecutionContext create() {
        return new ExecutionContext(AuthenticatedUserThreadLocal.get(), GeneralUtils.getRequest());
    }

    /** Installs the captured context on the current thread. */
    public void setToThread() {
        AuthenticatedUserThreadLocal.set(user);
        if (request != null) {
            StaticHttpContext.setActiveRequest(request);
        }
    }

    public ConfluenceUser getUser() {
        return user;
    }
}
