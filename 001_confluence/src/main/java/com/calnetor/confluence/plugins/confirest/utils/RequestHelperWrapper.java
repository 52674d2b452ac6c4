/*
 * Wraps an HttpServletRequest so that a missing request is tolerated: with a null request, reads
 * return null and sets or removals do nothing. Callers can then skip their own null checks.
 */
package com.calnetor.confluence.plugins.confirest.utils;

import jakarta.servlet.http.HttpServletRequest;

public class RequestHelperWrapper {
    private final HttpServletRequest request;

    /**
     * Package-private; other classes get instances through create.
     */
    RequestHelperWrapper(final HttpServletRequest request) {
        this.request = request;
    }

    public static RequestHelperWrapper create(final HttpServletRequest request) {
        return new RequestHelperWrapper(request);
    }

    public Object getAttribute(final String attributeName) {
        return request == null ? null : request.getAttribute(attributeName);
    }

    public void setAttribute(final String attributeName, final Object value) {
        if(request != null) {
            request.setAttribute(attributeName, value);
        }
    }

    public void removeAttribute(final String attributeName) {
        if(request != null) {
            request.removeAttribute(attributeName);
        }
    }
}
