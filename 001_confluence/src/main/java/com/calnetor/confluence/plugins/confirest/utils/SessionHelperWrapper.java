/*
 * Guards reads and removals on an HttpSession. An operation goes ahead only when the session
 * exists, GeneralUtils returns a current request, and that request's session id is valid. The
 * first Throwable is logged and sets invalidatedSession. After that, reads return null and
 * removals are ignored.
 */
package com.calnetor.confluence.plugins.confirest.utils;

import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

public class SessionHelperWrapper {
    private final HttpSession httpSession;

    /**
     * Once set, this is never cleared; touching the session again needs a new wrapper from create.
     */
    private boolean invalidatedSession = false;

    SessionHelperWrapper(final HttpSession httpSession) {
        this.httpSession = httpSession;
    }

    public static SessionHelperWrapper create(final HttpSession httpSession) {
        return new SessionHelperWrapper(httpSession);
    }

    public Object getAttribute(final String attributeName) {
        if (!invalidatedSession) {
            try {
                HttpServletRequest request = GeneralUtils.getRequest();
                // If any of the three conditions fails, the result is null rather than an error.
                return httpSession == null || request == null || !request.isRequestedSessionIdValid() ? null : httpSession.getAttribute(attributeName);
            } catch (Throwable e) {
                ConfiDocLogger.logWarnOnDebug("Cannot retrieve attribute: " + attributeName + " from session", e);
                invalidatedSession = true;
            }
        }
        return null;
    }

    public void removeAttribute(final String attributeName) {
        if (!invalidatedSession) {
            try {
                HttpServletRequest request = GeneralUtils.getRequest();
                if (httpSession != null && request != null && request.isRequestedSessionIdValid()) {
                    httpSession.removeAttribute(attributeName);
                }
            } catch (Throwable e) {
                ConfiDocLogger.logWarnOnDebug("Cannot remove attribute: " + attributeName + " from session", e);
                invalidatedSession = true;
            }
        }
    }

}
